/*
 * Final class with only a private constructor, so no code outside it can create one.
 */
package com.api.location;

public final class LocationUtilsR {

    private LocationUtilsR() {
    }
}
