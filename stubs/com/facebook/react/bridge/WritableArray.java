// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushDouble(double value);

  void pushArray(ReadableArray array);

  void pushMap(ReadableMap map);
}
