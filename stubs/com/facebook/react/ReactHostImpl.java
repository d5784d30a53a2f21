// Stand-in for React Native's host: builds the modules of the app's packages on a context that
// knows the current activity. There is no JS engine; events meant for JS are logged.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactHostImpl implements ReactHost {
  /** The id of the plain root view that stands where React Native renders the JS app. */
  public static final int ROOT_VIEW_ID = 0x00ac7001;

  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;

  public ReactHostImpl(Context context, List<ReactPackage> packages) {
    this.context = context.getApplicationContext();
    this.packages = packages;
  }

  @Override
  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  /**
   * Rebuilds at once, and only if an activity was current; React Native's host reloads
   * asynchronously and returns a task.
   */
  @Override
  public void reload(String reason) {
    ReactApplicationContext previous = reactContext;
    reactContext = null;
    if (previous != null) {
      previous.destroy();
      Activity activity = previous.getCurrentActivity();
      if (activity != null) {
        onHostResume(activity);
      }
    }
  }

  void onHostResume(Activity activity) {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(context);
      for (ReactPackage reactPackage : packages) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          reactContext.registerNativeModule(module);
        }
      }
    }
    reactContext.onHostResume(activity);
  }

  void onHostDestroy(Activity activity) {
    if (reactContext != null) {
      reactContext.onHostDestroy(activity);
    }
  }
}
