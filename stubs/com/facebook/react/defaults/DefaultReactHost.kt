// Stand-in for React Native's DefaultReactHost.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactHostImpl
import com.facebook.react.ReactPackage

object DefaultReactHost {
  /**
   * Builds a new host on each call, whereas React Native's returns the host it built first.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHostImpl(context, packageList)
}
