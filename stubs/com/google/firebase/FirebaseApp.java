// Stand-in for Firebase's FirebaseApp: the real client needs Google Play services and a Gradle
// build's merged manifests. It initializes from the app's google_app_id string resource.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  public static final String DEFAULT_APP_NAME = "[DEFAULT]";

  private static FirebaseApp defaultApp;

  private final String name;

  private FirebaseApp(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }
    return defaultApp;
  }

  /** Gives null when the app has no google_app_id string resource. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (defaultApp != null) {
      return defaultApp;
    }
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).isEmpty()) {
      return null;
    }
    // No FirebaseOptions are read or kept here, unlike Firebase's class, which builds them from
    // the app's resources.
    defaultApp = new FirebaseApp(DEFAULT_APP_NAME);
    return defaultApp;
  }
}
