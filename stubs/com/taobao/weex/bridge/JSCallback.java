package com.taobao.weex.bridge;

/** Stand-in for Weex's JSCallback: a JS function handed to a module method. */
public interface JSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
