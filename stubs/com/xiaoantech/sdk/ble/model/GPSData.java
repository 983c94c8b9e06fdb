package com.xiaoantech.sdk.ble.model;

/** Stand-in for the bike BLE SDK's GPS state of the bike. */
public class GPSData {
  private final boolean gpsOn;
  private final boolean fixed;
  private final boolean fixing;

  public GPSData(boolean gpsOn, boolean fixed, boolean fixing) {
    this.gpsOn = gpsOn;
    this.fixed = fixed;
    this.fixing = fixing;
  }

  public boolean isGpsOn() {
    return gpsOn;
  }

  public boolean isFixed() {
    return fixed;
  }

  public boolean isFixing() {
    return fixing;
  }
}
