/*
 * Exposes one React Native module. The info provider advertises LocalDatabaseModule under its
 * MODULE_NAME, and getModule builds it with DATABASE_NAME when React asks for that name.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LocalDatabasePackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == LocalDatabaseModule.MODULE_NAME) {
            LocalDatabaseModule(reactContext, LocalDatabaseModule.DATABASE_NAME)
        } else {
            // Any other name yields null, so the package never creates modules it does not list.
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            LocalDatabaseModule.MODULE_NAME to ReactModuleInfo(
                LocalDatabaseModule.MODULE_NAME,
                LocalDatabaseModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
        )
    }
}
