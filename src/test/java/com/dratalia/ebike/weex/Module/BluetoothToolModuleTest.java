/*
 * Robolectric tests of the bleTool module, driven through the StartAppTest bridge helpers. Each
 * test launches the main page, fetches its Weex instance and the module, and calls methods by
 * name. It then checks the callback answers in Answers and the global events in
 * instance.firedEvents. Bluetooth is faked with shadows: the adapter's enabled flag, scan
 * callbacks fed synthetic ScanResults, and a shadowed GATT. The module's apiClient records
 * commands and serves set device data.
 */
package com.dratalia.ebike.weex.Module;

import static android.bluetooth.BluetoothAdapter.*;
import static com.dratalia.ebike.weex.Utils.StartAppTest.idle;
import static com.dratalia.ebike.weex.Utils.StartAppTest.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import com.dratalia.ebike.weex.Utils.StartAppTest;
import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.taobao.weex.WXSDKInstance;
import com.xiaoantech.sdk.ApiClient;
import com.xiaoantech.sdk.ble.model.GPSData;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BluetoothToolModuleTest {
  /**
   * bike's address AA:BB:CC:DD:EE:FF with its six byte pairs reversed and the colons dropped.
   * Scans of bike must report this id, and connectToIMEI with it must reach bike.
   */
  static final String ID = "FFEEDDCCBBAA";
  /**
   * The answers the module gives for success and for failure.
   */
  static final Map<String, Object> OK = map("result", "success"), FAIL = map("result", "fail");
  ActivityController<WXMainPageActivity> page;
  WXSDKInstance instance;
  WXBluetoothToolModule module;
  BluetoothAdapter adapter;
  BluetoothDevice bike;

  @Before public void launch() throws Exception {
    adapter = getDefaultAdapter();
    // Each test starts with Bluetooth on unless it turns it off.
    shadowOf(adapter).setEnabled(true);
    bike = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
    page = StartAppTest.launch();
    instance = StartAppTest.instance(page.get());
    // Sets the RSSI event key to X, so scan and onReadRemoteRssi expect events under
    // bluetoothRSSI_X.
    instance.callModule("bleTool", "setBluetoothRSSI", "X");
    module = (WXBluetoothToolModule) instance.modules.get("bleTool");
  }

  @After public void destroy() {
    // Takes the page through the end of its lifecycle, so each test starts on a fresh page.
    page.pause().stop().destroy();
  }

  /**
   * With the adapter off, the module asks the system to enable it under request code 20018 and
   * answers each result on the same callback: OK gives open, cancel gives close. With the adapter
   * already on, it answers open at once without asking.
   */
  @Test
  public void openBluetoothAdapter() {
    shadowOf(adapter).setEnabled(false);
    Answers open = call("openBluetoothAdapter");
    ShadowActivity shadow = shadowOf(page.get());
    IntentForResult ask = shadow.getNextStartedActivityForResult();
    assertEquals(ACTION_REQUEST_ENABLE, ask.intent.getAction());
    assertEquals(20018, ask.requestCode);
    shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
    // A second result for the same request still reaches the callback, so the callback is invoked
    // more than once.
    shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    assertEquals(asList(map("state", "open"), map("state", "close")), open.got);
    shadowOf(adapter).setEnabled(true);
    assertEquals(asList(map("state", "open")), call("openBluetoothAdapter").got);
  }

  /**
   * The state is read on demand; after setupdateStateListener with X, each adapter broadcast fires
   * bluetoothStateUpdate_X.
   */
  @Test
  public void getBluetoothState() {
    assertEquals(map("state", "on"), call("getBluetoothState").got.get(0));
    shadowOf(adapter).setEnabled(false);
    assertEquals(map("state", "off"), call("getBluetoothState").got.get(0));
    instance.callModule("bleTool", "setupdateStateListener", "X");
    for (int state : new int[] {STATE_ON, STATE_OFF}) {
      page.get().sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
      // idle lets the main looper deliver the broadcast before the event is checked.
      idle();
      assertEquals(map("state", state == STATE_ON ? "on" : "off"), last("bluetoothStateUpdate_X"));
    }
  }

  /**
   * Each scan result goes both to the scan callback and to the RSSI event, with the RSSI smoothed
   * per device.
   */
  @Test
  public void scan() {
    Answers scan = call("startDiscoverToPeripherals");
    // Copied before stopScan, so the test can still feed the callbacks the scanner has dropped.
    Collection<ScanCallback> radio = new ArrayList<>(callbacks());
    // The first reading passes unchanged, and the second, -80 after -60, is smoothed to -63.
    // Before the third, kalmanRemoveForKey drops the device's filter state, so -80 passes
    // unchanged again.
    int[] raw = {-60, -80, -80}, smoothed = {-60, -63, -80};
    for (int i = 0; i < 3; i++) {
      if (i == 2) instance.callModule("bleTool", "kalmanRemoveForKey", ID);
      see(radio, raw[i]);
      Object heard = map("result", "success", "data", map("deviceId", ID, "rssi", smoothed[i]));
      assertEquals(heard, scan.got.get(i));
      assertEquals(heard, last("bluetoothRSSI_X"));
    }
    instance.callModule("bleTool", "stopScan");
    assertTrue(callbacks().isEmpty());
    // A result heard after stopScan gives no answer, so the count stays at 3.
    see(radio, -50);
    assertEquals(3, scan.got.size());
  }

  /**
   * Connecting answers OK once the GATT links, and the earlier open callback then also gets ready.
   * After disconnectBluetooth, isBLEConnected fails. A disconnect change during a new connect
   * answers FAIL.
   */
  @Test
  public void connectToIMEI() throws Exception {
    Answers open = call("openBluetoothAdapter");
    assertEquals(asList(OK), connect(true).got);
    assertEquals(asList(map("state", "open"), map("state", "ready")), open.got);
    call("openBluetoothAdapter");
    assertEquals(OK, call("isBLEConnected").got.get(0));
    instance.callModule("bleTool", "disconnectBluetooth");
    // last gives "none" for an event never fired, so null here shows that bluetoothDisconnect
    // fired with null data.
    assertNull(last("bluetoothDisconnect"));
    assertEquals(FAIL, call("isBLEConnected").got.get(0));
    Answers failed = connect(false);
    // Only the connection attempt is failed here; no service is added.
    shadowOf(bike).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
    assertEquals(asList(FAIL), failed.got);
  }

  /**
   * All six commands fail before a connection and succeed after it.
   */
  @Test
  public void commands() throws Exception {
    assertEquals(Collections.nCopies(6, FAIL), answers());
    connect(true);
    assertEquals(Collections.nCopies(6, OK), answers());
    // The failed first round recorded nothing, since the list holds only the six entries from the
    // second round; lockOn, for example, is recorded as "switchLock false".
    assertEquals(asList("switchLock false", "setDefend true 1", "setDefend false 2", "findCar",
        "openBatteryBox true", "playSound 3"), module.apiClient.commands);
  }

  /**
   * Checks how connected device data is turned into answers.
   */
  @Test
  public void bikeInfo() throws Exception {
    connect(true);
    ApiClient api = module.apiClient;
    api.deviceInfo = "AB12CD34EF56";
    // The mac is the last six characters: "AB12CD34EF56" gives "34EF56", and the four-character
    // value below fails. Device status 0, 1 and 2 map to BMS, olock and unpaired, and each GPS
    // flag becomes YES or NO.
    assertEquals(map("mac", "34EF56", "result", "success"), call("getDeviceInfo").got.get(0));
    api.deviceInfo = "EF56";
    assertEquals(FAIL, call("getDeviceInfo").got.get(0));
    String[] types = {"BMS", "olock", "unpaired"};
    for (int i = 0; i < 3; i++) {
      api.deviceStatus = i;
      assertEquals(map("type", types[i], "result", "success"), call("getDeviceStatus").got.get(0));
    }
    api.gpsData = new GPSData(true, false, true);
    assertEquals(map("gpsOn", "YES", "gpsFixed", "NO", "gpsFixing", "YES", "result", "success"),
        call("getGpsInfo").got.get(0));
  }

  /**
   * -60 passes unchanged under key X; after the switch to Y, -80 is smoothed to -63.
   */
  @Test
  public void onReadRemoteRssi() {
    module.onReadRemoteRssi(-60);
    assertEquals(map("rssi", -60, "result", "success"), last("bluetoothRSSI_X"));
    instance.callModule("bleTool", "setBluetoothRSSI", "Y");
    module.onReadRemoteRssi(-80);
    // The result shows that the filter state carries across the key change and only the event name
    // follows the new key.
    assertEquals(map("rssi", -63, "result", "success"), last("bluetoothRSSI_Y"));
  }

  /**
   * Calls the six commands in the order of the expected command list and keeps the first answer of
   * each.
   */
  List<Object> answers() {
    List<Object> got = new ArrayList<>();
    for (Answers a : new Answers[] {call("lockOn"), call("lockOff", 1), call("setDefend", false, 2),
        call("findCar"), call("openBatBox"), call("playSound", "3")}) got.add(a.got.get(0));
    return got;
  }

  /**
   * Starts connectToIMEI and waits for the scan, feeds one result for bike so the module opens a
   * GATT, and with link adds a service and completes the connection.
   */
  Answers connect(boolean link) throws Exception {
    Answers answers = call("connectToIMEI", ID);
    // mScanHandler is set asynchronously, so this polls for it for up to about 5 seconds (500 × 10
    // ms) and then runs its looper so the scan starts.
    for (int i = 0; i < 500 && module.mScanHandler == null; i++) Thread.sleep(10);
    shadowOf(module.mScanHandler.getLooper()).idle();
    see(callbacks(), -60);
    if (link) {
      // get(0) is the first GATT the module opened to bike.
      BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(0);
      shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
      gatt.connect();
    }
    return answers;
  }

  /**
   * The callbacks currently registered with the shadow scanner.
   */
  Collection<ScanCallback> callbacks() {
    return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
  }

  void see(Collection<ScanCallback> radio, int rssi) {
    // Iterates a copy, since a callback can stop the scan and change the collection while the loop
    // runs.
    for (ScanCallback cb : new ArrayList<>(radio)) cb.onScanResult(1, new ScanResult(bike, null, rssi, 0));
  }

  /**
   * A fresh Answers for each call, so got holds only that call's answers, in order.
   */
  Answers call(String method, Object... args) {
    return StartAppTest.call(page.get(), new Answers(), "bleTool", method, args);
  }

  /**
   * The value of the last event fired under key, or "none" if it never fired, which tells a null
   * payload apart from no event.
   */
  Object last(String key) {
    Object value = "none";
    for (Map.Entry<String, Object> e : instance.firedEvents) if (e.getKey().equals(key)) value = e.getValue();
    return value;
  }
}
