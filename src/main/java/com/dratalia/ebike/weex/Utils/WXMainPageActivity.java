/*
 * Hosts a Weex page in an activity. It resolves the page URL from the intent, or from a launch URL
 * built from the reversed JS package name, then renders it in a WXSDKInstance and forwards
 * lifecycle, activity results and permission results to that instance. Render errors broadcast a
 * reload action that RefreshBroadcastReceiver answers by recreating the instance;
 * reloadedOnException allows one such reload until a render succeeds. EventBus subscriptions carry
 * page data, navigation requests and JPush clicks into the page as global events or new
 * activities. A static reference tracks the most recently created instance of the activity.
 */
package com.dratalia.ebike.weex.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.JsonUtils;
import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.Utils.manager.ResourceManager;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXMainPageActivity
  extends AppCompatActivity
  implements Handler.Callback, IWXRenderListener, WXSDKInstance.OnExceptionListener
{
  /**
   * Set in onCreate and cleared in onDestroy only if it still points here, so destroying an older
   * activity does not clear a newer one.
   */
  private static Activity currentActivity;
  /**
   * Built once, when the class loads.
   */
  private static String launchUrl;
  HashMap<String, Object> pendingData = new HashMap<>();
  String resolvedUrl;
  WXSDKInstance weexInstance;
  /**
   * Read in onRenderSuccess. While it is true, each successful render starts another location
   * permission check.
   */
  volatile boolean needsPermissionCheck = true;
  private boolean reloadedOnException;
  private Handler handler;
  /**
   * In this activity it is only removed from the handler, in onDestroy for phone-login pages.
   */
  private Runnable loginTimeoutRunnable = new LoginTimeoutTask(this);
  private String pageUrl;
  /**
   * Posted with a 1000 ms delay on resume, and removed on pause and on a render exception.
   */
  private Runnable refreshRunnable = new RefreshTask(this);
  private BroadcastReceiver refreshReceiver;
  private ViewGroup rootView;
  
  static
  {
    String packageName = WXEventModule.getJsPackageName();
    // reverse the dot-separated segments of the package name
    if (!TextUtils.isEmpty(packageName))
    {
      // Arrays.asList returns a list backed by the split array, which Collections.reverse can
      // reorder in place even though the list has a fixed size.
      List<String> segments = Arrays.asList(packageName.split(Pattern.quote(".")));
      Collections.reverse(segments);
      packageName = TextUtils.join(".", segments);
    }
    // With an empty package name, only the suffix remains. For example, "a.b.c" becomes
    // "c.b.a" followed by the suffix.
    launchUrl = packageName + "'&~launch'&~launch";
  }
  
  /**
   * With recreate, the old instance is destroyed before a new one is built. Without it, an
   * existing instance is reused. Rendering is posted to the handler as RenderPageTask, so it runs
   * on a later turn of the main loop. Before onCreate creates the handler, nothing is rendered.
   */
  private void renderPage(boolean recreate)
  {
    if ((recreate) && (this.weexInstance != null))
    {
      this.weexInstance.destroy();
      this.weexInstance = null;
    }
    if (this.weexInstance == null)
    {
      this.weexInstance = new WXSDKInstance(this);
      this.weexInstance.setRenderContainer(new RenderContainer(this));
      this.weexInstance.registerRenderListener(this);
      this.weexInstance.setOnExceptionListener(this);
      this.weexInstance.setTrackComponent(true);
    }
    if (this.handler != null) {
      this.handler.post(new RenderPageTask(this));
    }
  }
  
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void UpdateDataMessage(UpdateDataEvent event)
  {
    Log.e("UpdateDataMessage", event.intent.toString());
    // An event whose action matches this page's URL carries data for this page. Any other event is
    // treated as a navigation request, and it is acted on only if it names this instance's id.
    if ((this.pageUrl != null) && (this.pageUrl.equals(event.intent.getAction())))
    {
      String passData = event.intent.getStringExtra("passData");
      try
      {
        // Bad passData JSON only prints the stack trace, and the event is dropped.
        HashMap<String, Object> pageData = JsonUtils.toMap(new JSONObject(passData));
        this.weexInstance.fireGlobalEventCallback("PageData", pageData);
        return;
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        return;
      }
    }
    if ((event.intent != null) && (this.weexInstance.getInstanceId().equals(event.intent.getStringExtra("instanceId"))))
    {
      String urlToOpen = event.intent.getStringExtra("url");
      String resolved = WXRouteRegistry.getInstance().resolveUrl(urlToOpen);
      // The URL is resolved first, but if PageRouter handles the raw URL, no new activity is
      // opened.
      if (PageRouter.getInstance().handleUrl(urlToOpen)) {
        return;
      }
      // The new page receives the router action, the resolved URL and the passed data, and this
      // activity then finishes, so the new page replaces it.
      Intent localIntent = new Intent(this, WXPageActivity.class);
      if (urlToOpen != null)
      {
        localIntent.putExtra("router", event.intent.getAction());
        localIntent.putExtra("url", resolved);
        localIntent.putExtra("data", event.intent.getStringExtra("passData"));
        startActivity(localIntent);
        if (!isFinishing()) {
          finish();
        }
      }
    }
  }
  
  @Override
  public boolean handleMessage(Message message)
  {
    // Returning false passes messages on to the Handler's own handling. Posted runnables such as
    // RenderPageTask do not come through here.
    return false;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("onActivityResult", "navigateTorequestCode : " + requestCode + "resultCode : " + resultCode + " intent : " + data);
    if (this.weexInstance != null) {
      this.weexInstance.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  @Override
  public void onBackPressed()
  {
    String url = getIntent().getStringExtra("url");
    // Map and phone-login pages consume Back and send "androidback" to the root component. The
    // DISABLE_BACK_PRESSED extra ignores Back unless this is the task root. Otherwise the activity
    // closes only if the instance does not consume the event.
    if ((this.weexInstance != null) && (getIntent() != null) && (url != null) && ((url
      .contains("'&~map'&~map")) || (url.contains("'&~phoneLogin'&~phoneLogin")))) {
      this.weexInstance.fireEvent("_root", "androidback");
      return;
    }
    if ((getIntent() != null) && (getIntent().getBooleanExtra(WXEventModule.DISABLE_BACK_PRESSED, false)) && (!isTaskRoot())) {
      return;
    }
    if ((this.weexInstance != null) && (!this.weexInstance.onActivityBack())) {
      super.onBackPressed();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Content draws under the status bar.
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      getWindow().setStatusBarColor(getResources().getColor(R.color.state_bar));
    }
    currentActivity = this;
    this.handler = new Handler(this);
    this.rootView = null;
    // pageUrl and resolvedUrl must be set before rendering and before the reload receiver is
    // registered, because that receiver ignores reloads while resolvedUrl is null. A page opened
    // for a route takes its router, URL and data from the intent.
    Intent intent = getIntent();
    this.pageUrl = intent.hasExtra("router") ? intent.getStringExtra("router") : WXEventModule.getUrlWithPageName(this, launchUrl);
    this.resolvedUrl = intent.hasExtra("url") ? intent.getStringExtra("url") : WXRouteRegistry.getInstance().resolveUrl(this.pageUrl);
    // The entry is null when the intent has no "data" extra. It is stored under the key "data".
    this.pendingData.put("data", intent.getStringExtra("data"));
    renderPage(false);
    // This must come after renderPage, which creates the instance on first use.
    this.weexInstance.onActivityCreate();
    this.refreshReceiver = new RefreshBroadcastReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("xc_action_instance_reload");
    registerReceiver(this.refreshReceiver, filter);
    // Registered under the resolved URL, and unregistered in onDestroy.
    PageRouter.getInstance().register(this.resolvedUrl, this);
    WXRouteRegistry.getInstance().init(getApplication());
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (getIntent() != null)
    {
      String url = getIntent().getStringExtra("url");
      if ((!TextUtils.isEmpty(url)) && ((url.contains("'&~map'&~map")) || (url
        .contains("'&~phoneLogin'&~phoneLogin"))))
      {
        // Both map and phone-login pages release the ResourceManager, but only phone-login pages
        // cancel the login timeout.
        if (url.contains("'&~phoneLogin'&~phoneLogin")) {
          this.handler.removeCallbacks(this.loginTimeoutRunnable);
        }
        ResourceManager.getInstance().release();
      }
    }
    if (this.weexInstance != null) {
      this.weexInstance.onActivityDestroy();
    }
    PageRouter.getInstance().unregister(this);
    this.rootView = null;
    if (this.refreshReceiver != null) {
      unregisterReceiver(this.refreshReceiver);
    }
    this.refreshReceiver = null;
    // Clears the static reference only if no newer instance has replaced it.
    if (currentActivity == this) {
      currentActivity = null;
    }
  }
  
  @Override
  public void onException(WXSDKInstance instance, String errCode, String msg)
  {
    // Cancels the pending refresh, then broadcasts a reload that RefreshBroadcastReceiver answers
    // by recreating the instance. Until a render succeeds, that happens once, so a page that fails
    // each render is not reloaded without end.
    if (this.handler != null) {
      this.handler.removeCallbacks(this.refreshRunnable);
    }
    if (!this.reloadedOnException) {
      this.reloadedOnException = true;
      sendBroadcast(new Intent("xc_action_instance_reload"));
    }
  }
  
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onJPushCallbackEvent(JPushCallbackEvent event)
  {
    HashMap<String, Object> eventData = new HashMap<>();
    // The code and sequence are added for every event type, but only a Click event reaches the
    // page, as the "JPushNotification" global event together with its sneakId.
    eventData.put("code", event.getCode());
    eventData.put("seq", event.getSequence());
    if ("Click".equals(event.getType()))
    {
      eventData.put("sneakId", event.getSneakId());
      this.weexInstance.fireGlobalEventCallback("JPushNotification", eventData);
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    if (this.weexInstance != null) {
      this.weexInstance.onActivityPause();
    }
    if (this.handler != null) {
      this.handler.removeCallbacks(this.refreshRunnable);
    }
  }
  
  @Override
  protected void onPostResume()
  {
    super.onPostResume();
  }
  
  @Override
  public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {}
  
  @Override
  public void onRenderSuccess(WXSDKInstance instance, int width, int height)
  {
    // A successful render resets the flag, so a later render failure can trigger one reload again.
    this.reloadedOnException = false;
    if (this.needsPermissionCheck) {
      Dexter.withActivity(this).withPermission("android.permission.ACCESS_FINE_LOCATION").withListener(new LocationPermissionListener(this)).check();
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (this.weexInstance != null) {
      this.weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.handler != null) {
      // Each resume schedules a refresh one second later. A pause within that second cancels it.
      this.handler.postDelayed(this.refreshRunnable, 1000L);
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.weexInstance != null) {
      this.weexInstance.onActivityStop();
    }
  }
  
  @Override
  public void onViewCreated(WXSDKInstance instance, View view) {}
  
  // Recreates the Weex instance when a reload broadcast arrives
  public class RefreshBroadcastReceiver
    extends BroadcastReceiver
  {
    public RefreshBroadcastReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Reloads are ignored until onCreate sets resolvedUrl. The action is sent as a global
      // broadcast, so every registered instance of this activity recreates its page.
      if (("xc_action_instance_reload".equals(intent.getAction())) && (resolvedUrl != null)) {
        renderPage(true);
      }
    }
  }
}
