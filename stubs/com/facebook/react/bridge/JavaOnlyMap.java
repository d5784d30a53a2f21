// Stand-in for React Native's JavaOnlyMap: a WritableMap over a plain LinkedHashMap.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  /**
   * Keys keep insertion order here, so keySetIterator yields them in put order; React Native's
   * JavaOnlyMap is backed by a HashMap, which promises no order.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** Builds a map from alternating keys and values. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public ReadableType getType(String name) { return ReadableType.of(values.get(name)); }
  @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
  @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
  @Override public String getString(String name) { return (String) values.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  @Override public boolean equals(Object other) { return other instanceof JavaOnlyMap && values.equals(((JavaOnlyMap) other).values); }
  @Override public int hashCode() { return values.hashCode(); }
  @Override public String toString() { return values.toString(); }
}
