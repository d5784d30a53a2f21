package com.api.location.bluetooth;

/**
 * Declares no members; being abstract, it can be instantiated only through a subclass.
 */
public abstract class BluetoothBaseA {
}
