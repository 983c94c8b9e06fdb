package com.xiaoantech.sdk;

import android.bluetooth.BluetoothAdapter;

/** Stand-in for the bike BLE SDK's Bluetooth helper. */
public class BleManager {
  public static boolean isBluetoothEnabled() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }
}
