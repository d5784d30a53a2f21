// Stand-in for React Native's SurfaceDelegateFactory, named by com.facebook.react.devsupport.b0_2.
package com.facebook.react.common;

public interface SurfaceDelegateFactory {}
