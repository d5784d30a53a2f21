/*
 * Registers with React Native but contributes nothing: getModule answers null for every name and
 * the info provider returns an empty map, so no module is ever created through it.
 */
package com.valdania.glassblur

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

/** The glass blur package that MainApplication adds. It lists no native module of its own. */
class GlassBlurPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider { emptyMap() }
}
