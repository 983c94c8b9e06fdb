package com.taobao.weex;

import android.view.View;

/** Stand-in for Weex's render listener: hears that a page instance's view exists and rendered. */
public interface IWXRenderListener {
  /**
   * Weex's listener also declares onException for a failed render; here that goes to
   * WXSDKInstance.OnExceptionListener instead.
   */
  void onViewCreated(WXSDKInstance instance, View view);

  void onRenderSuccess(WXSDKInstance instance, int width, int height);

  void onRefreshSuccess(WXSDKInstance instance, int width, int height);
}
