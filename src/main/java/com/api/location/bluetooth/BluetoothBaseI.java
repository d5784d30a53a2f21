package com.api.location.bluetooth;

/**
 * Has no fields or methods; only a concrete subclass can be instantiated.
 */
public abstract class BluetoothBaseI {
}
