/*
 * Exposes JoystickModule to React Native: getModule builds it on request by name, and the info
 * provider describes it under the same name.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/// Registers the joystick native module.
class JoystickPackage : BaseReactPackage() {
  companion object {
    private fun moduleInfos(): Map<String, ReactModuleInfo> {
      // Keyed by the same MODULE_NAME that getModule matches, so the declared info and the
      // instance lookup agree.
      return mapOf(
        JoystickModule.MODULE_NAME to ReactModuleInfo(
          JoystickModule.MODULE_NAME,
          JoystickModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
  }

  /**
   * Each matching call creates a new module instance; any other name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == JoystickModule.MODULE_NAME) JoystickModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    moduleInfos()
  }
}
