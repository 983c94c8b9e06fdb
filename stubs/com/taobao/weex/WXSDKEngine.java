package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Weex engine: initialised with the Application, it keeps the module classes that
 * JS may call by name.
 */
public class WXSDKEngine {
  private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

  public static void initialize(Application application) {
    WXEnvironment.sApplication = application;
  }

  /**
   * Weex's registerModule returns a boolean and declares WXException; this one returns nothing and
   * throws nothing.
   */
  public static void registerModule(String name, Class<? extends WXModule> moduleClass) {
    modules.put(name, moduleClass);
  }

  static Class<? extends WXModule> getModule(String name) {
    return modules.get(name);
  }
}
