package cn.jpush.android.api;

/** Stand-in for JPush's opened notification: its extras as a JSON string. */
public class NotificationMessage {
  /**
   * The only field here; JPush's class also carries the notification's title, content and message
   * id, among others.
   */
  public String notificationExtras;
}
