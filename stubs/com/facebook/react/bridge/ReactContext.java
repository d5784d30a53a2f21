// Stand-in for React Native's ReactContext: knows the current activity, holds the native modules,
// hands activity results to listeners, and logs events that would go to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  public static final String JS_EVENT_LOG_TAG = "ReactNativeJS";

  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final CopyOnWriteArrayList<ActivityEventListener> activityEventListeners =
      new CopyOnWriteArrayList<>();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private boolean active = true;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public void registerNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
    module.initialize();
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /**
   * This only records the activity; React Native's ReactContext also notifies its lifecycle event
   * listeners.
   */
  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  /**
   * Lifecycle listeners are not told of the destroy either, unlike React Native's ReactContext.
   */
  public void onHostDestroy(Activity activity) {
    if (currentActivity.get() == activity) {
      currentActivity = new WeakReference<>(null);
    }
  }

  /** Invalidates every module; the context is not used again. */
  public void destroy() {
    active = false;
    for (NativeModule module : nativeModules.values()) {
      module.invalidate();
    }
  }

  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }

  /** There is no JS here: each call of a JS module's method is written to the log. */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(
        jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          Log.i(JS_EVENT_LOG_TAG, method.getName() + " " + Arrays.toString(args));
          return null;
        });
  }
}
