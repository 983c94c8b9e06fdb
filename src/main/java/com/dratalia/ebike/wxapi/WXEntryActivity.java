/*
 * WeChat's SDK starts this activity with its result. onCreate hands the launching intent to the
 * SDK, which calls back onResp. onResp relays the error code as a LocalBroadcastManager broadcast
 * under the action and extra names that the receiving modules define. Only mini-program launch and
 * payment responses are relayed.
 */
package com.dratalia.ebike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.pay.WXWechatPayModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands its answers to this activity: a mini program's error code goes on to WXEventModule,
 * a payment's to WXWechatPayModule, each as a local broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // handleIntent parses the intent WeChat sent and calls back onReq or onResp on this activity.
    WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
  }

  /**
   * Requests from WeChat are ignored.
   */
  @Override
  public void onReq(BaseReq req) {}

  @Override
  public void onResp(BaseResp resp) {
    // Local broadcasts stay inside the process, and each response kind uses its own action, so
    // each module hears only its own answers.
    if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
      Intent intent = new Intent(WXEventModule.WX_MINA_RESULT_CALLBACK);
      intent.putExtra(WXEventModule.WX_MINA_RESULT_ERRCODE, resp.errCode);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      Intent intent = new Intent(WXWechatPayModule.WX_PAY_RESULT_CALLBACK);
      intent.putExtra(WXWechatPayModule.WX_PAY_RESULT_ERRCODE, resp.errCode);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    // finish runs for every response, relayed or not.
    finish();
  }
}
