package com.xiaoantech.sdk.callback;

/** Stand-in for the bike BLE SDK's answer to a command or query. */
public interface BleCallback<T> {
  void onSuccess(T result);

  void onFailure(int code, String message);
}
