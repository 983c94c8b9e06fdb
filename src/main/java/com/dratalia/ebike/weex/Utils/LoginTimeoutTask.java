/*
 * Fires the loginTimeout global event, with no data, on the page's Weex instance.
 */
package com.dratalia.ebike.weex.Utils;

/**
 * Tells the phone-login page that its wait ran out.
 */
final class LoginTimeoutTask implements Runnable {
  private final WXMainPageActivity activity;

  LoginTimeoutTask(WXMainPageActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Does nothing if the instance is null when the task runs.
    if (activity.weexInstance != null) {
      activity.weexInstance.fireGlobalEventCallback("loginTimeout", null);
    }
  }
}
