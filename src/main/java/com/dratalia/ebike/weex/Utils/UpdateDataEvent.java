/*
 * Holds one intent that PageRouter.backTo posts on EventBus to every subscribed page.
 */
package com.dratalia.ebike.weex.Utils;

import android.content.Intent;

/**
 * Page data or a navigation request for the open pages, carried by an intent.
 */
public class UpdateDataEvent {
  public final Intent intent;

  public UpdateDataEvent(Intent intent) {
    this.intent = intent;
  }
}
