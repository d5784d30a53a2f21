// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge;

/**
 * Lacks React Native's getBoolean, getInt and isNull.
 */
public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);
}
