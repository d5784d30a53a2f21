/*
 * Exposes a native module named DeviceLocation to React Native: getModule builds a
 * DeviceLocationModule for that exact name and returns null for any other name, while the info
 * provider advertises the same name and class.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class DeviceLocationPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext,
  ): NativeModule? = if (name == "DeviceLocation") {
    DeviceLocationModule(reactContext)
  } else {
    null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    @Suppress("DEPRECATION")
    return ReactModuleInfoProvider {
      // This name must match the one getModule checks, or the module is never built.
      mapOf(
        "DeviceLocation" to ReactModuleInfo(
          "DeviceLocation",
          DeviceLocationModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
  }
}
