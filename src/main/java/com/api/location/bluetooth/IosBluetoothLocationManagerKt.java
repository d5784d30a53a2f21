/*
 * Helper whose bluetoothError never returns normally: it always throws a LocationException
 * carrying the given code and message.
 */
package com.api.location.bluetooth;

import com.api.location.LocationException;

public final class IosBluetoothLocationManagerKt {
    static final Void bluetoothError(int code, String message) {
        throw new LocationException(code, message);
    }
}
