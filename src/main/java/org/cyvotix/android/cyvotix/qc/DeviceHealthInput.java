/*
 * Immutable holder for the connection flag, device identifier, firmware version and battery
 * percentage that DeviceHealthQcEngine checks; the constructor stores each value without
 * validation, so null strings and negative or out-of-range battery values pass through unchanged.
 */
package org.cyvotix.android.cyvotix.qc;

public final class DeviceHealthInput {
    private final boolean connected;
    private final String deviceId;
    private final String firmwareVersion;
    private final int batteryPercent;

    public DeviceHealthInput(
            boolean connected,
            String deviceId,
            String firmwareVersion,
            int batteryPercent
    ) {
        this.connected = connected;
        this.deviceId = deviceId;
        this.firmwareVersion = firmwareVersion;
        this.batteryPercent = batteryPercent;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }
}
