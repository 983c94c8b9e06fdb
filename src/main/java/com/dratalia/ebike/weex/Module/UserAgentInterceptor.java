/*
 * OkHttp interceptor that fills in the User-Agent from WXHttpModule.makeUserAgent and passes the
 * request on down the chain.
 */
package com.dratalia.ebike.weex.Module;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives every request the app's User-Agent, unless it carries one already.
 */
final class UserAgentInterceptor implements Interceptor {
  UserAgentInterceptor(WXHttpModule module) {}

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // A header the caller set wins; requests are immutable, so a rebuilt copy is what goes on.
    if (request.header("User-Agent") == null) {
      request = request.newBuilder().header("User-Agent", WXHttpModule.makeUserAgent()).build();
    }
    return chain.proceed(request);
  }
}
