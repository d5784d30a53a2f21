/*
 * Connects the MovementEngine native module to React Native. The provider map holds one entry,
 * keyed and named "MovementEngine", with all four flags false.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class MovementEnginePackage : BaseReactPackage() {
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
      ReactModuleInfoProvider {
        mapOf(
            "MovementEngine" to
                ReactModuleInfo(
                    "MovementEngine",
                    MovementEngineModule::class.java.name,
                    false,
                    false,
                    false,
                    false,
                )
        )
      }

  /**
   * Renaming the module means changing both this check and the map key; otherwise the listed
   * module would never be built.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == "MovementEngine") MovementEngineModule(reactContext) else null
}
