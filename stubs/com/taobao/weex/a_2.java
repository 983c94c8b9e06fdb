package com.taobao.weex;

import android.view.View;

/** Stand-in for Weex's render listener: hears that a page instance's view exists and rendered. */
public interface a_2 {
  void onViewCreated(h instance, View view);

  void onRenderSuccess(h instance, int width, int height);

  void onRefreshSuccess(h instance, int width, int height);
}
