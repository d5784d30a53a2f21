// Stand-in for React Native's ReactHost: the members the app calls.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  /** The context of the running instance, or null before the first activity starts it. */
  val currentReactContext: ReactContext?

  /** Drops the running instance; the next activity start builds it again. */
  fun reload(reason: String)
}
