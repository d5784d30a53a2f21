package com.api.location;

/**
 * Unified location error message definitions.
 */
public final class LocationErrorMessage {
    /**
     * Each message has the same field name as a code in LocationErrorCode, and that shared name is
     * how a code is paired with its text. Renaming either side breaks the pairing.
     */
    public static final LocationErrorMessage INSTANCE = new LocationErrorMessage();

    /**
     * The private constructor leaves INSTANCE as the only object. These are compile-time String
     * constants, so each caller holds its own copy of the text. An edited message takes effect
     * only after those callers are recompiled.
     */
    private LocationErrorMessage() {
    }

    /** Unknown location mode */
    public static final String UNKNOWN_LOCATION_MODE = "Unknown location mode";
    /** Unsupported location mode */
    public static final String UNSUPPORTED_LOCATION_MODE = "Unsupported location mode";
    /** Location handler is not running */
    public static final String LOCATION_HANDLER_NOT_RUNNING = "Location handler is not running";
    /** Location permission denied */
    public static final String LOCATION_PERMISSION_DENIED = "Location permission is not granted";
    /** System location service disabled */
    public static final String SYSTEM_LOCATION_DISABLED = "System location service is disabled";
    /** Mock location app not configured */
    public static final String MOCK_LOCATION_NO_SET = "Mock location app is not configured";
    /** Mock location service failed to start */
    public static final String MOCK_LOCATION_SERVICE_START_FAILED = "Mock location service failed to start";
    /** Invalid location data */
    public static final String INVALID_LOCATION_DATA = "Invalid location data";
    /** Target app version is required */
    public static final String TARGET_APP_VERSION_REQUIRED = "Target app version is required";
    /** Target app is not installed */
    public static final String TARGET_APP_NOT_FOUND = "Target app is not installed";
    /** Target app version does not match */
    public static final String TARGET_APP_VERSION_MISMATCH = "Target app version does not match";
    /** Target app signature does not match */
    public static final String TARGET_APP_SIGNATURE_MISMATCH = "Target app signature does not match";
    /** Target app failed to launch */
    public static final String TARGET_APP_LAUNCH_FAILED = "Target app failed to launch";
    /** Timed out while connecting to the target app */
    public static final String TARGET_APP_CONNECTION_TIMEOUT = "Timed out while connecting to target app";
    /** Failed to connect to the target app */
    public static final String TARGET_APP_CONNECTION_FAILED = "Failed to connect to target app";
    /** Target app rejected the location service request */
    public static final String TARGET_APP_SERVICE_REJECTED = "Target app location service is not ready";
    /** Overlay or alert-window permission denied */
    public static final String OVERLAY_PERMISSION_DENIED = "Display over other apps permission is required";
    /** Target app connection was lost */
    public static final String TARGET_APP_CONNECTION_LOST = "Target app connection was lost";

}
