package com.xiaoantech.sdk.ble.model;

/** Stand-in for the bike BLE SDK's defend mode of a lock or defend command. */
public class DefendMode {
  public final int mode;

  public DefendMode(int mode) {
    this.mode = mode;
  }
}
