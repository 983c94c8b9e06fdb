/*
 * Tests how the Weex page activities host a page and move between pages: lifecycle and permission
 * hand-off to modules, re-rendering on a reload broadcast or a render error, the location check,
 * back handling, routes opened by openURL, data passed to the page below, a double-tap exit and
 * barcode scanning. Each test starts with location granted, launches the main page through
 * StartAppTest and opens further pages with open(), which calls openURL, waits for the started
 * intent and builds a WXMainPageActivity from it. openURL may start its page only on a later
 * looper turn, so awaitStarted polls while idling.
 */
package com.dratalia.ebike.weex.Utils;

import static com.dratalia.ebike.weex.Utils.StartAppTest.close;
import static com.dratalia.ebike.weex.Utils.StartAppTest.deny;
import static com.dratalia.ebike.weex.Utils.StartAppTest.idle;
import static com.dratalia.ebike.weex.Utils.StartAppTest.instance;
import static com.dratalia.ebike.weex.Utils.StartAppTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dratalia.ebike.R;
import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.*;

import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
  /** A module of the page: counts its resumes, keeps its last permission answer. */
  public static class Probe extends WXModule {
    int resumed;
    /**
     * Holds the request code of the last result handed on, not a count.
     */
    int permissionRequest;

    @JSMethod
    public void touch() {}

    @Override
    public void onActivityResume() {
      resumed++;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      permissionRequest = requestCode;
    }
  }

  @Before
  public void grantLocation() {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  static void grant(String permission) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
  }

  /**
   * Tries up to 100 times, sleeping 10 ms and idling between tries, about one second in all;
   * returns null if nothing was started for result.
   */
  static ShadowActivity.IntentForResult awaitStarted(Activity page) throws InterruptedException {
    ShadowActivity.IntentForResult started = null;
    for (int i = 0; i < 100 && (started = shadowOf(page).getNextStartedActivityForResult()) == null; i++) {
      Thread.sleep(10);
      idle();
    }
    return started;
  }

  static ActivityController<WXMainPageActivity> open(Activity from, String router, String data) throws InterruptedException {
    instance(from).callModule("event", "openURL", router, data, true, false);
    // Built from the exact started intent so its router and data extras reach the new page, then
    // idled so it renders.
    ActivityController<WXMainPageActivity> page = Robolectric.buildActivity(WXMainPageActivity.class, awaitStarted(from).intent).setup();
    idle();
    return page;
  }

  @Test
  public void hostPageRefreshesAfterResumeHandsOnAnswersAndRendersAgainOnReloadOrException() throws Exception {
    // Registered before launch so the page's instance can create it.
    WXSDKEngine.registerModule("probe", Probe.class);
    ActivityController<WXMainPageActivity> controller = launch();
    WXMainPageActivity page = controller.get();
    page.weexInstance.callModule("probe", "touch");
    Probe probe = (Probe) page.weexInstance.modules.get("probe");
    // Resume reaches modules after a delay: nothing by 900 ms, one call by 1000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals(0, probe.resumed);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, probe.resumed);
    // A quick pause, resume, pause adds no resume even after two seconds, so the delayed hand-off
    // does not reach a page paused again.
    controller.pause().resume().pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(1, probe.resumed);
    // Permission results reach modules with the activity's request code unchanged.
    page.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {0});
    assertEquals(7, probe.permissionRequest);

    WXSDKInstance first = page.weexInstance;
    // The reload broadcast replaces the instance and renders the page's resolved URL again.
    page.sendBroadcast(new Intent("xc_action_instance_reload"));
    idle();
    assertNotSame(first, page.weexInstance);
    assertEquals(page.resolvedUrl, page.weexInstance.bundleUrl);
    WXSDKInstance second = page.weexInstance;
    // A render exception also replaces the instance.
    page.onException(second, "-1", "failed");
    idle();
    assertNotSame(second, page.weexInstance);
    page.resolvedUrl = ""; // each render fails from here: one reload, then the page stays
    page.onException(page.weexInstance, "-1", "failed");
    // Nine single tasks run whatever the failing renders posted; the looper must then be idle, so
    // repeated failures do not keep rescheduling renders.
    for (int i = 0; i < 9; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    controller.stop().destroy();
  }

  @Test
  public void locationIsCheckedAfterEachRenderUntilGranted() throws Exception {
    // Location starts denied so the page's Dexter request can be refused with deny().
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<WXMainPageActivity> controller = launch();
    WXMainPageActivity page = controller.get();
    deny(page);
    // A refused check leaves the flag set; the render after the reload checks again and, now
    // granted, clears it.
    assertTrue(page.needsPermissionCheck);
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    page.sendBroadcast(new Intent("xc_action_instance_reload"));
    idle();
    assertFalse(page.needsPermissionCheck);
    close(controller);
  }

  @Test
  public void mapPageHandsBackToJsAndDisabledBackStaysOnPage() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    ActivityController<WXMainPageActivity> map = open(home.get(), "map", null);
    // Back on the map page is passed to JS as androidback with _root and leaves the activity open.
    map.get().onBackPressed();
    assertFalse(map.get().isFinishing());
    assertTrue(map.get().weexInstance.firedEvents.contains(new SimpleEntry<String, Object>("androidback", "_root")));

    // A WXPageActivity with disable_back_pressed ignores back unless it is the task root, where
    // back finishes it.
    Intent intent = new Intent(home.get(), WXPageActivity.class).putExtra("url", "page").putExtra("disable_back_pressed", true);
    ActivityController<WXPageActivity> locked = Robolectric.buildActivity(WXPageActivity.class, intent).setup();
    shadowOf(locked.get()).setIsTaskRoot(false);
    locked.get().onBackPressed();
    assertFalse(locked.get().isFinishing());
    shadowOf(locked.get()).setIsTaskRoot(true);
    locked.get().onBackPressed();
    assertTrue(locked.get().isFinishing());
    close(locked, map, home);
  }

  @Test
  public void openUrlOpensTheRoutePageWithItsDataOnceItsUrlIsKnown() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    // An unknown route starts nothing within awaitStarted's wait.
    instance(home.get()).callModule("event", "openURL", "nowhere", null, true, false);
    assertNull(awaitStarted(home.get()));
    // With the route table emptied, the map page is not started during the call, only on a later
    // poll.
    WXRouteRegistry.getInstance().routes = new Properties();
    instance(home.get()).callModule("event", "openURL", "map", "{\"k\":1}", false, true);
    assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
    ShadowActivity.IntentForResult started = awaitStarted(home.get());
    // This call's flags lead to request code 201, a WXPageActivity with disable_back_pressed set,
    // and the calling page finishing.
    assertEquals(201, started.requestCode);
    assertEquals(WXPageActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals("map", started.intent.getStringExtra("router"));
    assertTrue(started.intent.getBooleanExtra("disable_back_pressed", false));
    assertTrue(home.get().isFinishing());
    ActivityController<WXMainPageActivity> map = Robolectric.buildActivity(WXMainPageActivity.class, started.intent).setup();
    idle();
    // The new page renders the registry's URL for map and gets the JSON text as its data option.
    assertEquals(WXRouteRegistry.getInstance().getUrl("map"), map.get().weexInstance.bundleUrl);
    assertEquals("{\"k\":1}", map.get().weexInstance.options.get("data"));
    close(map, home);
  }

  @Test
  public void backHandsItsDataToThePageBelow() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    ActivityController<WXMainPageActivity> map = open(home.get(), "map", null);
    // back finishes the page with its data as result; the test hands that result to the page below
    // as Android would, which fires PageData with the parsed JSON.
    map.get().weexInstance.callModule("event", "back", "{\"a\":{\"b\":[1]}}");
    assertTrue(map.get().isFinishing());
    shadowOf(home.get()).receiveResult(map.getIntent(), shadowOf(map.get()).getResultCode(), shadowOf(map.get()).getResultIntent());
    assertEquals(new SimpleEntry<String, Object>("PageData", Collections.singletonMap("a", Collections.singletonMap("b", Collections.singletonList(1)))),
        instance(home.get()).firedEvents.get(0));
    // Result data that is not JSON fires no event, so the count stays at 1.
    shadowOf(home.get()).receiveResult(map.getIntent(), Activity.RESULT_OK, new Intent().putExtra("passData", "not json"));
    assertEquals(1, instance(home.get()).firedEvents.size());
    close(map, home);
  }

  @Test
  public void backToPageClosesThePagesAboveTheTarget() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    ActivityController<WXMainPageActivity> map = open(home.get(), "map", null);
    ActivityController<WXMainPageActivity> login = open(map.get(), "phoneLogin", null);
    // backToPage finishes the pages above the named route and delivers its data to that page as
    // PageData, leaving the target open.
    login.get().weexInstance.callModule("event", "backToPage", "map", "{\"x\":2}");
    assertTrue(login.get().isFinishing());
    assertFalse(map.get().isFinishing());
    assertEquals(new SimpleEntry<String, Object>("PageData", Collections.singletonMap("x", 2)), map.get().weexInstance.firedEvents.get(0));
    close(login, map, home);
  }

  @Test
  public void interceptBackExitsOnASecondTapWithinASecond() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    ActivityController<WXMainPageActivity> map = open(home.get(), "map", null);
    // Moves the clock well past the one-second window before the first tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    map.get().weexInstance.callModule("event", "interceptBack");
    assertEquals(home.get().getString(R.string.tap_to_exit), ShadowToast.getTextOfLatestToast());
    // 1.5 s later is outside the window, so the second tap only shows the toast again; the third,
    // at once, finishes the map and the page below it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    map.get().weexInstance.callModule("event", "interceptBack");
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(map.get().isFinishing());
    map.get().weexInstance.callModule("event", "interceptBack");
    assertTrue(map.get().isFinishing() && home.get().isFinishing());
    close(map, home);
  }

  @Test
  public void scanCodeHandsTheScannedTextToTheCallbackOnceTheCameraIsGranted() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    Answers scanned = new Answers();
    instance(home.get()).callModule("event", "scanCode", scanned);
    // With camera denied, deny() refuses Dexter's request and none of the started activities may
    // be the scanner.
    deny(home.get());
    for (Intent started; (started = shadowOf(home.get()).getNextStartedActivity()) != null; ) {
      assertNotEquals(CaptureActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
    }
    grant(Manifest.permission.CAMERA);
    instance(home.get()).callModule("event", "scanCode", scanned);
    // With camera granted the scanner starts for result with code 200, and its RESULT_OK text is
    // passed to the callback.
    ShadowActivity.IntentForResult scanner = shadowOf(home.get()).getNextStartedActivityForResult();
    assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
    assertEquals(200, scanner.requestCode);
    shadowOf(home.get()).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "BIKE-42"));
    assertEquals(Collections.singletonList("BIKE-42"), scanned.got);
    close(home);
  }
}
