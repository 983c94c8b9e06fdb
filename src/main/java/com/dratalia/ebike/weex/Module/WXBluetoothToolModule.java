/*
 * Exposes a Bluetooth LE vehicle SDK client to Weex JavaScript. JS calls the scan, connect, query
 * and command methods, and replies return through JSCallback maps that carry "result" or "state".
 * A single ApiClient is built lazily by initApiClient with this module as its connection and scan
 * listener, so SDK events come back into onConnect, onDeviceReady, onDisConnect, onError, onResult
 * and onReadRemoteRssi. Pending JS callbacks are held in fields and answered by those events,
 * while RSSI and disconnect updates are also broadcast as global events under keys that JS sets
 * per device. onActivityCreate sets up the client, state receiver and scan thread, and
 * onActivityDestroy tears them down.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.ebike.weex.Module.bluetoothgatt.BluetoothStateReceiver;
import com.xiaoantech.sdk.ApiClient;
import com.xiaoantech.sdk.BleManager;
import com.xiaoantech.sdk.ble.model.CommandResponse;
import com.xiaoantech.sdk.ble.model.CommandResult;
import com.xiaoantech.sdk.ble.model.DefendMode;
import com.xiaoantech.sdk.ble.model.GPSData;
import com.xiaoantech.sdk.ble.scan.ScanResult;
import com.xiaoantech.sdk.callback.BleCallback;
import com.xiaoantech.sdk.listener.ConnectionListener;
import com.xiaoantech.sdk.listener.ScanResultListener;
import com.xiaoantech.sdk.util.filter.KalmanFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WXBluetoothToolModule extends WXModule implements ConnectionListener, ScanResultListener {

    /**
     * Callback of the current discovery. onResult feeds it with invokeAndKeepAlive so it can take
     * many scan results, until stopScan, bluetoothRelease or onActivityDestroy drops it.
     */
    private JSCallback mJsScanCallback = null;

    /**
     * One-shot reply for connectToIMEI. The first of onDeviceReady (success), onDisConnect or
     * onError (fail) answers it and sets it to null, so a second event sends nothing.
     */
    private JSCallback onDeviceReadyCallback = null;

    /**
     * Kept-alive callback from openBluetoothAdapter that receives "state" updates. It gets "open"
     * or "close" from the adapter check or the enable dialog, then "ready" once from
     * onDeviceReady, which then clears it.
     */
    private JSCallback openAndConnectCallback = null;

    /**
     * Global event names. Each starts as its bare prefix, and the setter methods append a device
     * id, so only the device of the latest call is targeted. mDisconnectKey fires in onDisConnect
     * and mRssiChangeKey in onResult and onReadRemoteRssi, while mStateChangeKey is only read
     * through getStateChangeKey here.
     */
    private String mDisconnectKey = "bluetoothDisconnect";
    private String mRssiChangeKey = "bluetoothRSSI_";
    private String mStateChangeKey = "bluetoothStateUpdate_";

    /**
     * Request code for the enable-Bluetooth dialog; onActivityResult only reacts to results that
     * carry it.
     */
    public static final int REQUEST_CODE = 20018;

    /**
     * Background thread whose looper runs the scan starts that connectToIMEI queues.
     */
    private HandlerThread mScanThread;

    /**
     * Assigned inside onLooperPrepared on the scan thread, so it stays null until that looper is
     * ready; connectToIMEI then scans on the calling thread instead.
     */
    Handler mScanHandler;

    ApiClient apiClient;

    private BluetoothStateReceiver mReceiver;

    /**
     * Connection flag reported by isBLEConnected. onConnect and onDeviceReady set it;
     * onDisConnect, disconnectBluetooth and bluetoothRelease clear it; onError clears it only
     * while a connect callback is pending.
     */
    private boolean isConnect = false;

    /**
     * Filter state for the connected device's RSSI in onReadRemoteRssi. The values -1 and 0 mark
     * "not yet seeded", and nothing in this class resets them once seeded.
     */
    private double kalmanP = -1.0;
    private double kalmanRssi = 0.0;

    // rssi 卡尔曼过滤
    private HashMap<String, Pair<Double, Double>> mRssiMap = new HashMap<String, Pair<Double, Double>>();

    public String getStateChangeKey() {
        return mStateChangeKey;
    }

    /**
     * A null deviceId makes concat throw NullPointerException, and an empty one leaves the key as
     * the bare prefix.
     */
    @JSMethod
    public void setDisconnectListener(String deviceId) {
        Log.e("bleTool", "setDisconnectListener");
        // Each call gives "bluetoothDisconnect" plus the id of the device that JS now listens to.
        mDisconnectKey = "bluetoothDisconnect".concat(deviceId);
    }

    /**
     * Same pattern for the state key, e.g. id "ABC" gives "bluetoothStateUpdate_ABC".
     */
    @JSMethod
    public void setupdateStateListener(String deviceId) {
        Log.e("bleTool", "setupdateStateListener");
        mStateChangeKey = "bluetoothStateUpdate_".concat(deviceId);
    }

    /**
     * Drops the stored filter state of one scanned device, so the next onResult for that id starts
     * fresh from p = 10 and its raw RSSI. Keys are the ids produced by convertAddrToImei, and null
     * or empty keys are ignored.
     */
    @JSMethod
    public void kalmanRemoveForKey(String key) {
        if (mRssiMap != null) {
            if (!TextUtils.isEmpty(key)) {
                mRssiMap.remove(key);
            }
        }
    }

    /**
     * Smooths each RSSI read of the connected device with a new KalmanFilter seeded from the
     * previous call's P value and estimate, then fires the result as an int under mRssiChangeKey.
     */
    @Override
    public void onReadRemoteRssi(final int rssi) {
        Log.d("read Rssi : ", " " + rssi);

        HashMap<String, Object> ret = new HashMap<String, Object>();
        // First call only: seeds P with 10, the same start value onResult uses for a newly seen
        // device.
        if (kalmanP == -1) {
            kalmanP = 10.0;
        }

        // Seeds the estimate with the first raw reading so the filter starts at the measurement.
        // Because 0 means "unset", an estimate that lands exactly on 0 is reseeded from the next
        // reading.
        if (kalmanRssi == 0) {
            kalmanRssi = rssi;
        }

        // Each filter instance lives for one call, so its estimate and getP value are copied out
        // afterwards and passed into the next instance.
        KalmanFilter kalman = new KalmanFilter(kalmanP, 9, 100,
                kalmanRssi);
        kalmanRssi = kalman.filter(rssi);
        kalmanP = kalman.getP();

        // The int cast truncates toward zero, e.g. -61.8 becomes -61.
        ret.put("rssi", (int) kalmanRssi);

        ret.put("result", "success");

        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, ret);
        }
    }
    /**
     * Parses mode with Integer.decode, which accepts decimal, "0x" hex and leading-zero octal
     * text, e.g. "0x10" gives 16 and "010" gives 8. Text that is not a number throws
     * NumberFormatException before any callback runs.
     */
    @JSMethod
    public void playSound(String mode, final JSCallback callback) {
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            apiClient.playSound(Integer.decode(mode), new BleCallback<CommandResponse>() {
                @Override
                public void onSuccess(CommandResponse result) {
                    // Success builds its own map while failure reuses resultMap; both carry only
                    // "result".
                    HashMap<String, Object> ret = new HashMap<>();
                    ret.put("result", "success");
                    if (callback != null) {
                        callback.invoke(ret);
                    }
                }

                @Override
                public void onFailure(int code, String desc) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }
    //get device RSSI key
    @JSMethod
    public void setBluetoothRSSI(String deviceId){
        // Like setDisconnectListener, the key names only the device of the latest call.
        mRssiChangeKey = "bluetoothRSSI_"+deviceId;
    }
    // 打开蓝牙适配器
    @JSMethod
    public void openBluetoothAdapter(JSCallback callback) {

        // Stored before any branch so that later events, onActivityResult and onDeviceReady, can
        // keep pushing states to it.
        this.openAndConnectCallback = callback;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter opens the system enable dialog, and its answer arrives in
        // onActivityResult. The cast requires the Weex context to be an Activity.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, WXBluetoothToolModule.REQUEST_CODE);
        } else {
            // Reached when there is no adapter, which replies "close", or when it is already
            // enabled, which replies "open" at once and keeps the connection.
            if (mBluetoothAdapter == null) {
                // With no adapter the module marks itself disconnected; an adapter that is already
                // enabled leaves isConnect unchanged.
                this.isConnect = false;
            }

            if (openAndConnectCallback != null) {
                HashMap<String, Object> resultMap = new HashMap<String, Object>(1);
                resultMap.put("state", mBluetoothAdapter == null ? "close" : "open");
                // invokeAndKeepAlive keeps the callback usable, so the same JS function later also
                // gets the dialog result or "ready".
                openAndConnectCallback.invokeAndKeepAlive(resultMap);
            }
        }
    }

    // 当前连接状态
    @JSMethod
    public void isBLEConnected(JSCallback callback) {
        // Reports the cached isConnect flag without any SDK call, so it reflects the last listener
        // event.
        if (callback != null) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>(1);
            resultMap.put("result", isConnect ? "success" : "fail");
            callback.invoke(resultMap);
        }
    }

    @JSMethod
    public void bluetoothRelease() {

        Log.e("bleTool", "bluetoothRelease called");

        // Disconnects and stops scanning, but keeps the ApiClient and openAndConnectCallback; the
        // client itself is only released in onActivityDestroy.
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient.stopScan();
        }

        // 释放资源
        mJsScanCallback = null;
        // With onDeviceReadyCallback dropped, a pending connect gets no reply even if onDisConnect
        // follows.
        onDeviceReadyCallback = null;
        isConnect = false;
    }

    //断开连接
    @JSMethod
    public void disconnectBluetooth() {
        Log.e("bleTool", "disconnectBluetooth called");
        // Unlike bluetoothRelease, this leaves any running scan and its callback in place.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        // Once this callback is cleared, a disconnect event that follows is not reported to JS as
        // a failed connect.
        onDeviceReadyCallback = null;
        isConnect = false;
    }

    //开始搜索设备
    @JSMethod
    public void startDiscoverToPeripherals(JSCallback callback) {

        Log.e("bleTool", "start discovery");

        // Builds the client on first use. An empty string goes to startScan here, while
        // connectToIMEI passes a device id in the same place.
        if (apiClient == null) {
            this.initApiClient(mWXSDKInstance.getContext());
        }

        mJsScanCallback = callback;
        apiClient.startScan("");
    }

    //停止搜索设备
    @JSMethod
    public void stopScan() {

        Log.e("bleTool", "stopScan called");

        if (apiClient != null) {
            apiClient.stopScan();
        }
        mJsScanCallback = null;
    }

    // 连接到设备
    @JSMethod
    public void connectToIMEI(String deviceId, JSCallback callback) {
        // Builds the client only when there is a context that is not a finishing Activity;
        // otherwise it returns without answering the callback.
        if (apiClient == null) {
            Context context = mWXSDKInstance.getContext();
            if (context != null) {
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    initApiClient(context);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Replaces any earlier pending connect callback, which then never gets a reply.
        onDeviceReadyCallback = callback;
        Log.e("bleTool", "connect to : " + deviceId);
        if (apiClient != null) {
            if (mScanHandler != null) {
                // Clears queued scan starts so that the scan thread only scans for the latest
                // requested device id.
                mScanHandler.removeCallbacksAndMessages(null);
                mScanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apiClient.startScan(deviceId);
                    }
                });
            } else {
                // Runs on the caller's thread while the scan thread's handler is not ready yet.
                apiClient.startScan(deviceId);
            }
        } else {
            // Immediate failure path for when no client exists.
            HashMap<String, Object> map = new HashMap<>(1);
            map.put("result", "fail");
            if (callback != null) {
                callback.invoke(map);
                onDeviceReadyCallback = null;
            }
            isConnect = false;
        }
    }

    // 获取设备信息
    @JSMethod
    public void getDeviceInfo(final JSCallback callback) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        if (apiClient != null) {
            apiClient.getDeviceInfo(new BleCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Needs at least six characters, and "mac" is the last six, e.g.
                    // "0123456789AB" gives "6789AB". Shorter or empty strings reply "fail".
                    if (!TextUtils.isEmpty(s) && s.length() >= 6) {
                        map.put("mac", s.substring(s.length() - 6));
                        map.put("result", "success");
                        if (callback != null) {
                            callback.invoke(map);
                        }
                    } else {
                        map.put("result", "fail");
                        if (callback != null) {
                            callback.invoke(map);
                        }
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    map.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(map);
                    }
                }
            });
        } else {
            map.put("result", "fail");
            if (callback != null) {
                callback.invoke(map);
            }
        }
    }

    //获取设备状态信息  BMS,olock,unpaired(未配对，未激活)
    @JSMethod
    public void getDeviceStatus(final JSCallback callback) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        if (apiClient != null) {
            apiClient.getDeviceStatus(new BleCallback<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    // Maps status 0, 1 and 2 to "BMS", "olock" and "unpaired". Any other value
                    // still replies "success", but with no "type" field.
                    if (integer == 0) {
                        map.put("type", "BMS");
                    } else if (integer == 1) {
                        map.put("type", "olock");
                    } else if (integer == 2) {
                        map.put("type", "unpaired");
                    }
                    map.put("result", "success");
                    if (callback != null) {
                        callback.invoke(map);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    map.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(map);
                    }
                }
            });
        } else {
            map.put("result", "fail");
            if (callback != null) {
                callback.invoke(map);
            }
        }
    }

    //获取GPS信息
    @JSMethod
    public void getGpsInfo(final JSCallback callback) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        if (apiClient != null) {
            apiClient.getGpsInfo(new BleCallback<GPSData>() {
                @Override
                public void onSuccess(GPSData gpsData) {
                    // Each flag is sent as the text "YES" or "NO", not as a boolean.
                    map.put("gpsOn", gpsData.isGpsOn() ? "YES" : "NO");
                    map.put("gpsFixed", gpsData.isFixed() ? "YES" : "NO");
                    map.put("gpsFixing", gpsData.isFixing() ? "YES" : "NO");
                    // "result" is only added when there is a callback to receive it.
                    if (callback != null) {
                        map.put("result", "success");
                        callback.invoke(map);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    map.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(map);
                    }
                }
            });
        } else {
            map.put("result", "fail");
            if (callback != null) {
                callback.invoke(map);
            }
        }
    }

    //获取蓝牙状态
    @JSMethod
    public void getBluetoothState(JSCallback callback) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        Log.e("bleTool", "bluetooth state");
        // Always tries to build the client first, which does nothing if one exists. The state
        // comes from BleManager's static check; with no client it replies "off" without checking.
        this.initApiClient(mWXSDKInstance.getContext());

        if (this.apiClient != null) {
            resultMap.put("state", BleManager.isBluetoothEnabled() ? "on" : "off");
            Log.e("bleTool", (String) resultMap.get("state"));
        } else {
            resultMap.put("state", "off");
        }
        if (callback != null) {
            callback.invoke(resultMap);
        }
    }

    //车辆防盗开启
    @JSMethod
    public void lockOn(final JSCallback callback) {
        Log.e("bleTool", "lock on ");
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            // Sends switchLock with false. A success callback with a null response is still
            // reported as "fail".
            apiClient.switchLock(false, new BleCallback<CommandResult>() {
                @Override
                public void onSuccess(CommandResult response) {
                    resultMap.put("result", response != null ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }

    //车辆防盗关闭
    @JSMethod
    public void lockOff(int lockState, final JSCallback callback) {
        Log.e("bleTool", "lock off ");
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            // Passes the JS lockState straight into a DefendMode and calls setDefend with true;
            // the reply shape matches setDefend.
            apiClient.setDefend(true, new DefendMode(lockState), new BleCallback<CommandResponse>() {
                @Override
                public void onSuccess(CommandResponse response) {
                    resultMap.put("result", response != null ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }

    //设置防护
    @JSMethod
    public void setDefend(boolean defend, int type, final JSCallback callback) {
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            // Both JS arguments go to the SDK unchanged, and success requires a non-null response.
            apiClient.setDefend(defend, new DefendMode(type), new BleCallback<CommandResponse>() {
                @Override
                public void onSuccess(CommandResponse bleObject) {
                    if (bleObject != null) {
                        resultMap.put("result", "success");
                    } else {
                        resultMap.put("result", "fail");
                    }
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }

    //寻车
    @JSMethod
    public void findCar(final JSCallback callback) {
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            // As with the lock commands, a null response on success is reported as "fail".
            apiClient.findCar(new BleCallback<CommandResult>() {
                @Override
                public void onSuccess(CommandResult response) {
                    resultMap.put("result", response != null ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }

    // 打开电池仓
    @JSMethod
    public void openBatBox(final JSCallback callback) {
        final HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (apiClient != null) {
            // Calls openBatteryBox with true; a null response on success replies "fail".
            apiClient.openBatteryBox(true, new BleCallback<CommandResult>() {
                @Override
                public void onSuccess(CommandResult response) {
                    resultMap.put("result", response != null ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    resultMap.put("result", "fail");
                    if (callback != null) {
                        callback.invoke(resultMap);
                    }
                }
            });
        } else {
            resultMap.put("result", "fail");
            if (callback != null) {
                callback.invoke(resultMap);
            }
        }
    }

    @Override
    public void onBleAdapterStateChanged(int status) {
    }

    @Override
    public void onActivityDestroy() {
        Log.e("bleTool", "onActivityDestroy called");

        mJsScanCallback = null;

        if (apiClient != null) {
            // Releases the client and nulls it, so a later initApiClient call builds a new one.
            apiClient.release(true);
            apiClient = null;
        }

        if (mWXSDKInstance != null) {
            if (mReceiver != null) {
                // Unregistering is wrapped so that an exception there is printed and teardown
                // still goes on to stop the scan thread.
                try {
                    mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (mScanHandler != null) {
            // Pending scan starts are removed first, then quitSafely ends the scan looper.
            mScanHandler.removeCallbacksAndMessages(null);
        }

        if (mScanThread != null) {
            mScanThread.quitSafely();
        }
        super.onActivityDestroy();
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        Context context = mWXSDKInstance.getContext();
        // The client is built here so that SDK events are wired to this module before any JS call.
        this.initApiClient(context);

        Log.e("bleTool", "onCreate Called");

        // 监听蓝牙状态
        if (context instanceof Activity) {
            mReceiver = new BluetoothStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
        }

        // The thread is created once per module, and mScanHandler is assigned later on that
        // thread.
        if (mScanThread == null) {
            mScanThread = new HandlerThread("blescan") {
                @Override
                protected void onLooperPrepared() {
                    mScanHandler = new Handler(mScanThread.getLooper());
                    super.onLooperPrepared();
                }
            };
            mScanThread.start();
        }
    }

    // 打开系统蓝牙回调
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only answers the enable dialog request while an openBluetoothAdapter callback is kept.
        if (REQUEST_CODE == requestCode && this.openAndConnectCallback != null) {
            Log.d("lownet", "resultCode：" + resultCode + "---data：" + (data == null ? "data is null" : data.toString()));
            HashMap<String, Object> resultMap = new HashMap<>(1);
            // CANCELED gives "close" and OK gives "open"; any other result code sends an empty
            // map.
            if (resultCode == Activity.RESULT_CANCELED) {
                resultMap.put("state", "close");
            } else if (resultCode == Activity.RESULT_OK) {
                resultMap.put("state", "open");
            }
            openAndConnectCallback.invokeAndKeepAlive(resultMap);
        }
    }

    public void initApiClient(Context context) {
        // Builds the client at most once. Registering this module as both listeners routes every
        // connection and scan event into the methods below.
        if (apiClient == null) {
            ApiClient.Builder builder = new ApiClient.Builder(context);
            builder.setConnectionListener(this);
            builder.setScanResultListener(this);
            apiClient = builder.build();
        }
    }

    @Override
    public void onConnect(final BluetoothDevice device) {


        // Marks the module connected but does not answer onDeviceReadyCallback; connect calls from
        // JS wait for onDeviceReady.
        this.isConnect = true;
        Log.e("bleTool", "connect Called");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

        // The pending connect gets "success" once. Then openAndConnectCallback gets "ready" and is
        // dropped, so later ready events reach neither callback.
        if (onDeviceReadyCallback != null) {

            this.isConnect = true;
            HashMap<String, Object> resultMap = new HashMap<>(1);
            resultMap.put("result", "success");
            onDeviceReadyCallback.invoke(resultMap);
            onDeviceReadyCallback = null;

        }
        if (openAndConnectCallback != null) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>(1);
            resultMap.put("state", "ready");
            openAndConnectCallback.invokeAndKeepAlive(resultMap);
            this.openAndConnectCallback = null;
        }
        Log.e("bleTool", "ready Called");
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {

        // Fires the disconnect event with no data under the current key, then reports any pending
        // connect as failed.
        this.isConnect = false;
        mWXSDKInstance.fireGlobalEventCallback(mDisconnectKey, null);
        Log.e("bleTool", "disconnect Called");

        if (onDeviceReadyCallback != null) {
            // connect fail
            HashMap<String, Object> resultMap = new HashMap<String, Object>(1);
            resultMap.put("result", "fail");
            onDeviceReadyCallback.invoke(resultMap);
            onDeviceReadyCallback = null;
        }
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {

        Log.e("bleTool", "onError Called status : " + errorCode);

        // Acts only while a connect is pending; otherwise isConnect stays as it is.
        if (onDeviceReadyCallback != null) {
            // connect fail
            this.isConnect = false;
            HashMap<String, Object> resultMap = new HashMap<>(1);
            resultMap.put("result", "fail");
            onDeviceReadyCallback.invoke(resultMap);
            onDeviceReadyCallback = null;
        }
    }

    @Override
    public void onResult(final ScanResult result) {

        Log.e("bleTool", "scan result");

        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        // The device id is the reversed-address string from convertAddrToImei, and it also keys
        // the RSSI filter state.
        String deviceId = this.convertAddrToImei(result.getDevice().getAddress());
        resultMap.put("deviceId", deviceId);

        double rssi = result.getRssi();
        double p = 10;

        // A device seen before resumes from its stored P value and last smoothed RSSI. A new one
        // starts at p = 10 with its raw RSSI as the estimate.
        if (mRssiMap.containsKey(deviceId)) {
            Pair<Double, Double> data = mRssiMap.get(deviceId);
            p = data.first;
            rssi = data.second;
        }


        KalmanFilter kalman = new KalmanFilter(p, 9, 100,
                rssi);
        rssi = kalman.filter(result.getRssi());
        p = kalman.getP();
        // State is stored per device so that interleaved results from several devices don't mix;
        // an entry stays until kalmanRemoveForKey removes it.
        mRssiMap.put(deviceId, new Pair<>(p, rssi));

        resultMap.put("rssi", (int) rssi);

        // The same map goes both to the kept-alive scan callback and to the global RSSI event.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("result", "success");
        map.put("data", resultMap);
        if (mJsScanCallback != null) {
            mJsScanCallback.invokeAndKeepAlive(map);
        }

        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, map);
        }
    }

    /**
     * Splits on ':' and joins the parts in reverse order without changing them, e.g.
     * "AA:BB:CC:DD:EE:FF" gives "FFEEDDCCBBAA". Null or empty input gives "".
     */
    public String convertAddrToImei(String addr) {

        if (TextUtils.isEmpty(addr)) {
            return "";
        } else {

            String[] arr = addr.split(":");
            // Arrays.asList returns a view over arr, so reversing the list also reverses the array
            // in place.
            List<String> list = Arrays.asList(arr);
            Collections.reverse(list);

            StringBuilder builder = new StringBuilder();

            for (String c : list) {
                builder.append(c);
            }
            return builder.toString();
        }
    }


}
