/*
 * A Weex module that starts a WeChat payment from a JSON order string and returns the result to
 * JS. createPayment registers a local broadcast receiver once, saves the callbacks, builds a
 * PayReq from the JSON and sends it through the WeChat API. The result arrives as a local
 * broadcast with action WX_PAY_RESULT_CALLBACK and an int extra WX_PAY_RESULT_ERRCODE.
 * PayResultReceiver turns that into a {suc, errCode} map for payCallback. The receiver is
 * registered on activity create or on the first payment, and unregistered on activity destroy.
 */
package com.dratalia.ebike.weex.Module.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXWechatPayModule
  extends WXModule
{
  /**
   * This one id is used both to register the app with the API and as the request's appId.
   */
  public static final String CONST_PAY_ID = "YOUR_WECHAT_APP_ID";
  /**
   * The sender of the result broadcast must use this action, and the extra key below, for the
   * receiver to pick it up.
   */
  public static final String WX_PAY_RESULT_CALLBACK = "wx_pay_result_callback";
  public static final String WX_PAY_RESULT_ERRCODE = "wx_pay_result_errcode";
  private JSCallback failCallback;
  private IWXAPI payApi;
  private JSCallback payCallback;
  private PayResultReceiver receiver;
  
  private void registerPayResultCallback()
  {
    // The null check keeps repeated payments and the activity-create hook from registering a
    // second receiver.
    if (this.receiver == null)
    {
      Context context = this.mWXSDKInstance.getContext();
      this.receiver = new PayResultReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(WX_PAY_RESULT_CALLBACK);
      LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, filter);
    }
  }
  
  @WXModuleAnno
  public void createPayment(String payInfo, JSCallback payCallback, JSCallback failCallback)
  {
    registerPayResultCallback();
    // Each call overwrites the stored callbacks, so a result reaches the callback of the latest
    // payment.
    this.payCallback = payCallback;
    this.failCallback = failCallback;
    this.payApi = WXAPIFactory.createWXAPI(this.mWXSDKInstance.getContext(), null);
    this.payApi.registerApp(CONST_PAY_ID);
    Log.d("createPayment", payInfo);
    PayReq payReq = new PayReq();
    try
    {
      // The order JSON must use the keys partnerid, prepayid, noncestr, timestamp, package and
      // paySign. optString turns a missing key into an empty string, so the request is still sent
      // with that field empty. Text that fails to parse only prints the stack trace; no request is
      // sent and neither callback is invoked.
      JSONObject payJson = new JSONObject(payInfo);
      payReq.appId = CONST_PAY_ID;
      payReq.partnerId = payJson.optString("partnerid");
      payReq.prepayId = payJson.optString("prepayid");
      payReq.nonceStr = payJson.optString("noncestr");
      payReq.timeStamp = payJson.optString("timestamp");
      payReq.packageValue = payJson.optString("package");
      payReq.sign = payJson.optString("paySign");
      this.payApi.sendReq(payReq);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public boolean onActivityBack()
  {
    return super.onActivityBack();
  }
  
  @Override
  public void onActivityCreate()
  {
    super.onActivityCreate();
    registerPayResultCallback();
  }
  
  @Override
  public void onActivityDestroy()
  {
    super.onActivityDestroy();
    Log.d("paymodule resp", "activity destroy called");
    // Unregistration needs a live context; with none, the receiver stays registered.
    Context context = this.mWXSDKInstance.getContext();
    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
    }
  }
  
  @Override
  public void onActivityPause()
  {
    super.onActivityPause();
  }
  
  @Override
  public void onActivityResume()
  {
    super.onActivityResume();
  }
  
  @Override
  public void onActivityStart()
  {
    super.onActivityStart();
  }
  
  @Override
  public void onActivityStop()
  {
    super.onActivityStop();
  }
  
  final class PayResultReceiver
    extends BroadcastReceiver
  {
    private PayResultReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      if (WX_PAY_RESULT_CALLBACK.equals(intent.getAction()))
      {
        // A broadcast without the extra reports errCode -100. suc is true only for code 0, so a
        // code of -2 gives {suc: false, errCode: -2}.
        HashMap<String, Object> resultMap = new HashMap<>(2);
        int errCode = intent.getIntExtra(WX_PAY_RESULT_ERRCODE, -100);
        resultMap.put("suc", errCode == 0);
        resultMap.put("errCode", errCode);
        if (payCallback != null) {
          payCallback.invoke(resultMap);
        }
      }
    }
  }
}
