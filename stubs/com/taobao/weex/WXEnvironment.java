package com.taobao.weex;

import android.app.Application;

/** Stand-in for Weex's environment: the Application that the engine was initialised with. */
public class WXEnvironment {
  static Application sApplication;

  public static Application getApplication() {
    return sApplication;
  }
}
