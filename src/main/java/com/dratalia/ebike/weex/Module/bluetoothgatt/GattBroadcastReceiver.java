/*
 * Turns broadcasts from BluetoothLeService into JS callbacks held on WXBluetoothModule. Connect
 * and disconnect actions update the module's isConnected flag and report the state through a
 * long-lived callback. A services-discovered action builds a JSON array from the service's GATT
 * services with the module's handleService and answers a one-shot callback. A data action converts
 * the payload with bin2hex and passes it on through the notify callback.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;

final class GattBroadcastReceiver extends BroadcastReceiver {
  private WXBluetoothModule module;

  GattBroadcastReceiver(WXBluetoothModule module) {
    this.module = module;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
      Log.d("BLE", "connected !!!!");
      // The flag is updated even when no state callback is set. Only the report to JS depends on
      // the callback.
      module.isConnected = true;
      if (module.connectionStateChangeCallback != null) {
        HashMap<String, String> result = new HashMap<>();
        result.put("deviceId", module.mDeviceAddress);
        result.put("connected", "true");
        // Keeping the callback alive lets the same JS function receive every later connect and
        // disconnect.
        module.connectionStateChangeCallback.invokeAndKeepAlive(result);
        return;
      }
    } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
      module.isConnected = false;
      if (module.connectionStateChangeCallback != null) {
        HashMap<String, String> result = new HashMap<>();
        result.put("deviceId", module.mDeviceAddress);
        result.put("connected", "false");
        module.connectionStateChangeCallback.invokeAndKeepAlive(result);
        return;
      }
    } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
      Log.d("BLE", "discovered !!!!");
      if (module.onServiceFoundCallback != null) {
        HashMap<String, String> result = new HashMap<>();
        List<BluetoothGattService> services = module.mBluetoothLeService.getGattServices();
        JSONArray jsonArray = new JSONArray();
        for (BluetoothGattService gattService : services) {
          // Null services are skipped, so the array may be shorter than the list.
          if (gattService != null) {
            jsonArray.add(module.handleService(gattService));
          }
        }
        // The map holds only strings, so the array is serialized to text. "serviceId" carries the
        // device address.
        result.put("services", jsonArray.toString());
        result.put("serviceId", module.mDeviceAddress);
        module.onServiceFoundCallback.invoke(result);
        // Cleared after one answer, so later discovery broadcasts are ignored until a new callback
        // is set on the module.
        module.onServiceFoundCallback = null;
        return;
      }
    } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
      // The hex conversion and the log happen even when no notify callback is set.
      String hexValue = WXBluetoothModule.bin2hex(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
      Log.d("BLE", "read data : ".concat(String.valueOf(hexValue)));
      if (module.notifyCharacteristicValueCallback != null) {
        HashMap<String, String> result = new HashMap<>();
        result.put("deviceId", module.mDeviceAddress);
        result.put("value", hexValue);
        module.notifyCharacteristicValueCallback.invokeAndKeepAlive(result);
      }
    }
  }
}
