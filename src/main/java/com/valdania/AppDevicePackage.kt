package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AppDevicePackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext,
  ): NativeModule? = if (name == AppDeviceModule.MODULE_NAME) {
    AppDeviceModule(reactContext)
  } else {
    null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      AppDeviceModule.MODULE_NAME to ReactModuleInfo(
        AppDeviceModule.MODULE_NAME,
        AppDeviceModule::class.java.name,
        false,
        false,
        false,
        false,
      ),
    )
  }
}
