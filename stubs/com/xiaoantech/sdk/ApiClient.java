package com.xiaoantech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.text.TextUtils;

import com.xiaoantech.sdk.ble.model.CommandResponse;
import com.xiaoantech.sdk.ble.model.CommandResult;
import com.xiaoantech.sdk.ble.model.DefendMode;
import com.xiaoantech.sdk.ble.model.GPSData;
import com.xiaoantech.sdk.ble.scan.ScanResult;
import com.xiaoantech.sdk.callback.BleCallback;
import com.xiaoantech.sdk.listener.ConnectionListener;
import com.xiaoantech.sdk.listener.ScanResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bike BLE SDK's client. The bike is a device that is not here: scanning and
 * connecting go through Android's Bluetooth, a bike is known by its id (its MAC address with the
 * groups reversed and no colons), and the connected bike's answers come from the public fields
 * below, which a test sets. A command fails while no bike is connected and ready.
 */
public class ApiClient {
  public static final int NOT_CONNECTED = 1;
  public String deviceInfo;
  public int deviceStatus;
  public GPSData gpsData = new GPSData(false, false, false);
  /** The commands the connected bike carried out, in order. */
  public final List<String> commands = new ArrayList<>();

  private final Context context;
  private final ConnectionListener connectionListener;
  private final ScanResultListener scanResultListener;
  private String targetId;
  private BluetoothGatt gatt;
  private boolean ready;

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
      BluetoothDevice device = result.getDevice();
      if (scanResultListener != null) {
        scanResultListener.onResult(new ScanResult(device, result.getRssi()));
      }
      if (!TextUtils.isEmpty(targetId) && targetId.equals(idOf(device.getAddress()))) {
        stopScan();
        gatt = device.connectGatt(context, false, gattCallback);
      }
    }
  };

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (connectionListener == null) {
        return;
      }
      if (status != BluetoothGatt.GATT_SUCCESS) {
        ready = false;
        connectionListener.onError(gatt.getDevice(), "connection failed", status);
      } else if (newState == BluetoothProfile.STATE_CONNECTED) {
        connectionListener.onConnect(gatt.getDevice());
        gatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        ready = false;
        connectionListener.onDisConnect(gatt.getDevice());
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      ready = status == BluetoothGatt.GATT_SUCCESS;
      if (ready && connectionListener != null) {
        connectionListener.onDeviceReady(gatt.getDevice());
      }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      if (connectionListener != null) {
        connectionListener.onReadRemoteRssi(rssi);
      }
    }
  };

  private ApiClient(Builder builder) {
    context = builder.context;
    connectionListener = builder.connectionListener;
    scanResultListener = builder.scanResultListener;
  }

  /** Scans for bikes; with an id, connects to that bike once it is seen. */
  public void startScan(String id) {
    targetId = id;
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    if (scanner != null) {
      scanner.startScan(scanCallback);
    }
  }

  public void stopScan() {
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    if (scanner != null) {
      scanner.stopScan(scanCallback);
    }
  }

  public void disconnect() {
    if (gatt != null) {
      gatt.disconnect();
    }
  }

  public void release(boolean closeConnection) {
    stopScan();
    if (gatt != null && closeConnection) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
    }
  }

  public void switchLock(boolean on, BleCallback<CommandResult> callback) {
    command("switchLock " + on, new CommandResult(), callback);
  }

  public void setDefend(boolean defend, DefendMode mode, BleCallback<CommandResponse> callback) {
    command("setDefend " + defend + " " + mode.mode, new CommandResponse(), callback);
  }

  public void findCar(BleCallback<CommandResult> callback) {
    command("findCar", new CommandResult(), callback);
  }

  public void openBatteryBox(boolean open, BleCallback<CommandResult> callback) {
    command("openBatteryBox " + open, new CommandResult(), callback);
  }

  public void playSound(int mode, BleCallback<CommandResponse> callback) {
    command("playSound " + mode, new CommandResponse(), callback);
  }

  public void getDeviceInfo(BleCallback<String> callback) {
    command("getDeviceInfo", deviceInfo, callback);
  }

  public void getDeviceStatus(BleCallback<Integer> callback) {
    command("getDeviceStatus", deviceStatus, callback);
  }

  public void getGpsInfo(BleCallback<GPSData> callback) {
    command("getGpsInfo", gpsData, callback);
  }

  private <T> void command(String command, T answer, BleCallback<T> callback) {
    if (!ready) {
      callback.onFailure(NOT_CONNECTED, "no bike connected");
      return;
    }
    commands.add(command);
    callback.onSuccess(answer);
  }

  private static String idOf(String address) {
    String[] groups = address.split(":");
    StringBuilder id = new StringBuilder();
    for (int i = groups.length - 1; i >= 0; i--) {
      id.append(groups[i]);
    }
    return id.toString();
  }

  public static class Builder {
    private final Context context;
    private ConnectionListener connectionListener;
    private ScanResultListener scanResultListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setConnectionListener(ConnectionListener listener) {
      connectionListener = listener;
      return this;
    }

    public Builder setScanResultListener(ScanResultListener listener) {
      scanResultListener = listener;
      return this;
    }

    public ApiClient build() {
      return new ApiClient(this);
    }
  }
}
