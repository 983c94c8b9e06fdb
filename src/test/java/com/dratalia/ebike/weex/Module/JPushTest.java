/*
 * Drives the event module's JPush calls through a launched main page and checks both what the push
 * library stores and what the callback receives. Each test launches the page, calls module methods
 * with an Answers callback and a sequence number, and idles the main looper so posted answers
 * arrive before asserting. The third test bypasses the page and feeds notifications straight to
 * the message receiver, then reads the events the page instance fired.
 */
package com.dratalia.ebike.weex.Module;

import static com.dratalia.ebike.weex.Utils.StartAppTest.close;
import static com.dratalia.ebike.weex.Utils.StartAppTest.idle;
import static com.dratalia.ebike.weex.Utils.StartAppTest.instance;
import static com.dratalia.ebike.weex.Utils.StartAppTest.launch;
import static com.dratalia.ebike.weex.Utils.StartAppTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;
import com.dratalia.ebike.weex.Module.jpush.WXJpushMessageReceiver;
import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.taobao.weex.WXSDKInstance;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JPushTest {
  /**
   * Builds an expected callback payload; the tests match answer(0, n) against the reply to the
   * call made with sequence n.
   */
  static Map<String, Object> answer(int code, int seq) {
    return map("code", code, "seq", seq);
  }

  /**
   * Keeps duplicates as given, so tags("a", "b", "b") passes three entries to the module.
   */
  static ArrayList<String> tags(String... tags) {
    return new ArrayList<>(Arrays.asList(tags));
  }

  @Test
  public void tagCallsChangeTheTagsAndAnswerWithTheSequence() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    WXSDKInstance page = instance(home.get());
    Answers answers = new Answers();
    page.callModule("event", "cleanTags", answers, 1);
    page.callModule("event", "setTags", tags("a", "b", "b"), answers, 2);
    page.callModule("event", "addTags", tags("c"), answers, 3);
    page.callModule("event", "deleteTags", tags("a"), answers, 4);
    // After clean, set a,b,b, add c and delete a, the stored set is {b, c}; the duplicate b
    // collapses in the set comparison.
    idle();
    assertEquals(new HashSet<>(tags("b", "c")), JPushInterface.getTags());
    // One answer per call, in call order, each carrying the sequence it was called with.
    assertEquals(Arrays.asList(answer(0, 1), answer(0, 2), answer(0, 3), answer(0, 4)), answers.got);
    close(home);
  }

  @Test
  public void aliasCallsSetOrClearTheAliasAndAStoppedPageHearsNoAnswer() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    WXSDKInstance page = instance(home.get());
    Answers answers = new Answers();
    page.callModule("event", "setAlias", "rider", answers, 7);
    idle();
    assertEquals(answer(0, 7), answers.got.get(0));
    assertEquals("rider", JPushInterface.getAlias());
    // Once paused and stopped, an Alias event posted on the EventBus with seq 9 must not reach
    // this page's callback, so the count stays at 1.
    home.pause().stop();
    EventBus.getDefault().post(new JPushCallbackEvent("Alias", 0, 9));
    assertEquals(1, answers.got.size());
    // The stopped page can still call the module directly; its reply to seq 10 lands at index 1
    // and the alias becomes null.
    page.callModule("event", "deleteAlias", answers, 10);
    idle();
    assertEquals(answer(0, 10), answers.got.get(1));
    assertNull(JPushInterface.getAlias());
    home.destroy();
  }

  @Test
  public void anOpenedNotificationWithASneakIdReachesThePage() throws Exception {
    ActivityController<WXMainPageActivity> home = launch();
    NotificationMessage message = new NotificationMessage();
    // Only the last extras carry a sneakId; empty JSON and unparseable text must fire nothing, so
    // exactly one event is expected.
    for (String extras : new String[] {"{}", "not json", "{\"sneakId\":\"s-1\"}"}) {
      message.notificationExtras = extras;
      new WXJpushMessageReceiver().onNotifyMessageOpened(RuntimeEnvironment.getApplication(), message);
    }
    // The expected event payload is code 0 and seq 0 plus the sneakId, fired under the name
    // JPushNotification.
    Map<String, Object> click = answer(0, 0);
    click.put("sneakId", "s-1");
    assertEquals(Arrays.asList(new SimpleEntry<String, Object>("JPushNotification", click)), instance(home.get()).firedEvents);
    close(home);
  }
}
