package com.xiaoantech.sdk.listener;

import com.xiaoantech.sdk.ble.scan.ScanResult;

/** Stand-in for the bike BLE SDK's scan listener. */
public interface ScanResultListener {
  void onResult(ScanResult result);
}
