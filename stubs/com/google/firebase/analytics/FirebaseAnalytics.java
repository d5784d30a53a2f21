// Stand-in for Firebase Analytics: events are written to the log instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {
  public static final String LOG_TAG = "FirebaseAnalytics";

  private static FirebaseAnalytics instance;

  private FirebaseAnalytics() {}

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    FirebaseApp.getInstance();
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  /**
   * Empty here, so logEvent keeps logging, whereas Firebase Analytics stops collecting when this
   * is false.
   */
  public void setAnalyticsCollectionEnabled(boolean enabled) {}

  public void logEvent(String name, Bundle params) {
    Log.i(LOG_TAG, "logEvent " + name + (params == null ? "" : " " + params));
  }
}
