package com.facebook.react.devsupport;

import E1.h_2;

import M1.c_2;
import M1.d_2;
import M1.f_2;
import M1.i_2;
import M1.j_2;

import android.content.Context;

import java.util.Map;

public interface b0_2 {
    /**
     * This is the sole abstract method, so a lambda can implement the interface. The two boolean
     * parameters are easy to swap without a compile error.
     */
    f_2 a(
        Context applicationContext,
        u0_2 reactInstanceDevHelper,
        String packagerPathForJSBundleName,
        boolean enableOnCreate,
        j_2 redBoxHandler,
        c_2 devBundleDownloadListener,
        int minNumShakes,
        Map customPackagerCommandHandlers,
        h_2 surfaceDelegateFactory,
        d_2 devLoadingViewController,
        i_2 devJSHmrFetcherProvider,
        boolean redirectToDevloperSupportForBundleLoadingErrors
    );
}
