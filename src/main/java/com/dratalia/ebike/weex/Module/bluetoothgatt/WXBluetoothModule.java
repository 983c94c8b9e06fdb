package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.karumi.dexter.Dexter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Weex module for a BLE device over GATT: opens the adapter, connects to a device address through
 * BluetoothLeService, and hands the connection state, the services and the characteristic values
 * to JS.
 */
public class WXBluetoothModule extends WXModule {
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
  BluetoothAdapter mBluetoothAdapter;
  Context mContext;
  BluetoothLeService mBluetoothLeService;
  String mDeviceAddress;
  boolean isConnected;
  JSCallback openBleGrantedCallback;
  JSCallback mCreateConnectionCallback;
  JSCallback connectionStateChangeCallback;
  JSCallback onServiceFoundCallback;
  JSCallback notifyCharacteristicValueCallback;
  final BroadcastReceiver mGattUpdateReceiver = new GattBroadcastReceiver(this);
  final IntentFilter intentFilter = new IntentFilter();

  public WXBluetoothModule() {
    intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
    intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
    intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
    intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
  }

  /** The Bluetooth and location permissions first, then the adapter, which must be on. */
  @JSMethod
  public void openBluetoothAdapter(JSCallback callback) {
    mContext = mWXSDKInstance.getContext();
    Dexter.withActivity((Activity) mContext)
        .withPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        .withListener(new BluetoothPermissionListener(this, callback)).check();
  }

  /** Binds BluetoothLeService, which then connects to the device at deviceId (its address). */
  @JSMethod
  public void createBLEConnection(String deviceId, JSCallback callback) {
    mDeviceAddress = deviceId;
    mCreateConnectionCallback = callback;
    Context context = mWXSDKInstance.getContext().getApplicationContext();
    context.bindService(new Intent(context, BluetoothLeService.class), new BluetoothServiceConnection(this), Context.BIND_AUTO_CREATE);
  }

  @JSMethod
  public void onBLEConnectionStateChange(JSCallback callback) {
    connectionStateChangeCallback = callback;
  }

  /** Answered by the next discovery: the one that connecting starts, or one started here. */
  @JSMethod
  public void getBLEDeviceServices(JSCallback callback) {
    onServiceFoundCallback = callback;
    if (mBluetoothLeService != null) {
      mBluetoothLeService.discoverServices();
    }
  }

  @JSMethod
  public void onBLECharacteristicValueChange(JSCallback callback) {
    notifyCharacteristicValueCallback = callback;
  }

  /** A service as JS sees it: its uuid, whether it is primary, and its characteristics. */
  JSONObject handleService(BluetoothGattService service) {
    JSONObject result = new JSONObject();
    result.put("uuid", service.getUuid().toString());
    result.put("isPrimary", service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
    JSONArray characteristics = new JSONArray();
    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      JSONObject item = new JSONObject();
      item.put("uuid", characteristic.getUuid().toString());
      item.put("properties", characteristic.getProperties());
      characteristics.add(item);
    }
    result.put("characteristics", characteristics);
    return result;
  }

  /** Each char of bin as one byte, in hex: "\u0001\u00ab" gives "01AB". */
  static String bin2hex(String bin) {
    if (bin == null) {
      return null;
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : bin.getBytes(StandardCharsets.ISO_8859_1)) {
      hex.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
    }
    return hex.toString();
  }

  /** The answer to the enable request that BluetoothPermissionListener made. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1000 && openBleGrantedCallback != null) {
      HashMap<String, String> result = new HashMap<>();
      if (resultCode == Activity.RESULT_OK) {
        result.put("success", "{\"enable\": true}");
      } else {
        result.put("fail", "bluetooth not enabled");
      }
      openBleGrantedCallback.invoke(result);
    }
  }
}
