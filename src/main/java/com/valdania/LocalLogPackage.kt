/*
 * Registers LocalLogModule with React Native. The info provider advertises it under MODULE_NAME,
 * and getModule builds a new instance when asked for that name.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LocalLogPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == LocalLogModule.MODULE_NAME) {
      LocalLogModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        LocalLogModule.MODULE_NAME to ReactModuleInfo(
          LocalLogModule.MODULE_NAME,
          LocalLogModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
}
