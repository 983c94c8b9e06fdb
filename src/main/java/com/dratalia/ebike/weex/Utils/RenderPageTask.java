/*
 * Puts the instance's container view on screen and then renders into it.
 */
package com.dratalia.ebike.weex.Utils;

/**
 * Renders the page's URL with its data into the instance, and shows the render container.
 */
final class RenderPageTask implements Runnable {
  private final WXMainPageActivity activity;

  RenderPageTask(WXMainPageActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Unlike the other tasks there is no null check here, so weexInstance must exist. resolvedUrl
    // and pendingData are read when the task runs, not when it is made.
    activity.setContentView(activity.weexInstance.getContainerView());
    activity.weexInstance.render(activity.resolvedUrl, activity.pendingData);
  }
}
