/*
 * Registers the AppUpdate native module with React Native. The info provider lists it under
 * "AppUpdate" with all four flags false, and getModule builds it on request.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AppUpdatePackage : BaseReactPackage() {
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
        "AppUpdate" to
            ReactModuleInfo(
                "AppUpdate",
                AppUpdateModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
    )
  }

  /**
   * Builds a new AppUpdateModule only for the exact name listed above and returns null for any
   * other name, so the two strings must change together.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == "AppUpdate") {
        AppUpdateModule(reactContext)
      } else {
        null
      }
}
