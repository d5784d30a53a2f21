/*
 * Callbacks dev tooling uses to reach the running app: the current activity, creating and
 * destroying root views, reloading, and the JavaScript executor factory.
 */
package com.facebook.react.devsupport;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

public interface ReactInstanceDevHelper {
    Activity getCurrentActivity();

    View createRootView(String appKey);

    void reload(String reason);

    void destroyRootView(View rootView);

    void g();

    JavaScriptExecutorFactory getJavaScriptExecutorFactory();
}
