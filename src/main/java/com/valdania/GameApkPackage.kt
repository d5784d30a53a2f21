package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class GameApkPackage : BaseReactPackage() {
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            GameApkModule.MODULE_NAME to
                ReactModuleInfo(
                    GameApkModule.MODULE_NAME,
                    GameApkModule::class.java.name,
                    false,
                    false,
                    false,
                    false,
                ),
        )
    }

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == GameApkModule.MODULE_NAME) {
            GameApkModule(reactContext)
        } else {
            null
        }
}
