// Stand-in for React Native's JavaScriptExecutorFactory, named by the devsupport interfaces.
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {}
