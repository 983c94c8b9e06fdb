/*
 * Adds nothing to HttpGetCallback, so a DELETE answer reaches JS in the same shape as a GET.
 */
package com.dratalia.ebike.weex.Module;

import com.taobao.weex.bridge.JSCallback;

/**
 * Hands the answer of an HTTP DELETE to JS, as HttpGetCallback does.
 */
final class HttpDeleteCallback extends HttpGetCallback {
  HttpDeleteCallback(WXHttpModule module, JSCallback callback) {
    super(module, callback);
  }
}
