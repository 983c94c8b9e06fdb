package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/** Stand-in for Weex's WXModule: a module of one page instance, with the page's activity hooks. */
public abstract class WXModule {
  public WXSDKInstance mWXSDKInstance;

  public void onActivityCreate() {}

  /**
   * Never called by these stubs, as the WXSDKInstance here has no onActivityStart; in Weex the
   * instance passes the activity's start on to its modules.
   */
  public void onActivityStart() {}

  public void onActivityResume() {}

  public void onActivityPause() {}

  public void onActivityStop() {}

  public void onActivityDestroy() {}

  public boolean onActivityBack() {
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
