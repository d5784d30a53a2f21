// Stand-in for React Native's Promise.
package com.facebook.react.bridge;

/**
 * Lacks React Native's other reject overloads, such as reject(Throwable).
 */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);

  void reject(String code, String message, WritableMap userInfo);

  void reject(String code, String message, Throwable throwable, WritableMap userInfo);
}
