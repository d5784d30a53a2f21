/*
 * String action names used between the app and an accessory, covering the mfiAuth exchange, the
 * session request, refusal and readiness, and the heartbeat.
 */
package com.api.location.bluetooth;

public final class BluetoothLocationAction {
    /**
     * Shared instance; the private constructor stops other code from creating more.
     */
    public static final BluetoothLocationAction INSTANCE = new BluetoothLocationAction();

    /**
     * The string values, not the constant names, are what get compared, so changing a value
     * changes what the other side must send or receive.
     */
    public static final String MFI_REQUIRE = "mfiAuthRequire";
    public static final String MFI_AUTH = "mfiAuth";
    public static final String MFI_AUTH_RESPONSE = "mfiAuthResponse";
    public static final String MFI_AUTH_READY = "mfiAuthReady";
    public static final String SESSION_REQUIRE = "sessionRequire";
    public static final String SESSION_REFUSE = "sessionRefuse";
    public static final String SESSION_READY = "sessionReady";
    public static final String HEARTBEAT = "heartbeat";

    private BluetoothLocationAction() {
    }
}
