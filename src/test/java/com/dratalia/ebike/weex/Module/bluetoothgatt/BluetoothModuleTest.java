/*
 * Exercises the page's bluetooth module against Robolectric's shadow adapter, device and GATT.
 * connect() grants permissions, launches the page, opens an enabled adapter, binds a real set-up
 * BluetoothLeService and creates a connection to ADDRESS, keeping the shadow GATT that device()
 * and the characteristic test then drive. Module calls go through call(), which idles the main
 * looper so posted answers are collected, while listen() registers callbacks expected to fire
 * repeatedly. The @After close() uses page, so every test must launch one.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import static android.Manifest.permission.*;
import static com.dratalia.ebike.weex.Utils.StartAppTest.deny;
import static com.dratalia.ebike.weex.Utils.StartAppTest.idle;
import static com.dratalia.ebike.weex.Utils.StartAppTest.instance;
import static com.dratalia.ebike.weex.Utils.StartAppTest.launch;
import static com.dratalia.ebike.weex.Utils.StartAppTest.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.content.ComponentName;

import com.alibaba.fastjson.JSON;
import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.dratalia.ebike.weex.Utils.StartAppTest;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
  /**
   * The one remote device every test talks to; answers must echo it as deviceId.
   */
  private static final String ADDRESS = "00:11:22:AA:BB:CC";
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
  private ActivityController<WXMainPageActivity> page;
  /**
   * The shadow GATT opened by createBLEConnection, set only by connect().
   */
  private BluetoothGatt gatt;

  @After
  public void close() {
    page.pause().stop().destroy();
  }

  private Answers call(String method, Object... args) {
    return call(new Answers(), method, args);
  }

  /**
   * Overriding invoke records a marker instead of the payload, so any listener answer delivered
   * through invoke rather than invokeAndKeepAlive breaks the equality checks.
   */
  private Answers listen(String method) { // invoke would end a JS listener: it shows in the answers
    return call(new Answers() {
      @Override public void invoke(Object data) {
        got.add("used up by " + data);
      }
    }, method);
  }

  /**
   * Idles right after the call so answers posted to the main looper are in cb when it returns;
   * answers from other threads still need await.
   */
  private Answers call(Answers cb, String method, Object... args) {
    StartAppTest.call(page.get(), cb, "bluetooth", method, args);
    idle();
    return cb;
  }

  /** Opens an enabled adapter, then connects to ADDRESS through a bound BluetoothLeService. */
  private WXBluetoothModule connect() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN);
    page = launch();
    shadowOf(adapter).setEnabled(true);
    call("openBluetoothAdapter").await(1);
    // Binding to BluetoothLeService is answered with a real Robolectric-built service's binder, so
    // the module's bindService reaches a working service.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
        Robolectric.setupService(BluetoothLeService.class).onBind(null));
    // The connection answer reports success with the device id before any simulated connection
    // change has happened.
    assertEquals(map("success", "result:ok", "deviceId", ADDRESS), call("createBLEConnection", ADDRESS).await(1));
    // The first GATT opened on the shadow device; its callback is the one later events go through.
    gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    return (WXBluetoothModule) instance(page.get()).modules.get("bluetooth");
  }

  private void device(int state) { // the device connects or disconnects
    shadowOf(adapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
    idle();
  }

  @Test
  public void openBluetoothAdapter() throws Exception {
    Map<String, Object> enabled = map("success", "{\"enable\": true}");
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    page = launch();
    // Only location is granted, so the call opens a Dexter request; deny() refuses it and the
    // callback gets the fail map.
    Answers denied = call("openBluetoothAdapter");
    deny(page.get());
    assertEquals(map("fail", "permission denied"), denied.got.get(0));

    shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN);
    shadowOf(adapter).setEnabled(true);
    assertEquals(enabled, call("openBluetoothAdapter").await(1));

    // A disabled adapter makes the module start the enable request with code 1000 and hold the
    // callback until the result arrives; RESULT_OK then answers with the same enabled map.
    shadowOf(adapter).setEnabled(false);
    Answers off = call("openBluetoothAdapter");
    ShadowActivity.IntentForResult enable = shadowOf(page.get()).getNextStartedActivityForResult();
    assertEquals(1000, enable.requestCode);
    assertTrue(off.got.isEmpty());
    shadowOf(page.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
    assertEquals(enabled, off.await(1));
  }

  @Test
  public void createBLEConnection() throws Exception {
    connect();
    // An invalid address fails at connect; once the shadow adapter reports Bluetooth unsupported,
    // even the valid address fails at initialization.
    assertEquals(map("fail", "connect init fail"), call("createBLEConnection", "not an address").await(1));
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals(map("fail", "initialize fail"), call("createBLEConnection", ADDRESS).await(1));
  }

  @Test
  public void connectionStateChange() throws Exception {
    WXBluetoothModule module = connect();
    device(BluetoothProfile.STATE_CONNECTED);
    assertTrue(module.isConnected);
    // Registered after the first connect, so only the later two changes are recorded, and
    // connected arrives as the string "true" or "false".
    Answers state = listen("onBLEConnectionStateChange");
    device(BluetoothProfile.STATE_CONNECTED);
    device(BluetoothProfile.STATE_DISCONNECTED);
    assertFalse(module.isConnected);
    assertEquals(Arrays.asList(map("deviceId", ADDRESS, "connected", "true"),
        map("deviceId", ADDRESS, "connected", "false")), state.got);
  }

  @Test
  public void getBLEDeviceServices() throws Exception {
    connect();
    UUID s = new UUID(1, 2), c = new UUID(3, 4);
    BluetoothGattService service = new BluetoothGattService(s, 0);
    service.addCharacteristic(new BluetoothGattCharacteristic(c, 0x10, 0));
    shadowOf(gatt).addDiscoverableService(service);
    device(BluetoothProfile.STATE_CONNECTED); // connected and discovered: asking starts a discovery
    // The first request is answered from the discovery already done; the second call's callback is
    // tested for a single answer.
    call("getBLEDeviceServices").await(1);
    Answers found = call("getBLEDeviceServices");
    device(BluetoothProfile.STATE_CONNECTED); // discovers again: the callback was used up
    // Exactly one answer despite the discovery after the call: the callback is dropped once
    // invoked.
    assertEquals(1, found.got.size());
    Map<?, ?> result = (Map<?, ?>) found.got.get(0);
    assertEquals(ADDRESS, result.get("serviceId"));
    // Compared as parsed JSON so key order is irrelevant; properties 0x10 comes back as 16, and
    // serviceId holds the device address.
    assertEquals(JSON.parseArray("[{'uuid':'" + s + "','isPrimary':true,'characteristics':[{'uuid':'" + c
        + "','properties':16}]}]"), JSON.parseArray((String) result.get("services")));
  }

  @Test
  public void onBLECharacteristicValueChange() throws Exception {
    connect();
    Answers values = listen("onBLECharacteristicValueChange");
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
    // The value is reported as upper-case hex, two digits per byte, so {0x01, 0xAB} becomes 01AB.
    ch.setValue(new byte[] {0x01, (byte) 0xAB});
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    idle();
    assertEquals(Arrays.asList(map("deviceId", ADDRESS, "value", "01AB")), values.got);
  }
}
