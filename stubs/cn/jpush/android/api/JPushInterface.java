package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for JPush's client SDK (tags and alias). It keeps the device's tags and alias here and
 * answers each request as the push service does: a broadcast to the app's JPushMessageReceiver
 * with the caller's sequence and an error code, 0 when done or INVALID_ARGUMENT for an empty alias
 * or tag, which it refuses.
 */
public class JPushInterface {
  public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
  public static final int INVALID_ARGUMENT = 1;
  private static final Set<String> tags = new LinkedHashSet<>();
  private static String alias;

  public static Set<String> getTags() {
    return new LinkedHashSet<>(tags);
  }

  public static String getAlias() {
    return alias;
  }

  public static void setTags(Context context, int sequence, Set<String> newTags) {
    if (validTags(newTags)) {
      tags.clear();
      tags.addAll(newTags);
    }
    answer(context, "tags", sequence, validTags(newTags));
  }

  public static void addTags(Context context, int sequence, Set<String> newTags) {
    if (validTags(newTags)) {
      tags.addAll(newTags);
    }
    answer(context, "tags", sequence, validTags(newTags));
  }

  public static void deleteTags(Context context, int sequence, Set<String> oldTags) {
    if (validTags(oldTags)) {
      tags.removeAll(oldTags);
    }
    answer(context, "tags", sequence, validTags(oldTags));
  }

  public static void cleanTags(Context context, int sequence) {
    tags.clear();
    answer(context, "tags", sequence, true);
  }

  public static void setAlias(Context context, int sequence, String newAlias) {
    boolean valid = !TextUtils.isEmpty(newAlias);
    if (valid) {
      alias = newAlias;
    }
    answer(context, "alias", sequence, valid);
  }

  public static void deleteAlias(Context context, int sequence) {
    alias = null;
    answer(context, "alias", sequence, true);
  }

  private static boolean validTags(Collection<String> newTags) {
    if (newTags == null || newTags.isEmpty()) {
      return false;
    }
    for (String tag : newTags) {
      if (TextUtils.isEmpty(tag)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Answers at once from this process without contacting any push service, so the broadcast is
   * queued before the request returns; JPush's SDK first sends the request to its service and
   * answers when the service replies.
   */
  private static void answer(Context context, String operation, int sequence, boolean valid) {
    context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
        .putExtra("operation", operation)
        .putExtra("sequence", sequence)
        .putExtra("errorCode", valid ? 0 : INVALID_ARGUMENT)
        .putExtra("alias", alias)
        .putStringArrayListExtra("tags", new ArrayList<>(tags)));
  }
}
