/*
 * String state constants for an action, from started and running through success and the failed,
 * userCancel, noDeviceAvailable, deviceException, hasInstanceRunning and timeout outcomes.
 */
package com.api.location.bluetooth;

/**
 * Action state constants.
 */
public final class BluetoothLocationActionState {
    /**
     * Shared instance; the private constructor means no other instance is created outside this
     * class.
     */
    public static final BluetoothLocationActionState INSTANCE = new BluetoothLocationActionState();

    /**
     * Each value is a plain string, so comparing states needs equals rather than reference
     * identity.
     */
    public static final String STARTED = "started";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String USER_CANCEL = "userCancel";
    public static final String NO_DEVICE_AVAILABLE = "noDeviceAvailable";
    public static final String DEVICE_EXCEPTION = "deviceException";
    public static final String HAS_INSTANCE_RUNNING = "hasInstanceRunning";
    public static final String RUNNING = "running";
    public static final String TIMEOUT = "timeout";

    private BluetoothLocationActionState() {
    }
}
