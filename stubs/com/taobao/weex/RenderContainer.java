package com.taobao.weex;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Weex's render container: the view a page instance renders into. */
public class RenderContainer extends FrameLayout {
  public RenderContainer(Context context) {
    super(context);
  }
}
