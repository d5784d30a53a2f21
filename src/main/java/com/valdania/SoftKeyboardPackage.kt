/*
 * Exposes SoftKeyboardModule to React Native under the name "SoftKeyboard" and creates it only
 * when that name is requested.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Package that registers [SoftKeyboardModule] with React Native. */
class SoftKeyboardPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? {
        // Any other name yields null, so this package supplies no module for it.
        if (name != "SoftKeyboard") return null

        return SoftKeyboardModule(reactContext)
    }

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // This name must match the check in getModule, or the module is advertised but never
        // created.
        mapOf(
            "SoftKeyboard" to ReactModuleInfo(
                "SoftKeyboard",
                SoftKeyboardModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
        )
    }
}
