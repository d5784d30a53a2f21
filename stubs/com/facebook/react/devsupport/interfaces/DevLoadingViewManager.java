// Stand-in for React Native's devsupport interface DevLoadingViewManager, named by com.facebook.react.devsupport.b0_2.
package com.facebook.react.devsupport.interfaces;

public interface DevLoadingViewManager {}
