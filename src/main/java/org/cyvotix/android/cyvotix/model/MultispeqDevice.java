/*
 * Describes a measuring device as an immutable Gson-mapped value: its name, Bluetooth address and
 * type, id, manufacture date, battery level, and firmware and version strings. Beyond plain
 * getters it derives three things: a firmware string that falls back from firmware_version to
 * device_firmware to "Unknown", a device Type chosen from the device name, and a numeric firmware
 * version parsed from that string.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

public class MultispeqDevice {

    @SerializedName("name")
    private final String mName;

    @SerializedName("mac_address")
    private final String mMacAddress;

    @SerializedName("bluetooth_type")
    private final int mBluetoothType;

    @SerializedName("device_id")
    private final String mDeviceId;

    @SerializedName("manufacture_date")
    private final String mManufactureDate;

    @SerializedName("device_name")
    private final String mDeviceName;

    @SerializedName("firmware_version")
    private final String mFirmwareVersion;

    @SerializedName("device_firmware")
    private final String mDeviceFirmware;

    @SerializedName("device_battery")
    private final int mDeviceBattery;

    @SerializedName("device_version")
    private final String mDeviceVersion;

    public MultispeqDevice(String name, String macAddress, int bluetoothType, String deviceId, String manufactureDate, String deviceName, String firmwareVersion, String deviceFirmware, int deviceBattery, String deviceVersion) {
        mName = name;
        mMacAddress = macAddress;
        mBluetoothType = bluetoothType;
        mDeviceId = deviceId;
        mManufactureDate = manufactureDate;
        mDeviceName = deviceName;
        mFirmwareVersion = firmwareVersion;
        mDeviceFirmware = deviceFirmware;
        mDeviceBattery = deviceBattery;
        mDeviceVersion = deviceVersion;
    }

    public String getName() {
        return mName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public int getBluetoothType() {
        return mBluetoothType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getManufactureDate() {
        return mManufactureDate;
    }

    public int getDeviceBattery() {
        return mDeviceBattery;
    }

    public String getFirmwareVersion() {
        // Empty strings count as missing, so firmware "" with device firmware "1.17" yields
        // "1.17"; with both null or empty the result is "Unknown".
        if (mFirmwareVersion != null && !mFirmwareVersion.isEmpty()) {
            return mFirmwareVersion;
        }

        if (mDeviceFirmware != null && !mDeviceFirmware.isEmpty()) {
            return mDeviceFirmware;
        }

        return "Unknown";
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public Type getType() {
        if (mDeviceName == null) {
            return Type.UNKNOWN;
        }

        // Matching ignores case but not spacing or suffixes, so "SoilSpeQ" is SOILSPEQ while
        // "MultispeQ v2" is UNKNOWN.
        if (mDeviceName.toLowerCase().equals("soilspeq")) {
            return Type.SOILSPEQ;
        }
        else if (mDeviceName.toLowerCase().equals("multispeq")) {
            return Type.MULTISPEQ;
        }
        else {
            return Type.UNKNOWN;
        }
    }

    public float getVersionFloat() {
        try {
            // Parses the string from getFirmwareVersion, so "1.17" gives 1.17f, while "Unknown" or
            // "1.17.2" fails to parse and gives 0.
            return Float.parseFloat(getFirmwareVersion());
        }
        catch (NumberFormatException ignore) {
            return 0;
        }
    }

    public enum Type {
        SOILSPEQ, MULTISPEQ, UNKNOWN
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }
}
