/*
 * Application entry point that installs the joystick window host and engine bridge and then loads
 * React Native. It builds the React host from the autolinked package list plus the app's own
 * packages.
 */
package com.valdania

import android.app.Application
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultReactHost
import com.valdania.glassblur.GlassBlurPackage

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first access, so none of the packages below are created until something asks for the
   * host.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  override fun onCreate() {
    super.onCreate()
    // Both joystick installs run before loadReactNative and receive this Application.
    JoystickWindowHost.instance.install(this)
    JoystickEngineBridge.install(this)
    loadReactNative(this)
  }

  private fun createReactHost(application: MainApplication): ReactHost =
    DefaultReactHost.getDefaultReactHost(
      application.applicationContext,
      PackageList(application).getPackages().apply {
        add(AnalyticsPackage())
        add(LaunchScreenPackage())
        add(BrandEnvironmentPackage())
        add(AppDevicePackage())
        add(AppUpdatePackage())
        add(GameApkPackage())
        add(DeviceLocationPackage())
        add(RegistrationStoragePackage())
        add(LocalDatabasePackage())
        add(LocalLogPackage())
        add(MovementEnginePackage())
        add(SoftKeyboardPackage())
        add(HapticsPackage())
        add(JoystickPackage())
        add(GlassBlurPackage())
        add(GpxFilePackage())
      },
    )
}
