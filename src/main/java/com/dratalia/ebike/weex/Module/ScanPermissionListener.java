/*
 * Acts on the result of scanCode's camera permission check. On a grant, it stores the JS callback
 * on the module and starts the barcode CaptureActivity under scanRequestCode. On a denial nothing
 * happens, so that JS callback is never answered.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.bridge.JSCallback;

/**
 * Dexter listener of scanCode's camera check: once granted, the scanner starts and its text will
 * go to the callback.
 */
final class ScanPermissionListener implements PermissionListener {
  private final WXEventModule module;
  private final Activity activity;
  private final JSCallback callback;

  ScanPermissionListener(WXEventModule module, Activity activity, JSCallback callback) {
    this.module = module;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void onPermissionGranted(PermissionGrantedResponse response) {
    // Stored before the scanner starts, so it is in place when the result returns; a later scan
    // replaces one still waiting.
    module.scCallback = callback;
    activity.startActivityForResult(new Intent(activity, CaptureActivity.class), WXEventModule.scanRequestCode);
  }

  @Override
  public void onPermissionDenied(PermissionDeniedResponse response) {}

  @Override
  public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
    // Goes straight to the system dialog without showing a rationale.
    token.continuePermissionRequest();
  }
}
