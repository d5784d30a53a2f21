// Stand-in for react-native-screens' fragment factory, which MainActivity installs.
package com.swmansion.rnscreens;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {}
