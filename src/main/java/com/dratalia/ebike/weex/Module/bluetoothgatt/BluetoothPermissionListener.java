/*
 * Handles the outcome of a Bluetooth permission request for a Weex Bluetooth module and answers
 * the page's JS callback with a one-entry map. When every permission is granted, it fetches the
 * Bluetooth adapter from the system service if the module has none yet, and registers the module's
 * GATT receiver at that moment. It then either asks the user to turn Bluetooth on or reports
 * success. It reads and writes the module's fields directly, so adapter, receiver and callback
 * state are shared with WXBluetoothModule.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BluetoothPermissionListener implements MultiplePermissionsListener {
  private JSCallback callback;
  private WXBluetoothModule module;

  BluetoothPermissionListener(WXBluetoothModule module, JSCallback callback) {
    this.module = module;
    this.callback = callback;
  }

  @Override
  public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
    // The token may be null. Otherwise the request goes on at once, with no rationale shown to the
    // user.
    if (token != null) {
      token.continuePermissionRequest();
    }
  }

  @Override
  public final void onPermissionsChecked(MultiplePermissionsReport report) {
    Map<String, String> result = new HashMap<>();
    // A denied or null report ends here with a "fail" answer.
    if (report == null || !report.areAllPermissionsGranted()) {
      result.put("fail", "permission denied");
      if (callback != null) {
        callback.invoke(result);
      }
      return;
    }
    // The receiver is registered only on a call that finds no adapter yet. Once an adapter is
    // stored, later grants skip both the lookup and the registration.
    if (module.mBluetoothAdapter == null) {
      BluetoothManager bluetoothManager = (BluetoothManager) module.mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      module.mBluetoothAdapter = bluetoothManager.getAdapter();
      module.mContext.getApplicationContext().registerReceiver(module.mGattUpdateReceiver, module.intentFilter);
    }
    if (module.mBluetoothAdapter == null) {
      result.put("fail", "get adapter fail");
      if (callback != null) {
        callback.invoke(result);
      }
      return;
    }
    // With Bluetooth off, the callback is not invoked here. The system enable dialog is started
    // with request code 1000, and the callback is kept on the module below.
    if (!module.mBluetoothAdapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      ((Activity) module.mContext).startActivityForResult(enableIntent, 1000);
    } else {
      // The success value is a JSON text held as a plain string inside the map, not a nested
      // object.
      result.put("success", "{\"enable\": true}");
      if (callback != null) {
        callback.invoke(result);
      }
    }
    // This runs in both branches, so the callback is stored on the module even after success was
    // already reported.
    module.openBleGrantedCallback = callback;
  }
}
