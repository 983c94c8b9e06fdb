/*
 * Handles the page's location permission check. A grant clears the activity's needsPermissionCheck
 * flag, while a denial leaves the flag as it was.
 */
package com.dratalia.ebike.weex.Utils;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Dexter listener of the page's location check: once granted, the page stops checking.
 */
final class LocationPermissionListener implements PermissionListener {
  private final WXMainPageActivity activity;

  LocationPermissionListener(WXMainPageActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPermissionGranted(PermissionGrantedResponse response) {
    activity.needsPermissionCheck = false;
  }

  @Override
  public void onPermissionDenied(PermissionDeniedResponse response) {}

  @Override
  public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
    // Goes straight to the system dialog without showing a rationale.
    token.continuePermissionRequest();
  }
}
