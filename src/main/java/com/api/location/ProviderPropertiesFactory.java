/*
 * Static helper that returns a new Android ProviderProperties.Builder on each call, for building
 * location provider properties.
 */
package com.api.location;

import android.location.provider.ProviderProperties;

public abstract class ProviderPropertiesFactory {

    public static ProviderProperties.Builder newProviderPropertiesBuilder() {
        return new ProviderProperties.Builder();
    }
}
