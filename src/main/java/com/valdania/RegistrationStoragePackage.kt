/*
 * Registers RegistrationStorageModule with React Native under the name "RegistrationStorage" and
 * builds a new instance only when that name is requested.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RegistrationStoragePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "RegistrationStorage") {
      RegistrationStorageModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        "RegistrationStorage" to ReactModuleInfo(
          "RegistrationStorage",
          RegistrationStorageModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
}
