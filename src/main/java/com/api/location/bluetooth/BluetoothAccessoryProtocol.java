/*
 * Contract for an accessory protocol that is set up with a handoff, fed coordinates and incoming
 * bytes, and polled with a nanosecond time for payloads that are due and for its next wakeup time.
 */
package com.api.location.bluetooth;

import java.util.List;

public interface BluetoothAccessoryProtocol {
    void initialize(BluetoothLocationHandoff handoff);

    void reset();

    void updateCoordinate(BluetoothCoordinate coordinate);

    List<ScheduledBluetoothPayload> takeReadyPayloads(long nowNanos);

    Long nextWakeupNanos();

    boolean consumeIncomingBytes(byte[] data, BluetoothCoordinate liveCoordinate, long nowNanos);
}
