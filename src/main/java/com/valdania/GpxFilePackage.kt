/*
 * Exposes the GpxFile native module to React Native through a module-info map and a factory. The
 * map lists the name "GpxFile" with all four flags false.
 */
package com.valdania

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class GpxFilePackage : BaseReactPackage() {
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
        "GpxFile" to
            ReactModuleInfo(
                "GpxFile",
                GpxFileModule::class.java.name,
                false,
                false,
                false,
                false,
            ),
    )
  }

  /**
   * Returns a new GpxFileModule only for the listed name and null for any other name.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == "GpxFile") {
        GpxFileModule(reactContext)
      } else {
        null
      }
}
