/*
 * Empty abstract class with no fields or methods; it cannot be instantiated directly.
 */
package com.api.location.handers;

public abstract class HandlerBaseC {
}
