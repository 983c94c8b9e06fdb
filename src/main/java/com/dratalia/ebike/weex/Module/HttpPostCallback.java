/*
 * Adds nothing to HttpGetCallback, so a POST answer reaches JS in the same shape as a GET.
 */
package com.dratalia.ebike.weex.Module;

import com.taobao.weex.bridge.JSCallback;

/**
 * Hands the answer of an HTTP POST to JS, as HttpGetCallback does.
 */
final class HttpPostCallback extends HttpGetCallback {
  HttpPostCallback(WXHttpModule module, JSCallback callback) {
    super(module, callback);
  }
}
