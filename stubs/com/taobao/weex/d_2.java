package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Weex engine: initialised with the Application, it keeps the module classes that
 * JS may call by name.
 */
public class d_2 {
  private static Application application;
  private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

  public static void init(Application app) {
    application = app;
  }

  public static Application e() {
    return application;
  }

  public static void registerModule(String name, Class<? extends WXModule> moduleClass) {
    modules.put(name, moduleClass);
  }

  static Class<? extends WXModule> getModule(String name) {
    return modules.get(name);
  }
}
