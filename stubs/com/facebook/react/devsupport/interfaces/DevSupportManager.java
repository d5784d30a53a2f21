// Stand-in for React Native's devsupport interface DevSupportManager, named by com.facebook.react.devsupport.b0_2.
package com.facebook.react.devsupport.interfaces;

public interface DevSupportManager {}
