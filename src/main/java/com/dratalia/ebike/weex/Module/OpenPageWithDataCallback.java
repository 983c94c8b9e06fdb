/*
 * Holds the intent and options that openURL had when the route was unknown. Once
 * WXRouteRegistry.fetchUrl answers on the main thread, it starts the page for result from the
 * given context and may finish that context.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dratalia.ebike.weex.Utils.WXRouteRegistry;

/**
 * Opens a route that was unknown to openURL once the fetch knows its URL, as openURL opens a
 * known one.
 */
final class OpenPageWithDataCallback implements WXRouteRegistry.Callback {
  private final Intent intent;
  private final String data;
  private final boolean intercept;
  /**
   * Must be an Activity, because onUrl casts it both to start the page and to finish.
   */
  private final Context context;
  private final boolean isFinish;

  OpenPageWithDataCallback(WXEventModule module, Intent intent, String data, boolean intercept, Context context, boolean isFinish) {
    this.intent = intent;
    this.data = data;
    this.intercept = intercept;
    this.context = context;
    this.isFinish = isFinish;
  }

  @Override
  public void onUrl(String router, String url) {
    // A route that is still unknown after the reload opens nothing, and the calling page is not
    // finished either.
    if (url == null) {
      return;
    }
    intent.putExtra("router", router);
    intent.putExtra("url", url);
    intent.putExtra("data", data);
    // The flag is the inverse of intercept: intercept false sets it to true.
    intent.putExtra(WXEventModule.DISABLE_BACK_PRESSED, !intercept);
    ((Activity) context).startActivityForResult(intent, WXEventModule.backDataRequestCode);
    // The new page is started before the caller finishes, so the caller's result request is made
    // while it is still alive.
    if (isFinish) {
      ((Activity) context).finish();
    }
  }
}
