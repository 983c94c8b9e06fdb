/*
 * Forwards the adapter's settled on and off states as a global event on the module's Weex
 * instance, under the key the module gives.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;

import java.util.HashMap;

/**
 * Tells the page when the Bluetooth adapter turns on or off: {"state": "on" | "off"} under the tool
 * module's state key.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
  private final WXBluetoothToolModule module;

  public BluetoothStateReceiver(WXBluetoothToolModule module) {
    this.module = module;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra reads as ERROR and is dropped, along with the turning-on and turning-off
    // states.
    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
      return;
    }
    HashMap<String, Object> result = new HashMap<>();
    result.put("state", state == BluetoothAdapter.STATE_ON ? "on" : "off");
    // The module's instance and key are read when the broadcast arrives, so a key changed in the
    // meantime is the one used.
    module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), result);
  }
}
