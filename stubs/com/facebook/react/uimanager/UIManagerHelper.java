// Stand-in for React Native's UIManagerHelper: a view tag is the id of a view in the current
// activity's window, as React Native's views carry their tag as their id.
package com.facebook.react.uimanager;

import android.app.Activity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  /**
   * reactTag is ignored here, while React Native uses it to choose between Fabric and the legacy
   * UI manager.
   */
  public static UIManager getUIManagerForReactTag(ReactContext context, int reactTag) {
    if (!context.hasActiveReactInstance()) {
      return null;
    }
    return tag -> {
      Activity activity = context.getCurrentActivity();
      return activity == null ? null : activity.getWindow().getDecorView().findViewById(tag);
    };
  }
}
