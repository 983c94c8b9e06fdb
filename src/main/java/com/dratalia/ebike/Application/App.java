/*
 * Runs once per process. It keeps itself as a shared Context and brings the Weex engine up, so
 * that any page calling a module by name finds it registered.
 */
package com.dratalia.ebike.Application;

import android.app.Application;
import android.content.Context;

import com.taobao.weex.WXSDKEngine;
import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.WXHttpModule;
import com.dratalia.ebike.weex.Module.WXLocalData;
import com.dratalia.ebike.weex.Module.bluetoothgatt.WXBluetoothModule;
import com.dratalia.ebike.weex.Module.pay.WXWechatPayModule;

/**
 * The application: starts the Weex engine and registers the modules under the names JS calls.
 */
public class App extends Application {
  /**
   * Null until onCreate runs, then the application for the rest of the process, so getContext
   * gives null to code that runs earlier.
   */
  private static Context context;

  public static Context getContext() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    WXSDKEngine.initialize(this);
    WXSDKEngine.registerModule("event", WXEventModule.class);
    WXSDKEngine.registerModule("localData", WXLocalData.class);
    WXSDKEngine.registerModule("http", WXHttpModule.class);
    WXSDKEngine.registerModule("wechatPay", WXWechatPayModule.class);
    WXSDKEngine.registerModule("bleTool", WXBluetoothToolModule.class);
    WXSDKEngine.registerModule("bluetooth", WXBluetoothModule.class);
  }
}
