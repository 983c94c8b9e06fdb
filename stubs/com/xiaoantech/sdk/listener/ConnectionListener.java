package com.xiaoantech.sdk.listener;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the bike BLE SDK's connection listener. */
public interface ConnectionListener {
  void onConnect(BluetoothDevice device);

  void onDeviceReady(BluetoothDevice device);

  void onDisConnect(BluetoothDevice device);

  void onError(BluetoothDevice device, String message, int errorCode);

  void onReadRemoteRssi(int rssi);

  void onBleAdapterStateChanged(int status);
}
