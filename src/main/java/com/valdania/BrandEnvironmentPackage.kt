/*
 * Registers BrandEnvironmentModule with React Native. The info provider advertises that single
 * module under MODULE_NAME, so the runtime can look it up by name. getModule then builds a new
 * module instance only when asked for that exact name.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class BrandEnvironmentPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == BrandEnvironmentModule.MODULE_NAME) {
      BrandEnvironmentModule(reactContext)
    } else {
      // Any other name yields null, meaning this package does not provide it.
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider { buildModuleInfos() }
  }

  private fun buildModuleInfos(): Map<String, ReactModuleInfo> {
    val moduleClass = BrandEnvironmentModule::class.java

    return mapOf(
        BrandEnvironmentModule.MODULE_NAME to
            ReactModuleInfo(
                BrandEnvironmentModule.MODULE_NAME,
                moduleClass.name,
                false,
                false,
                false,
                false,
            ),
    )
  }
}
