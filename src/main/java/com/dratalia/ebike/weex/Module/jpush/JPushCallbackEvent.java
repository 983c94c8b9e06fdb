/*
 * A value handed to the pages; which fields carry meaning depends on the constructor used, and
 * nothing in the class changes them afterwards.
 */
package com.dratalia.ebike.weex.Module.jpush;

/**
 * A JPush answer for the pages: an alias or tag result ("Alias", "Tags") with its code and the
 * caller's sequence, or a notification click ("Click") with its sneakId.
 */
public class JPushCallbackEvent {
  private final String type;
  private int code;
  private int sequence;
  private String sneakId;

  /**
   * For alias and tag results; sneakId stays null.
   */
  public JPushCallbackEvent(String type, int code, int sequence) {
    this.type = type;
    this.code = code;
    this.sequence = sequence;
  }

  /**
   * For clicks; code and sequence stay 0.
   */
  public JPushCallbackEvent(String type, String sneakId) {
    this.type = type;
    this.sneakId = sneakId;
  }

  public String getType() {
    return type;
  }

  public int getCode() {
    return code;
  }

  public int getSequence() {
    return sequence;
  }

  public String getSneakId() {
    return sneakId;
  }
}
