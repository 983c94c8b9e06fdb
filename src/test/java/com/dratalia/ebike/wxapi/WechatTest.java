/*
 * Checks under Robolectric that WeChat's answers reach the JS callbacks of the app's Weex modules.
 * Each test starts the main page and calls a module method through the page's WXSDKInstance as JS
 * would, with Answers objects as callbacks. It then plays WeChat's part with wechatAnswers and
 * compares what the callback recorded, in order, with maps built by result.
 */
package com.dratalia.ebike.wxapi;

import static com.dratalia.ebike.weex.Utils.StartAppTest.close;
import static com.dratalia.ebike.weex.Utils.StartAppTest.idle;
import static com.dratalia.ebike.weex.Utils.StartAppTest.instance;
import static com.dratalia.ebike.weex.Utils.StartAppTest.launch;
import static com.dratalia.ebike.weex.Utils.StartAppTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
  /**
   * The payload a callback should get: result(false, -2) is a failure carrying WeChat's
   * ERR_USER_CANCEL code.
   */
  static Map<String, Object> result(boolean suc, int errCode) {
    return map("suc", suc, "errCode", errCode);
  }

  /** WeChat hands its answer to the entry activity, which closes. */
  static void wechatAnswers(Class<? extends WXEntryActivity> entry, BaseResp resp) {
    // setup() takes a fresh entry activity through create, start and resume, so every answer gets
    // an activity of its own.
    ActivityController<? extends WXEntryActivity> controller = Robolectric.buildActivity(entry).setup();
    controller.get().onResp(resp);
    assertTrue(controller.get().isFinishing());
    controller.pause().stop().destroy();
    idle();
  }

  @Test
  public void paymentAnswerReachesThePayCallback() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    Answers paid = new Answers();
    // Only paid is checked afterwards; the second Answers is never read.
    instance(home.get()).callModule("wechatPay", "createPayment", "{\"partnerid\":\"p\",\"prepayid\":\"w\",\"paySign\":\"s\"}", paid, new Answers());
    PayResp resp = new PayResp();
    wechatAnswers(WXPayEntryActivity.class, resp);
    // The same PayResp is sent twice: first with errCode at its default 0, which gives
    // result(true, 0), then with ERR_USER_CANCEL (-2), which gives result(false, -2), and both
    // land in paid in that order.
    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    wechatAnswers(WXPayEntryActivity.class, resp);
    assertEquals(Arrays.asList(result(true, 0), result(false, -2)), paid.got);
    close(home);
  }

  @Test
  public void miniProgramAnswerReachesItsCallback() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    Answers opened = new Answers();
    // An empty id with path "/" is answered during the call itself, before any WeChat answer, so
    // its answer is opened.got's first entry and the ride's answer is the second.
    instance(home.get()).callModule("event", "openWXMinaApp", "", "/", 0, opened);
    assertEquals(Collections.singletonMap("suc", false), opened.got.get(0));
    instance(home.get()).callModule("event", "openWXMinaApp", "gh_bike", "/ride", 7, opened);
    WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    wechatAnswers(WXEntryActivity.class, resp);
    assertEquals(result(true, 0), opened.got.get(1));
    close(home);
  }
}
