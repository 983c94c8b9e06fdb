package cn.jpush.android.api;

import android.content.Intent;

import java.util.List;

/** Stand-in for JPush's answer to a tag or alias request. */
public class JPushMessage {
  private final int errorCode;
  private final int sequence;
  private final String alias;
  private final List<String> tags;

  public JPushMessage(Intent intent) {
    errorCode = intent.getIntExtra("errorCode", 0);
    sequence = intent.getIntExtra("sequence", 0);
    alias = intent.getStringExtra("alias");
    tags = intent.getStringArrayListExtra("tags");
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getSequence() {
    return sequence;
  }

  /**
   * JPush's class also has getAlias and getTags; here alias and tags are read only by toString.
   */
  @Override
  public String toString() {
    return "JPushMessage{errorCode=" + errorCode + ", sequence=" + sequence + ", alias=" + alias + ", tags=" + tags + "}";
  }
}
