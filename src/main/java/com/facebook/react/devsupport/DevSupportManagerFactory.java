/*
 * Factory contract that builds a React Native DevSupportManager from the application context, a
 * dev helper, the bundle name, and the listeners, handlers and UI managers it will use.
 */
package com.facebook.react.devsupport;

import com.facebook.react.common.SurfaceDelegateFactory;

import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.devsupport.interfaces.PausedInDebuggerOverlayManager;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import android.content.Context;

import java.util.Map;

public interface DevSupportManagerFactory {
    /**
     * All settings arrive in one call, so an implementation gets everything at construction;
     * customPackagerCommandHandlers is a raw Map, so its key and value types are not checked at
     * compile time.
     */
    DevSupportManager create(
        Context applicationContext,
        ReactInstanceDevHelper reactInstanceDevHelper,
        String packagerPathForJSBundleName,
        boolean enableOnCreate,
        RedBoxHandler redBoxHandler,
        DevBundleDownloadListener devBundleDownloadListener,
        int minNumShakes,
        Map customPackagerCommandHandlers,
        SurfaceDelegateFactory surfaceDelegateFactory,
        DevLoadingViewManager devLoadingViewController,
        PausedInDebuggerOverlayManager pausedInDebuggerOverlayManager,
        boolean redirectToDevloperSupportForBundleLoadingErrors
    );
}
