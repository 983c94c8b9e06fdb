/*
 * A WXRouteRegistry.fetchUrl callback that only logs the router with its reloaded URL; an unknown
 * route is logged with "null".
 */
package com.dratalia.ebike.weex.Module;

import android.content.Context;
import android.util.Log;

import com.dratalia.ebike.weex.Utils.WXRouteRegistry;

/**
 * Answers the route refresh that follows opening a known route: the page is open already, so the
 * fresh URL is only logged.
 */
final class OpenPageCallback implements WXRouteRegistry.Callback {
  OpenPageCallback(WXEventModule module, Context context) {}

  @Override
  public void onUrl(String router, String url) {
    Log.d("openURL", router + " refreshed: " + url);
  }
}
