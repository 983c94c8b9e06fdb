package com.dratalia.ebike.Application;

import android.app.Application;
import android.content.Context;

import com.taobao.weex.d_2;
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
  private static Context context;

  public static Context getContext() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    d_2.init(this);
    d_2.registerModule("event", WXEventModule.class);
    d_2.registerModule("localData", WXLocalData.class);
    d_2.registerModule("http", WXHttpModule.class);
    d_2.registerModule("wechatPay", WXWechatPayModule.class);
    d_2.registerModule("bleTool", WXBluetoothToolModule.class);
    d_2.registerModule("bluetooth", WXBluetoothModule.class);
  }
}
