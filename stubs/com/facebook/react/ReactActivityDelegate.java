// Stand-in for React Native's ReactActivityDelegate: sets a plain root view and drives the host.
package com.facebook.react;

import android.content.Intent;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final ReactActivity activity;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  private ReactHostImpl host() {
    return (ReactHostImpl) ((ReactApplication) activity.getApplication()).getReactHost();
  }

  void onCreate() {
    // The content is a plain FrameLayout, where React Native's delegate loads the main component
    // into a React root view.
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setId(ReactHostImpl.ROOT_VIEW_ID);
    activity.setContentView(rootView);
    host().onHostResume(activity);
  }

  void onResume() {
    host().onHostResume(activity);
  }

  void onDestroy() {
    host().onHostDestroy(activity);
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    ReactContext context = host().getCurrentReactContext();
    if (context != null) {
      context.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
