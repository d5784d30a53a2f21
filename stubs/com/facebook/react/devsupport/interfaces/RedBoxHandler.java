// Stand-in for React Native's devsupport interface RedBoxHandler, named by com.facebook.react.devsupport.DevSupportManagerFactory.
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {}
