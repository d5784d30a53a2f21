/*
 * Package-private device contract that turns trace data plus a latitude and longitude into a list
 * of byte-array payloads, with optional periodic payloads and two counter setters.
 */
package com.api.location.bluetooth;

import kotlin.collections.CollectionsKt;

import java.util.List;

interface BluetoothLocationDevice {
    List<byte[]> makeLocationPayload(byte[] traceData, double latitude, double longitude);

    void setInCounter(int inCounter);

    void setDeCounter(int deCounter);

    boolean isPeriodicLocationActive();

    List<byte[]> makePeriodicLocationPayload(double latitude, double longitude);

    /**
     * Static defaults taking the device as $this: periodic output is reported inactive, the
     * periodic payload list is empty, and both counter setters ignore their argument.
     */
    final class DefaultImpls {
        public static boolean isPeriodicLocationActive(BluetoothLocationDevice $this) {
            return false;
        }

        public static List<byte[]> makePeriodicLocationPayload(BluetoothLocationDevice $this, double latitude, double longitude) {
            // Kotlin's emptyList result is read-only, so callers must not add payloads to it.
            return CollectionsKt.emptyList();
        }

        public static void setInCounter(BluetoothLocationDevice $this, int inCounter) {
        }

        public static void setDeCounter(BluetoothLocationDevice $this, int deCounter) {
        }
    }
}
