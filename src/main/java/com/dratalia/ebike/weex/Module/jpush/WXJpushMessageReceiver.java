/*
 * Receives results from the JPush SDK and forwards some of them to the default EventBus as
 * JPushCallbackEvent. Alias and tag operation results are posted with their error code and
 * sequence. An opened notification is posted as a "Click" event carrying the sneakId from its
 * extras. Check-tag and mobile-number results are only logged. Each override calls the superclass
 * after its own work.
 */
package com.dratalia.ebike.weex.Module.jpush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WXJpushMessageReceiver
  extends JPushMessageReceiver
{
  @Override
  public void onAliasOperatorResult(Context context, JPushMessage message)
  {
    Log.d("JPUSH", message.toString());
    EventBus.getDefault().post(new JPushCallbackEvent("Alias", message.getErrorCode(), message.getSequence()));
    super.onAliasOperatorResult(context, message);
  }
  
  @Override
  public void onCheckTagOperatorResult(Context context, JPushMessage message)
  {
    Log.d("JPUSH", message.toString());
    super.onCheckTagOperatorResult(context, message);
  }
  
  @Override
  public void onMobileNumberOperatorResult(Context context, JPushMessage message)
  {
    Log.d("JPUSH", message.toString());
    super.onMobileNumberOperatorResult(context, message);
  }
  
  @Override
  public void onNotifyMessageOpened(Context context, NotificationMessage message)
  {
    JSONObject extras;
    try
    {
      // Extras that fail to parse leave extras null, so no Click event is posted for that
      // notification.
      extras = new JSONObject(message.notificationExtras);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      extras = null;
    }
    // optString returns an empty string for a missing key, so the event is posted only when a
    // non-empty sneakId is present.
    if ((extras != null) && (!TextUtils.isEmpty(extras.optString("sneakId")))) {
      EventBus.getDefault().post(new JPushCallbackEvent("Click", extras.optString("sneakId")));
    }
    super.onNotifyMessageOpened(context, message);
  }
  
  @Override
  public void onTagOperatorResult(Context context, JPushMessage message)
  {
    Log.d("JPUSH", message.toString());
    EventBus.getDefault().post(new JPushCallbackEvent("Tags", message.getErrorCode(), message.getSequence()));
    super.onTagOperatorResult(context, message);
  }
}
