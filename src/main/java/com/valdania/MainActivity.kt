/*
 * Hosts the React Native root component and lays a splash view over the content until
 * fadeOutSplash is called. When a new activity is created, it compares the system locale with the
 * one kept in the process-wide companion field. If that locale changed while a React context
 * already existed, it reloads the React host.
 */
package com.valdania

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.ConfigurationCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.ReactApplication
import com.swmansion.rnscreens.RNScreensFragmentFactory
import java.util.Locale

class MainActivity : ReactActivity() {
  private var splashDismissing = false
  private var splashView: View? = null

  private fun addSplashView() {
    val root = findViewById<ViewGroup>(android.R.id.content)!!
    val view = layoutInflater.inflate(R.layout.splash_overlay, root, false)
    root.addView(view)
    splashView = view
  }

  private fun currentLocale(): String =
    ConfigurationCompat.getLocales(resources.configuration).get(0)?.toString() ?: Locale.getDefault().toString()

  /**
   * Records the locale and returns false when no React context or no earlier locale exists. On a
   * restored activity or an unchanged locale it returns false and leaves lastLocale as it was.
   */
  private fun checkLocaleChanged(isFirstLaunch: Boolean): Boolean {
    val nextLocale = currentLocale()
    val reactReady = (application as ReactApplication).reactHost?.currentReactContext != null
    val previousLocale = lastLocale
    if (!reactReady || previousLocale == null) {
      lastLocale = nextLocale
      return false
    }
    if (!isFirstLaunch || previousLocale == nextLocale) {
      return false
    }
    lastLocale = nextLocale
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Both the splash screen and the fragment factory are installed before super.onCreate, so any
    // fragments restored there are created through RNScreensFragmentFactory.
    installSplashScreen()
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    val localeChanged = checkLocaleChanged(isFirstLaunch = savedInstanceState == null)
    super.onCreate(savedInstanceState)
    addSplashView()
    if (localeChanged) {
      (application as ReactApplication).reactHost?.reload("系统语言已变化")
    }
  }

  override fun getMainComponentName(): String = "ValdaNia"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  fun fadeOutSplash() {
    // Returns early while a fade is running or when no overlay exists, so repeated calls start
    // only one animation.
    if (splashDismissing) {
      return
    }
    val currentSplashView = splashView
    if (currentSplashView == null) {
      return
    }
    splashDismissing = true
    currentSplashView.animate()
      .alpha(0f)
      .setDuration(160)
      .withEndAction {
        removeSplashView(currentSplashView)
      }
      .start()
  }

  private fun removeSplashView(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
    // Clears the field only if it still refers to the view that just faded out.
    if (splashView === view) {
      splashView = null
    }
    splashDismissing = false
  }

  private companion object {
    var lastLocale: String? = null
  }
}
