// Stand-in for the autolinking-generated PackageList: no JS libraries are linked here.
package com.valdania;

import android.app.Application;
import com.facebook.react.ReactPackage;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    // Even MainReactPackage is missing, which React Native's generated list always puts first.
    return new ArrayList<>();
  }
}
