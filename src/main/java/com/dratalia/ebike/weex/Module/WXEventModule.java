/*
 * Bridges a Weex page's script calls to native features: push alias and tag changes, opening and
 * leaving pages, a camera-permitted scan, double-tap exit and launching a WeChat mini program.
 * Push results come back over EventBus and are matched to the one stored alias or tag callback.
 * The module joins EventBus lazily on each push call and leaves it in onActivityStop. Pages opened
 * here are started for a result, so data handed to back() returns through onActivityResult as a
 * global "PageData" event. Mini-program results arrive by local broadcast to a receiver registered
 * on first launch and dropped in onActivityDestroy.
 */
package com.dratalia.ebike.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.client.android.Intents;
import com.karumi.dexter.Dexter;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratalia.ebike.Application.App;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.JsonUtils;
import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;
import com.dratalia.ebike.weex.Utils.WXPageActivity;
import com.dratalia.ebike.weex.Utils.WXRouteRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {

  public static String getJsPackageName() {
    String packageName = "com.qiyiqi.client1";
    if (TextUtils.isEmpty(packageName)) {
      packageName = "com.android.qiyiqi.rentcar";
    }
    return packageName;
  }

  /**
   * Builds a key from the page name, "$$" and the app's version name, e.g. "home" with version
   * "1.2" gives "home$$1.2"; if the version can't be read the key ends in "$$".
   */
  public static String getUrlWithPageName(Context ctx, String pageName) {
    return pageName + "$$" + getVersionName(ctx);
  }

  /**
   * Returns an empty string instead of throwing when the package info can't be found.
   */
  public static String getVersionName(Context ctx) {
    String versionName = "";
    try {
      PackageManager packageManager = ctx.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionName;
  }

  /**
   * Receives the scanned text when a scanRequestCode result arrives in onActivityResult.
   */
  JSCallback scCallback;
  private static final String REG = "[^a-zA-Z]";
  private static final String TAG = WXEventModule.class.getSimpleName();
  /**
   * Request codes that onActivityResult switches on: openURL starts pages with 201, and 200
   * carries a scan result.
   */
  static final int scanRequestCode = 200;
  static final int backDataRequestCode = 201;
  //微信跳转小程序返回结果
  public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";
  public static final String WX_MINA_RESULT_CALLBACK = "wx_mina_result_callback";
  public static final String WX_MINA_RESULT_ERRCODE = "wx_mina_result_errcode";
  /**
   * Each callback field holds only the latest caller's callback, so a second call before the first
   * answer replaces it; the "seq" echoed in push results lets the script tell replies apart.
   */
  private JSCallback openWxCallback;
  private JSCallback aliasCallback;
  private JSCallback tagCallback;
  private MinaBroadCastReceiver receiver;
  /**
   * Elapsed-realtime millis of the last exit toast, starting at 0 so the first interceptBack call
   * normally shows the toast.
   */
  private long lastTime = 0L;

  /**
   * Registering before the push call lets the result event reach onJPushCallbackEvent; the check
   * avoids a double registration, and any call after onActivityStop registers again. The list
   * becomes a set, so ["a","a","b"] is sent as {a, b}.
   */
  @JSMethod
  public void setTags(ArrayList<String> tags, JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.tagCallback = callback;
    Set setTags = new HashSet(tags);
    JPushInterface.setTags(mWXSDKInstance.getContext(), seq, setTags);
  }

  /**
   * Clears the tags under this sequence number using the application context rather than the
   * page's; the answer still comes through tagCallback.
   */
  @JSMethod
  public void cleanTags(JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.tagCallback = callback;
    JPushInterface.cleanTags(WXEnvironment.getApplication(), seq);
  }

  /**
   * Same registration and callback flow as setTags, passing the deduplicated set to addTags.
   */
  @JSMethod
  public void addTags(ArrayList<String> tags, JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.tagCallback = callback;
    Set addTags = new HashSet(tags);
    JPushInterface.addTags(mWXSDKInstance.getContext(), seq, addTags);
  }

  /**
   * Same flow again, passing the deduplicated set to deleteTags.
   */
  @JSMethod
  public void deleteTags(ArrayList<String> tags, JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.tagCallback = callback;
    Set deleteTag = new HashSet(tags);
    JPushInterface.deleteTags(mWXSDKInstance.getContext(), seq, deleteTag);
  }

  /**
   * Alias calls keep their callback apart from tag calls, so an alias and a tag request can be
   * pending at once and each reply reaches its own callback.
   */
  @JSMethod
  public void setAlias(String alia, JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.aliasCallback = callback;
    JPushInterface.setAlias(mWXSDKInstance.getContext(), seq, alia);
  }

  @JSMethod
  public void deleteAlias(JSCallback callback, int seq) {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    this.aliasCallback = callback;
    JPushInterface.deleteAlias(WXEnvironment.getApplication(), seq);
  }

  /**
   * When the route's URL is already registered, starts WXPageActivity for a result and then also
   * passes the route to fetchUrl with an OpenPageCallback; when it isn't, only fetchUrl runs,
   * handing the prepared intent and all arguments to OpenPageWithDataCallback before returning.
   */
  @JSMethod
  public void openURL(String router, String data, boolean intercept, boolean isFinish) {
    final Context context = mWXSDKInstance.getContext();
    String url = WXRouteRegistry.getInstance().getUrl(router);
    Intent intent = new Intent(context, WXPageActivity.class);
    if (url != null) {
      intent.putExtra("router", router);
      intent.putExtra("url", url);
      intent.putExtra("data", data);
      // The extra is the inverse of intercept: intercept true stores disable_back_pressed false.
      intent.putExtra(DISABLE_BACK_PRESSED, !intercept);
      ((Activity) context).startActivityForResult(intent, backDataRequestCode);
      // Finishing after the start leaves the new page on top and removes the caller; this happens
      // only when the context is an Activity.
      if (isFinish && context instanceof Activity) {
        ((Activity) context).finish();
      }
    } else {
      WXRouteRegistry.getInstance().fetchUrl(router, new OpenPageWithDataCallback(
          this,
          intent,
          data,
          intercept,
          context, isFinish));
      return;
    }
    WXRouteRegistry.getInstance().fetchUrl(router, new OpenPageCallback(this, context));
  }

  @JSMethod
  public void scanCode(final JSCallback callback) {
    // Returns silently without a context; the camera permission is checked first, and the listener
    // gets the activity and callback to carry on from there.
    final Activity activity = (Activity) mWXSDKInstance.getContext();
    if (activity == null) {
      return;
    }
    Dexter.withActivity(activity).withPermission(Manifest.permission.CAMERA).withListener(new ScanPermissionListener(this, activity, callback)).check();
  }

  //当前页面退到指定页面
  @JSMethod
  public void backToPage(String routerName, String passData) {
    // The route name serves as both the intent action and the key passed to PageRouter.backTo;
    // passData is attached only when given, and url is null for a route not yet registered.
    String url = WXRouteRegistry.getInstance().getUrl(routerName);
    Intent intent = new Intent();
    intent.putExtra("url", url);
    intent.putExtra("instanceId", mWXSDKInstance.getInstanceId());
    intent.setAction(routerName);
    if (passData != null)
      intent.putExtra("passData", passData);
    PageRouter.getInstance().backTo(routerName, intent);
  }

  //退回上一层
  @JSMethod
  public void back(String passData) {
    // A result is set only with passData; without it the page finishes with Android's default
    // RESULT_CANCELED, which onActivityResult ignores, so no PageData event fires.
    Intent intent = new Intent();
    if (passData != null) {
      intent.putExtra("passData", passData);
      ((Activity) mWXSDKInstance.getContext()).setResult(Activity.RESULT_OK, intent);
    }
    ((Activity) mWXSDKInstance.getContext()).finish();
  }

  //一秒内再次调用则退出
  @JSMethod
  public void interceptBack() {
    // Two calls within one second exit: a call at 5000 ms toasts and stores 5000, one at 5600 (600
    // ms later) exits, while one at 6200 (1200 ms later) toasts again.
    if (SystemClock.elapsedRealtime() - lastTime > 1000) {
      lastTime = SystemClock.elapsedRealtime();
      // Prefers the application context for the toast, falling back to the page context when App
      // has none.
      Context toastContext = App.getContext() == null ? mWXSDKInstance.getContext() : App.getContext();
      Toast.makeText(toastContext, R.string.tap_to_exit, Toast.LENGTH_SHORT).show();
    } else {
      PageRouter.getInstance().exit();
    }
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    // Unregisters the receiver that openWXMinaApp registered with this same context's
    // LocalBroadcastManager.
    Context context = mWXSDKInstance.getContext();
    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK results are handled; cancelled pages produce nothing.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case backDataRequestCode:
          // passData must be a JSON object string; {"id":1} becomes a map fired to the script as
          // global event "PageData", while text that isn't a JSON object is printed as an
          // exception and no event fires.
          String passData = data.getStringExtra("passData");
          try {
            JSONObject json = new JSONObject(passData);
            HashMap<String, Object> pageJson = JsonUtils.toMap(json);
            mWXSDKInstance.fireGlobalEventCallback("PageData", pageJson);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case scanRequestCode:
          // Passes the text from the scan result extra to the stored scan callback.
          final String resultString = data.getStringExtra(Intents.Scan.RESULT);
          scCallback.invoke(resultString);
          break;
      }
    }
  }

  @Override
  public void onActivityStop() {
    super.onActivityStop();
    // Leaving EventBus on stop means push results that arrive while the page is stopped are not
    // delivered; the next push call registers again.
    if (EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().unregister(this);
  }

  /**
   * Runs on the main thread; builds {code, seq} from the event and sends it to the alias or tag
   * callback by event type, ignoring other types and any type whose callback was never set.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onJPushCallbackEvent(JPushCallbackEvent event) {
    HashMap result = new HashMap();
    result.put("code", event.getCode());
    result.put("seq", event.getSequence());
    switch (event.getType()) {
      case "Alias":
        if (aliasCallback != null) {
          aliasCallback.invoke(result);
        }
        break;
      case "Tags":
        if (tagCallback != null) {
          tagCallback.invoke(result);
        }
        break;
      default:
        break;
    }
  }

  @JSMethod
  public void openWXMinaApp(final String userName, final String path, final int miniProgramType, JSCallback callback) {
    // Stored first so the immediate failure answer and a later broadcast result use the same
    // callback.
    openWxCallback = callback;
    // With an empty userName the script gets {suc: false} at once and the callback is cleared, so
    // no later broadcast can reach it; nothing is launched.
    if (TextUtils.isEmpty("YOUR_WX_APP_ID") || TextUtils.isEmpty(userName)) {
      Map<String, Object> resultMap = new HashMap<>();
      resultMap.put("suc", false);
      if (openWxCallback != null) {
        openWxCallback.invoke(resultMap);
        openWxCallback = null;
      }
      return;
    }
    // The receiver has to be in place before the request is sent, since a local broadcast only
    // reaches receivers already registered.
    registerMinaReceiver();
    IWXAPI msgApi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), "YOUR_WX_APP_ID");
    // Program types outside 0 to 2 fall back to 0, so 5 or -1 becomes 0 while 0, 1 and 2 pass
    // through.
    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = userName;
    // 这是小程序页面的path
    req.path = path;
    // 1:测试版 2：体验版 0正式版
    req.miniprogramType = (miniProgramType >= 0 && miniProgramType < 3) ? miniProgramType : 0;
    //调起微信
    msgApi.sendReq(req);
  }

  /**
   * Registers at most once per module instance; later launches reuse the same receiver until
   * onActivityDestroy removes it.
   */
  private void registerMinaReceiver() {
    if (receiver == null) {
      receiver = new MinaBroadCastReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(WX_MINA_RESULT_CALLBACK);
      LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).registerReceiver(receiver, filter);
    }
  }

  /**
   * Declared as an inner class so it can reach the outer openWxCallback.
   */
  public final class MinaBroadCastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (WX_MINA_RESULT_CALLBACK.equals(intent.getAction())) {
        //errCode返回0代表启动小程序成功。
        HashMap<String, Object> resultMap = new HashMap<>(2);
        // A broadcast without the errcode extra reads as -100 and reports {suc: false, errCode:
        // -100}; errCode 0 reports {suc: true, errCode: 0}.
        int errCode = intent.getIntExtra(WX_MINA_RESULT_ERRCODE, -100);
        resultMap.put("suc", errCode == 0);
        //覆盖errCode未赋值错误码
        resultMap.put("errCode", errCode);
        if (openWxCallback != null) {
          openWxCallback.invoke(resultMap);
        }
      }
    }
  }
}
