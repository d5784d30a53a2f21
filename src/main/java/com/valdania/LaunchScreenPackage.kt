/*
 * Makes the LaunchScreen native module available to React Native. Its info provider lists one
 * entry under "LaunchScreen" with all flags false.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LaunchScreenPackage : BaseReactPackage() {
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
        "LaunchScreen" to
            ReactModuleInfo(
                "LaunchScreen",
                LaunchScreenModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
    )
  }

  /**
   * Creates a new LaunchScreenModule only when the requested name equals the listed one; any other
   * name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == "LaunchScreen") {
        LaunchScreenModule(reactContext)
      } else {
        null
      }
}
