/*
 * Connects the binding of BluetoothLeService to the module. On connection it stores the service,
 * initializes it and, if a device address is saved on the module, starts a connection to it.
 * Exactly one "success" or "fail" outcome goes to the module's create-connection callback. On
 * disconnection it clears the connected flag and the service reference.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.HashMap;

final class BluetoothServiceConnection implements ServiceConnection {
  private WXBluetoothModule module;

  BluetoothServiceConnection(WXBluetoothModule module) {
    this.module = module;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder service) {
    module.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
    HashMap<String, String> callbackMap = new HashMap<>();
    // Initialization must succeed before any connect attempt. A failed initialize reports
    // "initialize fail" without trying the address.
    if (!module.mBluetoothLeService.initialize()) {
      callbackMap.put("fail", "initialize fail");
    } else if (module.mBluetoothLeService != null && !TextUtils.isEmpty(module.mDeviceAddress)) {
      if (module.mBluetoothLeService.connect(module.mDeviceAddress)) {
        callbackMap.put("success", "result:ok");
        callbackMap.put("deviceId", module.mDeviceAddress);
      } else {
        callbackMap.put("fail", "connect init fail");
      }
    } else {
      callbackMap.put("fail", "device not found");
    }
    // This uses invoke rather than invokeAndKeepAlive, so the callback gets one result per
    // connection.
    if (module.mCreateConnectionCallback != null) {
      module.mCreateConnectionCallback.invoke(callbackMap);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    module.isConnected = false;
    module.mBluetoothLeService = null;
  }
}
