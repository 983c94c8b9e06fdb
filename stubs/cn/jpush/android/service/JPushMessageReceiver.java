package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for JPush's receiver base: takes the push service's answers (see JPushInterface) and
 * hands each to its method.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!JPushInterface.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
      return;
    }
    if ("tags".equals(intent.getStringExtra("operation"))) {
      onTagOperatorResult(context, new JPushMessage(intent));
    } else if ("alias".equals(intent.getStringExtra("operation"))) {
      onAliasOperatorResult(context, new JPushMessage(intent));
    }
  }

  public void onAliasOperatorResult(Context context, JPushMessage message) {}

  public void onCheckTagOperatorResult(Context context, JPushMessage message) {}

  public void onMobileNumberOperatorResult(Context context, JPushMessage message) {}

  /**
   * Never called here, because onReceive passes on only tag and alias answers; JPush's receiver
   * calls it when the user opens one of its notifications.
   */
  public void onNotifyMessageOpened(Context context, NotificationMessage message) {}

  public void onTagOperatorResult(Context context, JPushMessage message) {}
}
