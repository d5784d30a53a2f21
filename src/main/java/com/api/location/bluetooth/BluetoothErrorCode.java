/*
 * Bluetooth error codes as int constants numbered 2001 to 2015, a range kept apart from the 1001
 * to 1021 codes in LocationErrorCode so the two sets never collide.
 */
package com.api.location.bluetooth;

public final class BluetoothErrorCode {
    /**
     * Shared instance; the private constructor below means no other instance can be created
     * outside this class.
     */
    public static final BluetoothErrorCode INSTANCE = new BluetoothErrorCode();

    /**
     * Each code is distinct and consecutive; a new code should take the next free number so
     * existing values keep their meaning.
     */
    public static final int UNSUPPORTED = 2001;
    public static final int DISABLED = 2002;
    public static final int PERMISSION_DENIED = 2003;
    public static final int SCAN_FAILED = 2004;
    public static final int DEVICE_NOT_FOUND = 2005;
    public static final int PAIRING_FAILED = 2006;
    public static final int CONNECTION_FAILED = 2007;
    public static final int NOT_CONNECTED = 2008;
    public static final int SESSION_REJECTED = 2009;
    public static final int PROTOCOL_ERROR = 2010;
    public static final int SESSION_TIMEOUT = 2011;
    public static final int UNSUPPORTED_ACCESSORY = 2012;
    public static final int ALREADY_RUNNING = 2013;
    public static final int NOT_RUNNING = 2014;
    public static final int INVALID_OPTIONS = 2015;

    private BluetoothErrorCode() {
    }
}
