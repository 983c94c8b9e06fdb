package com.xiaoantech.sdk.util.filter;

/**
 * Stand-in for the bike BLE SDK's filter, doing the real work: one-dimensional Kalman smoothing.
 * From an estimate x with covariance p, each reading z is weighed against the process noise q and
 * the measurement noise r.
 */
public class KalmanFilter {
  private double p;
  private final double q;
  private final double r;
  private double x;

  public KalmanFilter(double p, double q, double r, double x) {
    this.p = p;
    this.q = q;
    this.r = r;
    this.x = x;
  }

  /** Takes a reading and returns the new estimate. */
  public double filter(double z) {
    p += q;
    double gain = p / (p + r);
    x += gain * (z - x);
    p *= 1 - gain;
    return x;
  }

  public double getP() {
    return p;
  }
}
