package com.taobao.weex;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Weex's render container: the view a page instance renders into. */
public class c_2 extends FrameLayout {
  public c_2(Context context) {
    super(context);
  }
}
