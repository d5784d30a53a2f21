/*
 * Empty abstract class with no fields or methods; it cannot be instantiated directly.
 */
package com.api.location;

public abstract class LocationBaseE {
}
