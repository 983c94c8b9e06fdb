/*
 * A bound service that owns at most one BluetoothGatt. initialize must succeed first to get the
 * adapter, and then connect opens a GATT client whose callback reports only through broadcasts. On
 * connecting it broadcasts the connected action and starts discovery. A successful discovery is
 * announced, after which getGattServices returns the services found. Notified characteristic
 * values go out under EXTRA_DATA as ISO-8859-1 strings, one char per byte.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the GATT connection to one device and broadcasts its connection state, its discovered
 * services and the characteristic values it sends.
 */
public class BluetoothLeService extends Service {
  public static final String ACTION_GATT_CONNECTED = "com.xunce.bluetooth.le.ACTION_GATT_CONNECTED";
  public static final String ACTION_GATT_DISCONNECTED = "com.xunce.bluetooth.le.ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.xunce.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_DATA_AVAILABLE = "com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE";
  public static final String EXTRA_DATA = "com.xunce.bluetooth.le.EXTRA_DATA";
  private final IBinder binder = new LocalBinder();
  private BluetoothAdapter adapter;
  private BluetoothGatt gatt;
  /**
   * Written on the GATT callback thread and read by discoverServices; it is true only after a
   * STATE_CONNECTED change.
   */
  private boolean connected;

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Any state other than connected clears the flag, connecting and disconnecting included, but
      // only the connected and disconnected states broadcast.
      connected = newState == BluetoothProfile.STATE_CONNECTED;
      if (connected) {
        sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
        // Discovery starts at once, so a listener normally gets the services-discovered broadcast
        // soon after the connected one.
        gatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // A failed discovery broadcasts nothing, so anyone waiting for services gets no answer.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // One char a byte, so WXBluetoothModule.bin2hex gets the bytes back.
      String value = new String(characteristic.getValue(), StandardCharsets.ISO_8859_1);
      sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, value));
    }
  };

  /**
   * Returned from onBind so a client in the same process can call the service's methods directly.
   */
  public class LocalBinder extends Binder {
    public BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Must return true before connect is called, because connect reads adapter.
   */
  public boolean initialize() {
    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    adapter = manager == null ? null : manager.getAdapter();
    return adapter != null;
  }

  /** Connects to the device at address, closing any earlier connection. */
  public boolean connect(String address) {
    // A malformed address is refused before the old connection is touched; checkBluetoothAddress
    // expects the upper-case, colon-separated form such as "AA:BB:CC:DD:EE:FF".
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      return false;
    }
    // Only one GATT client is kept. connected keeps its old value until the new client's callback
    // reports.
    if (gatt != null) {
      gatt.close();
    }
    // autoConnect false asks for a direct attempt; a non-null result only means the request was
    // made, and the outcome arrives through gattCallback.
    gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    return gatt != null;
  }

  /** Discovers the services again while connected; the discovery broadcast carries them. */
  public void discoverServices() {
    if (connected) {
      gatt.discoverServices();
    }
  }

  /**
   * Empty before any connect, and BluetoothGatt also gives none until discovery has finished.
   */
  public List<BluetoothGattService> getGattServices() {
    return gatt == null ? Collections.<BluetoothGattService>emptyList() : gatt.getServices();
  }
}
