/*
 * OkHttp callback that turns either outcome of a request into one map for the JS callback. A null
 * JS callback means the answer is dropped.
 */
package com.dratalia.ebike.weex.Module;

import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands an HTTP answer to JS: {"status", "data"} with the body, or {"status": -1, "error"} when
 * the request failed.
 */
class HttpGetCallback implements Callback {
  private final JSCallback callback;

  HttpGetCallback(WXHttpModule module, JSCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    HashMap<String, Object> result = new HashMap<>();
    result.put("status", -1);
    // String.valueOf turns a null message into the text "null" rather than a null value.
    result.put("error", String.valueOf(e.getMessage()));
    if (callback != null) {
      callback.invoke(result);
    }
  }

  @Override
  public void onResponse(Call call, Response response) throws IOException {
    HashMap<String, Object> result = new HashMap<>();
    result.put("status", response.code());
    // Reads the whole body as text, which consumes it. Every HTTP status, 404 included, arrives
    // here rather than in onFailure.
    result.put("data", response.body().string());
    if (callback != null) {
      callback.invoke(result);
    }
  }
}
