// Stand-in for React Native's ReactApplication: the app's Application hands out its React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
