package com.api.location;

/**
 * Unified location error code definitions.
 */
public final class LocationErrorCode {
    /**
     * Codes run from 1001 to 1021, with 1009 and 1020 unused. The 1000 range keeps them apart from
     * the 2000-range Bluetooth codes.
     */
    public static final LocationErrorCode INSTANCE = new LocationErrorCode();

    /**
     * The private constructor leaves INSTANCE as the only object. These are compile-time int
     * constants, so callers copy the values in when compiled; changing one means every caller must
     * be rebuilt.
     */
    private LocationErrorCode() {
    }

    /** Unknown location mode */
    public static final int UNKNOWN_LOCATION_MODE = 1001;
    /** Unsupported location mode */
    public static final int UNSUPPORTED_LOCATION_MODE = 1002;
    /** Location handler is not running */
    public static final int LOCATION_HANDLER_NOT_RUNNING = 1003;
    /** Location permission denied */
    public static final int LOCATION_PERMISSION_DENIED = 1004;
    /** System location service disabled */
    public static final int SYSTEM_LOCATION_DISABLED = 1005;
    /** Mock location app not configured */
    public static final int MOCK_LOCATION_NO_SET = 1006;
    /** Mock location service failed to start */
    public static final int MOCK_LOCATION_SERVICE_START_FAILED = 1007;
    /** Invalid location data */
    public static final int INVALID_LOCATION_DATA = 1008;
    /** Target app version is required */
    public static final int TARGET_APP_VERSION_REQUIRED = 1010;
    /** Target app is not installed */
    public static final int TARGET_APP_NOT_FOUND = 1011;
    /** Target app version does not match */
    public static final int TARGET_APP_VERSION_MISMATCH = 1012;
    /** Target app signature does not match */
    public static final int TARGET_APP_SIGNATURE_MISMATCH = 1013;
    /** Target app failed to launch */
    public static final int TARGET_APP_LAUNCH_FAILED = 1014;
    /** Timed out while connecting to the target app */
    public static final int TARGET_APP_CONNECTION_TIMEOUT = 1015;
    /** Failed to connect to the target app */
    public static final int TARGET_APP_CONNECTION_FAILED = 1016;
    /** Target app rejected the location service request */
    public static final int TARGET_APP_SERVICE_REJECTED = 1017;
    /** Overlay or alert-window permission denied */
    public static final int OVERLAY_PERMISSION_DENIED = 1018;
    /** Target app connection was lost */
    public static final int TARGET_APP_CONNECTION_LOST = 1019;
    /** Game update was superseded */
    public static final int GAME_UPDATE_SUPERSEDED = 1021;

}
