package com.facebook.react.devsupport;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

/**
 * Declares six abstract methods with no default bodies, so implementers must supply all of them.
 */
public interface u0_2 {
    Activity a();

    View b(String name);

    void c(String msg);

    void d(View view);

    void g();

    JavaScriptExecutorFactory f();
}
