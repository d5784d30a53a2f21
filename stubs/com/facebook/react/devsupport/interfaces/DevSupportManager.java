// Stand-in for React Native's devsupport interface DevSupportManager, named by com.facebook.react.devsupport.DevSupportManagerFactory.
package com.facebook.react.devsupport.interfaces;

public interface DevSupportManager {}
