/*
 * Abstract class whose static reset method has an empty body, so calling it changes no state.
 */
package com.api.location;

public abstract class LocationHelper {

    public static void reset() {
    }
}
