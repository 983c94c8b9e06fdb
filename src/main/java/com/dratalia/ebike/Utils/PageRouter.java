/*
 * Tracks open activities in two parallel lists: the pages, and the URLs they render. register and
 * unregister must add and remove at the same index to keep the lists aligned. handleUrl and backTo
 * resolve a router name through WXRouteRegistry and search from the newest page. They then either
 * bring that page forward or finish the pages above it, and backTo posts an UpdateDataEvent that
 * every subscribed page receives through EventBus.
 */
package com.dratalia.ebike.Utils;

import android.app.Activity;
import android.content.Intent;

import com.dratalia.ebike.weex.Utils.UpdateDataEvent;
import com.dratalia.ebike.weex.Utils.WXRouteRegistry;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the open pages, oldest first, with the URL each one renders.
 */
public class PageRouter {
  private static final PageRouter instance = new PageRouter();
  /**
   * The same index in pages and urls is one page; the last entry is the newest.
   */
  private final List<Activity> pages = new ArrayList<>();
  private final List<String> urls = new ArrayList<>();

  public static PageRouter getInstance() {
    return instance;
  }

  /** Keeps the page under its URL and subscribes it to the page events. */
  public void register(String url, Activity page) {
    pages.add(page);
    urls.add(url);
    // The check keeps EventBus from registering the same page twice, but the page is still added
    // to both lists again.
    if (!EventBus.getDefault().isRegistered(page)) {
      EventBus.getDefault().register(page);
    }
  }

  public void unregister(Activity page) {
    int index = pages.indexOf(page);
    if (index >= 0) {
      pages.remove(index);
      urls.remove(index);
    }
    EventBus.getDefault().unregister(page);
  }

  /** True when a page for the URL, or for the route it names, is open: that page is brought back. */
  public boolean handleUrl(String url) {
    // lastIndexOf picks the newest page when several render the same URL.
    int index = urls.lastIndexOf(WXRouteRegistry.getInstance().resolveUrl(url));
    if (index < 0) {
      return false;
    }
    Activity page = pages.get(index);
    page.startActivity(new Intent(page, page.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    return true;
  }

  /** Closes the pages above the router's page, then hands the intent to the pages. */
  public void backTo(String router, Intent intent) {
    int index = urls.lastIndexOf(WXRouteRegistry.getInstance().resolveUrl(router));
    if (index >= 0) {
      // Walks down from the top, so the newest pages finish first. With pages 0 to 3 and a match
      // at 1, page 3 finishes, then page 2. finish only asks a page to close, so the indexes stay
      // valid during the loop.
      for (int i = pages.size() - 1; i > index; i--) {
        pages.get(i).finish();
      }
    }
    // Posted even when the router matched no page, so the pages still receive the intent.
    EventBus.getDefault().post(new UpdateDataEvent(intent));
  }

  /** Closes every page. */
  public void exit() {
    // A copy is iterated, so a page leaving the list while the loop runs cannot break it.
    for (Activity page : new ArrayList<>(pages)) {
      page.finish();
    }
  }
}
