/*
 * Adds nothing to HttpGetCallback, so a PUT answer reaches JS in the same shape as a GET.
 */
package com.dratalia.ebike.weex.Module;

import com.taobao.weex.bridge.JSCallback;

/**
 * Hands the answer of an HTTP PUT to JS, as HttpGetCallback does.
 */
final class HttpPutCallback extends HttpGetCallback {
  HttpPutCallback(WXHttpModule module, JSCallback callback) {
    super(module, callback);
  }
}
