/*
 * Registers the Haptics native module with React Native under "Haptics", with every flag false.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HapticsPackage : BaseReactPackage() {
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
        "Haptics" to
            ReactModuleInfo(
                "Haptics",
                HapticsModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
    )
  }

  /**
   * This name check must match the map key above. Each matching call builds a new HapticsModule,
   * and any other name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == "Haptics") HapticsModule(reactContext) else null
}
