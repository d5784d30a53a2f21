// Stand-in for React Native's devsupport interface RedBoxHandler, named by com.facebook.react.devsupport.b0_2.
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {}
