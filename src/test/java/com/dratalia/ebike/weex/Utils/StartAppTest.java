/*
 * Shared harness for the Robolectric tests plus a smoke test of app start. launch() resets
 * Dexter's static instance, builds the manifest's launcher activity from its launch intent and
 * idles the main looper so it renders; instance() exposes that page's Weex instance, and call()
 * with Answers drives module methods as JS would. deny(), idle() and close() refuse a pending
 * permission request, drain the main looper and tear pages down. start() collects all text on
 * screen and checks it equals the rendered bundle URL.
 */
package com.dratalia.ebike.weex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.WXSDKInstance;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android would: the manifest's launcher activity, left to render. Prints the
 * page's class, the URL it rendered and what the screen shows. The other tests start from here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
  /** A JS callback that keeps what it is given, from any thread. */
  public static class Answers implements JSCallback {
    /**
     * Copy-on-write so a test can read or iterate it while answers are added.
     */
    public final List<Object> got = new CopyOnWriteArrayList<>();

    /** Waits up to 5 s, idling the main looper, until n answers came. */
    public Object await(int n) throws InterruptedException {
      // 500 tries of 10 ms; then returns the nth answer, so await(1) with nothing received fails
      // at get(0) with an index error.
      for (int i = 0; i < 500 && got.size() < n; i++) {
        Thread.sleep(10);
        idle();
      }
      return got.get(n - 1);
    }

    @Override
    public void invoke(Object data) {
      got.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      got.add(data);
    }
  }

  /** Starts the app as a new process would, with none of Dexter's requests left open. */
  @SuppressWarnings("unchecked")
  public static ActivityController<WXMainPageActivity> launch() throws Exception {
    // Clearing Dexter's static instance by reflection keeps a request left open by an earlier test
    // from carrying over.
    Field dexter = Dexter.class.getDeclaredField("instance");
    dexter.setAccessible(true);
    dexter.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class comes from the manifest's launch intent, not a fixed class; the unchecked cast
    // assumes it is a WXMainPageActivity.
    Class<WXMainPageActivity> page = (Class<WXMainPageActivity>) Class.forName(intent.getComponent().getClassName());
    ActivityController<WXMainPageActivity> controller = Robolectric.buildActivity(page, intent).setup();
    idle();
    return controller;
  }

  /** Calls a module method as JS does, with the callback as its last argument. */
  public static Answers call(Activity page, Answers callback, String module, String method, Object... args) {
    // Copies the arguments one longer and puts the callback last, so (ADDRESS) becomes (ADDRESS,
    // callback).
    Object[] all = Arrays.copyOf(args, args.length + 1);
    all[args.length] = callback;
    instance(page).callModule(module, method, all);
    return callback;
  }

  /**
   * Alternating key and value; an odd count throws at pairs[i + 1], and a repeated key keeps the
   * later value.
   */
  public static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /** Denies what Dexter's open request on the page asks for, as the user would. */
  public static void deny(Activity page) {
    // Builds the DexterActivity from the page's next started intent, answers every permission it
    // asked for with PERMISSION_DENIED, then destroys it and idles so the denial reaches the page.
    ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(page).getNextStartedActivity()).setup();
    ShadowActivity.PermissionsRequest asked = shadowOf((Activity) dexter.get()).getLastRequestedPermission();
    int[] denied = new int[asked.requestedPermissions.length];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    dexter.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    dexter.destroy();
    idle();
  }

  /**
   * Pages close in the order given, so callers list the topmost first.
   */
  public static void close(ActivityController<?>... pages) {
    for (ActivityController<?> page : pages) {
      page.pause().stop().destroy();
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static WXSDKInstance instance(Activity page) {
    return ((WXMainPageActivity) page).weexInstance;
  }

  /**
   * Concatenates the text of every TextView depth-first; other leaf views add nothing.
   */
  static String screen(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText().toString();
    }
    StringBuilder text = new StringBuilder();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      text.append(screen(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }

  @Test
  public void start() throws Exception {
    WXMainPageActivity page = launch().get();
    String screen = screen(page.getWindow().getDecorView());
    System.out.println("page: " + page.getClass().getName());
    System.out.println("rendered: " + page.weexInstance.bundleUrl);
    System.out.println("screen: " + screen);
    assertEquals(page.resolvedUrl, page.weexInstance.bundleUrl);
    // The resolved URL must carry this suffix, and the screen's only text must be that URL.
    assertTrue(page.resolvedUrl.endsWith("$$1.0.0"));
    assertEquals(page.resolvedUrl, screen);
  }
}
