/*
 * Passes the page's resume on to its Weex instance.
 */
package com.dratalia.ebike.weex.Utils;

/**
 * Tells the instance that the page resumed.
 */
final class RefreshTask implements Runnable {
  private final WXMainPageActivity activity;

  RefreshTask(WXMainPageActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // With a null instance nothing happens, so the task may run at any time.
    if (activity.weexInstance != null) {
      activity.weexInstance.onActivityResume();
    }
  }
}
