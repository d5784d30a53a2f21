// Stand-in for React Native's JavaOnlyArray: a WritableArray over a plain ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.values.addAll(Arrays.asList(values));
    return array;
  }

  @Override public int size() { return values.size(); }
  @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
  @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushArray(ReadableArray array) { values.add(array); }
  @Override public void pushMap(ReadableMap map) { values.add(map); }

  @Override public boolean equals(Object other) { return other instanceof JavaOnlyArray && values.equals(((JavaOnlyArray) other).values); }
  @Override public int hashCode() { return values.hashCode(); }
  @Override public String toString() { return values.toString(); }
}
