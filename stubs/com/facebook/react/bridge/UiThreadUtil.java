// Stand-in for React Native's UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private static Handler mainHandler;

  private UiThreadUtil() {}

  public static boolean isOnUiThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  /** Runs at once on the main thread, or posts to it from another thread. */
  public static void runOnUiThread(Runnable runnable) {
    // React Native's UiThreadUtil posts even from the main thread, so there the runnable always
    // runs later.
    if (isOnUiThread()) {
      runnable.run();
      return;
    }
    synchronized (UiThreadUtil.class) {
      if (mainHandler == null) {
        mainHandler = new Handler(Looper.getMainLooper());
      }
    }
    mainHandler.post(runnable);
  }
}
