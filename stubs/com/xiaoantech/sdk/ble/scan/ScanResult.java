package com.xiaoantech.sdk.ble.scan;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the bike BLE SDK's scan result: a device seen, with its signal strength. */
public class ScanResult {
  private final BluetoothDevice device;
  private final int rssi;

  public ScanResult(BluetoothDevice device, int rssi) {
    this.device = device;
    this.rssi = rssi;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public int getRssi() {
    return rssi;
  }
}
