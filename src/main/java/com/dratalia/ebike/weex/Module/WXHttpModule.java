/*
 * Gives Weex scripts an HTTP call: request reads a JSON string of url, optional data, header and
 * method, builds an OkHttp request and enqueues it on one shared client, with a per-method
 * callback object answering the script. GET sends data as a URL query built by formatQuery; POST,
 * PUT and DELETE send it as a JSON body. Malformed params and unknown methods are reported through
 * the same failure path as a network error. The default User-Agent is the device's WebView agent,
 * escaped to printable ASCII and cached in a static field.
 */
package com.dratalia.ebike.weex.Module;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.ebike.Application.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WXHttpModule extends WXModule {
  /**
   * Compared against the caller's method after lowercasing, so "POST" or "Post" both match "post".
   */
  final String kHttpMethodGet = "get";
  final String kHttpMethodPost = "post";
  final String kHttpMethodPut = "put";
  final String kHttpMethodDelete = "delete";

  /**
   * One client is shared by every module instance and built on first use by getClient.
   */
  private static OkHttpClient client;

  private static String userAgent = "";

  @JSMethod
  public  void request(String params, JSCallback callback) {
    try {
      JSONObject jsonParams = new JSONObject(params);
      // A missing url throws JSONException and ends in the failure callback; data must be a JSON
      // object, so an array or string there fails the same way.
      String httpUrl = jsonParams.getString("url");
      // Without a data field, a body is sent empty and a query adds nothing.
      String formatData = "";
      if (jsonParams.has("data")) {
        JSONObject dataObj = jsonParams.getJSONObject("data");
        formatData = dataObj.toString();
      }
      Headers header = new Headers.Builder()
              .add("User-Agent", makeUserAgent())
              .build();
      // A supplied header object replaces the default set rather than adding to it, so the
      // User-Agent header built above is left out of this set unless the caller gives one.
      if (jsonParams.has("header")) {
        JSONObject dataObj = jsonParams.getJSONObject("header");
        Headers.Builder builder = new Headers.Builder();
        Iterator<String> iterator = dataObj.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          builder.add(key, dataObj.getString(key));
        }
        header = builder.build();
      }
      // With no method given the request is sent as a GET.
      if (!jsonParams.has("method")) {
        httpGetWithUrl(httpUrl, header, formatData, callback);
        return;
      }
      String method = jsonParams.getString("method").toLowerCase();
      if (kHttpMethodGet.equals(method)) {
        httpGetWithUrl(httpUrl, header, formatData, callback);
      } else if (kHttpMethodPost.equals(method)) {
        httpPostWithUrl(httpUrl, header, formatData, callback);
      } else if (kHttpMethodPut.equals(method)) {
        httpPutWithUrl(httpUrl, header, formatData, callback);
      } else if (kHttpMethodDelete.equals(method)) {
        httpDeleteWithUrl(httpUrl, header, formatData, callback);
      } else {
        new HttpGetCallback(this, callback).onFailure(null, new IOException("unknown method " + method));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      // Params that can't be read are answered as a failed request.
      new HttpGetCallback(this, callback).onFailure(null, new IOException(e.getMessage()));
    }
  }

  private void httpPostWithUrl(String url, Headers header, String params, JSCallback callback) {
    // Without data the body is the empty string, still sent with a JSON content type.
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
    Request request = new Request.Builder()
            .url(url)
            .headers(header)
            .method("POST", body)
            .build();
    OkHttpClient client = getClient();
    client.newCall(request).enqueue(new HttpPostCallback(this, callback));
  }

  private void httpDeleteWithUrl(String url, Headers header, String params, JSCallback callback) {
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
    Request request = new Request.Builder()
            .url(url)
            .headers(header)
            .delete(body)
            .build();
    OkHttpClient client = getClient();
    client.newCall(request).enqueue(new HttpDeleteCallback(this, callback));
  }

  /**
   * Same as the POST path, differing only in the verb and the callback class.
   */
  private void httpPutWithUrl(String url, Headers header, String params, JSCallback callback) {
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
    Request request = new Request.Builder()
            .url(url)
            .headers(header)
            .method("PUT", body)
            .build();
    OkHttpClient client = getClient();
    client.newCall(request).enqueue(new HttpPutCallback(this, callback));
  }

  private void httpGetWithUrl(String url, Headers header, String params, JSCallback callback) {
    // GET sends data as a query string, e.g. "/a" with {"id":5} becomes "/a?id=5", and "/a?b=1"
    // becomes "/a?b=1&id=5".
    String requestUrl = url + formatQuery(params).replace('?', url.contains("?") ? '&' : '?');
    // When formatQuery returns "" the URL stays unchanged; only the leading '?' can be swapped,
    // since URLEncoder turns any '?' inside keys or values into %3F.
    Request request = new Request.Builder()
            .url(requestUrl)
            .headers(header)
            .build();
    OkHttpClient client = getClient();
    client.newCall(request).enqueue(new HttpGetCallback(this, callback));
  }

  /**
   * Double-checked locking on the class builds the client once; 15-second connect, read and write
   * timeouts apply to every call, and the interceptor is given the module instance that first
   * built the client.
   */
  private OkHttpClient getClient() {
    if (client == null) {
      synchronized (WXHttpModule.class) {
        if (client == null) {
          OkHttpClient.Builder builder = new OkHttpClient.Builder();
          builder.connectTimeout(15, TimeUnit.SECONDS);
          builder.readTimeout(15, TimeUnit.SECONDS);
          builder.writeTimeout(15, TimeUnit.SECONDS);
          builder.addInterceptor(new UserAgentInterceptor(this));
          client = builder.build();
        }
      }
    }
    return client;
  }

  private String formatQuery(String jsonParams) {
    // Starts with "?" and adds "key=value&" per entry, then drops the last character, which
    // removes the trailing "&" or, with no entries, leaves "". For {"id":5,"q":"a b"} the result
    // is "?id=5&q=a+b".
    final StringBuilder query = new StringBuilder("?");
    if(!TextUtils.isEmpty(jsonParams)) {
      try {
        // Data that isn't a JSON object prints the error and yields no query; nested values are
        // written as their JSON text and then encoded.
        JSONObject object = new JSONObject(jsonParams);
        final Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
          final String key = iterator.next();
          query.append(URLEncoder.encode(key, "UTF-8"));
          query.append("=");
          query.append(URLEncoder.encode(String.valueOf(object.get(key)), "UTF-8"));
          query.append("&");
        }
      } catch (JSONException | UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    int len = query.length();
    return query.substring(0, len - 1);
  }

  /**
   * Returns the cached value when set; otherwise reads the WebView default agent on API 17 and
   * later, falling back to the http.agent system property if that throws or on older versions.
   */
  static String makeUserAgent() {
    if (!TextUtils.isEmpty(userAgent)) {
      return userAgent;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        userAgent = WebSettings.getDefaultUserAgent(App.getContext());
      } catch (Exception e) {
        userAgent = System.getProperty("http.agent");
      }
    } else {
      userAgent = System.getProperty("http.agent");
    }

    StringBuffer sb = new StringBuffer();

    // 非可打印ASCII字符转义为\\uXXXX
    for (int i = 0, length = userAgent.length(); i < length; ++i) {
      char c = userAgent.charAt(i);
      if (c <= 31 || c >= 127) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    // The escaped value is what gets cached, so later calls skip both the lookup and the escaping.
    userAgent = sb.toString();
    return userAgent;
  }
}
