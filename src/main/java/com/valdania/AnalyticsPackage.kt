/*
 * Registers one React Native native module under the name "Analytics": getModule builds an
 * AnalyticsModule only for that name and returns null for any other, and the info provider
 * advertises the same name and class.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AnalyticsPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? =
        if (name == "Analytics") {
            AnalyticsModule(reactContext)
        } else {
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The map key and the first ReactModuleInfo argument must match the name tested in
            // getModule, or the advertised module is never built.
            mapOf(
                "Analytics" to
                    ReactModuleInfo(
                        "Analytics",
                        AnalyticsModule::class.java.name,
                        false,
                        false,
                        false,
                        false,
                    ),
            )
        }
}
