package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Weex's page instance. No JS engine runs here: rendering a URL shows
 * a plain view naming it, and JS calls come in through callModule, as the JS bridge makes them,
 * each JS value turned into the type of its parameter.
 * The instance hands the page's lifecycle and results to its modules, and keeps the events it
 * fires for the page's JS in firedEvents.
 */
public class WXSDKInstance {
  private static int lastId;

  private final Context context;
  private final String instanceId = String.valueOf(++lastId);
  /** The modules that JS called, by name. */
  public final Map<String, WXModule> modules = new LinkedHashMap<>();
  private RenderContainer container;
  private IWXRenderListener renderListener;
  private OnExceptionListener exceptionListener;
  private boolean created;
  public String bundleUrl;
  public Map<String, Object> options;
  public final List<Map.Entry<String, Object>> firedEvents = new ArrayList<>();

  /** Hears a render that failed. */
  public interface OnExceptionListener {
    void onException(WXSDKInstance instance, String errCode, String msg);
  }

  public WXSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setRenderContainer(RenderContainer container) {
    this.container = container;
  }

  public RenderContainer getContainerView() {
    return container;
  }

  public void registerRenderListener(IWXRenderListener listener) {
    renderListener = listener;
  }

  public void setOnExceptionListener(OnExceptionListener listener) {
    exceptionListener = listener;
  }

  /** Component tracking, for Weex's performance logs: no components render here. */
  public void setTrackComponent(boolean trackComponent) {}

  /** Renders the page at url with the given options: a view naming the URL, as no JS runs here. */
  public void render(String url, Map<String, Object> options) {
    if (TextUtils.isEmpty(url)) {
      if (exceptionListener != null) {
        exceptionListener.onException(this, "-1", "nothing to render");
      }
      return;
    }
    bundleUrl = url;
    this.options = options;
    TextView view = new TextView(context);
    view.setText(url);
    container.removeAllViews();
    container.addView(view);
    if (renderListener != null) {
      renderListener.onViewCreated(this, container);
      renderListener.onRenderSuccess(this, container.getWidth(), container.getHeight());
    }
  }

  /** A global event for the page's JS. */
  public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    firedEvents.add(new AbstractMap.SimpleEntry<String, Object>(eventName, params));
  }

  /** An event on the node ref of the page. */
  public void fireEvent(String ref, String type) {
    firedEvents.add(new AbstractMap.SimpleEntry<String, Object>(type, ref));
  }

  /** Calls a module method as JS does: the module is made once for this instance. */
  public Object callModule(String moduleName, String methodName, Object... args) {
    WXModule module = modules.get(moduleName);
    try {
      if (module == null) {
        module = WXSDKEngine.getModule(moduleName).newInstance();
        module.mWXSDKInstance = this;
        modules.put(moduleName, module);
        if (created) {
          module.onActivityCreate();
        }
      }
      for (Method method : module.getClass().getMethods()) {
        Class<?>[] types = method.getParameterTypes();
        if (method.getName().equals(methodName) && types.length == args.length
            && (method.isAnnotationPresent(JSMethod.class) || method.isAnnotationPresent(WXModuleAnno.class))) {
          Object[] values = new Object[args.length];
          for (int i = 0; i < args.length; i++) {
            values[i] = argument(args[i], types[i], method.getGenericParameterTypes()[i]);
          }
          return method.invoke(module, values);
        }
      }
    } catch (InvocationTargetException e) {
      // A module method's exception reaches the JS-side caller as a RuntimeException around its
      // cause, so a test fails on it; Weex's bridge catches and logs exceptions from module
      // methods instead.
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    throw new IllegalArgumentException("no JS method " + moduleName + "." + methodName);
  }

  /** A JS value as the parameter's type, as the bridge turns it: objects become JSON for a String. */
  private static Object argument(Object value, Class<?> type, Type genericType) {
    if (value == null || type.isInstance(value)) {
      return value;
    }
    String json = JSON.toJSONString(value);
    return type == String.class ? json : JSON.parseObject(json, genericType);
  }

  public void onActivityCreate() {
    created = true;
    for (WXModule module : modules.values()) {
      module.onActivityCreate();
    }
  }

  public void onActivityResume() {
    for (WXModule module : modules.values()) {
      module.onActivityResume();
    }
  }

  public void onActivityPause() {
    for (WXModule module : modules.values()) {
      module.onActivityPause();
    }
  }

  public void onActivityStop() {
    for (WXModule module : modules.values()) {
      module.onActivityStop();
    }
  }

  public void onActivityDestroy() {
    for (WXModule module : modules.values()) {
      module.onActivityDestroy();
    }
    destroy();
  }

  /** True when a module takes the back key. */
  public boolean onActivityBack() {
    boolean handled = false;
    for (WXModule module : modules.values()) {
      handled |= module.onActivityBack();
    }
    return handled;
  }

  public void destroy() {
    modules.clear();
    renderListener = null;
    exceptionListener = null;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (WXModule module : modules.values()) {
      module.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (WXModule module : modules.values()) {
      module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
