/*
 * A singleton table from router names to page URLs, read from the routes.properties asset. init
 * must run before anything loads, because load uses the application's assets. getUrl and
 * resolveUrl read the current table. fetchUrl reloads the table on a new thread, swaps it in
 * whole, and delivers its lookup on the main thread.
 */
package com.dratalia.ebike.weex.Utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The route table: router names to page URLs, from the asset routes.properties.
 */
public class WXRouteRegistry {
  private static final WXRouteRegistry instance = new WXRouteRegistry();
  /**
   * Volatile and only ever replaced, never edited in place, so a reader on another thread sees
   * either the whole old table or the whole new one.
   */
  volatile Properties routes = new Properties();
  private Application application;

  /** Answers fetchUrl on the main thread, with null for a route that stays unknown. */
  public interface Callback {
    void onUrl(String router, String url);
  }

  public static WXRouteRegistry getInstance() {
    return instance;
  }

  public void init(Application application) {
    this.application = application;
    routes = load();
  }

  public String getUrl(String router) {
    // A null router gives null without a lookup, since Properties rejects null keys.
    return router == null ? null : routes.getProperty(router);
  }

  /** A known router's page URL; anything else comes back unchanged. */
  public String resolveUrl(String url) {
    String pageUrl = getUrl(url);
    // A mapped router name gives its page URL, while an unmapped full URL comes back as is, so
    // callers may pass either.
    return pageUrl != null ? pageUrl : url;
  }

  /** Reloads the table off the main thread, then answers with the router's URL on it. */
  public void fetchUrl(final String router, final Callback callback) {
    // Each call starts its own thread; when calls overlap, each one loads and the last assignment
    // wins.
    new Thread(new Runnable() {
      @Override
      public void run() {
        routes = load();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The lookup runs after the post, against whatever table is current at that moment.
            callback.onUrl(router, getUrl(router));
          }
        });
      }
    }).start();
  }

  private Properties load() {
    Properties table = new Properties();
    // A missing or unreadable asset is logged and gives an empty table, so every route then reads
    // as unknown.
    try (InputStream in = application.getAssets().open("routes.properties")) {
      table.load(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return table;
  }
}
