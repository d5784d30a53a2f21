// Stand-in for React Native's SurfaceDelegateFactory, named by com.facebook.react.devsupport.DevSupportManagerFactory.
package com.facebook.react.common;

public interface SurfaceDelegateFactory {}
