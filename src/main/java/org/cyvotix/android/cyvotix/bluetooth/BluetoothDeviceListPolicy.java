/*
 * Static helpers for a device list: short labels for addresses and signal strength, and comparison
 * rules for ordering nearby and known devices.
 */
package org.cyvotix.android.cyvotix.bluetooth;

import java.util.Set;

public final class BluetoothDeviceListPolicy {

    private BluetoothDeviceListPolicy() {}

    /**
     * Keeps the last five characters, uppercased, e.g. "00:11:22:aa:bb" becomes "...AA:BB"; a null
     * address or one shorter than five gives "Unknown ID".
     */
    public static String shortAddress(String address) {
        if (address == null || address.length() < 5) {
            return "Unknown ID";
        }
        return "..." + address.substring(address.length() - 5).toUpperCase();
    }

    /**
     * Thresholds in dBm: -55 and above is Near, -70 to -56 is Medium, below -70 is Far, e.g. -60
     * gives Medium; a missing RSSI gives Nearby.
     */
    public static String proximityLabel(Integer rssi) {
        if (rssi == null) {
            return "Nearby";
        }
        if (rssi >= -55) {
            return "Near";
        }
        if (rssi >= -70) {
            return "Medium";
        }
        return "Far";
    }

    /**
     * Orders paired devices first, then stronger signal first (the arguments are swapped in
     * Integer.compare), with a null RSSI ranked weakest, then by address ignoring case, with null
     * treated as empty.
     */
    public static int compareNearby(boolean firstPaired,
                                    Integer firstRssi,
                                    String firstAddress,
                                    boolean secondPaired,
                                    Integer secondRssi,
                                    String secondAddress) {
        if (firstPaired != secondPaired) {
            return firstPaired ? -1 : 1;
        }

        int signalOrder = Integer.compare(rssiOrMinimum(secondRssi), rssiOrMinimum(firstRssi));
        if (signalOrder != 0) {
            return signalOrder;
        }

        return safe(firstAddress).compareToIgnoreCase(safe(secondAddress));
    }

    public static int compareKnown(boolean firstConnected,
                                   String firstAddress,
                                   boolean secondConnected,
                                   String secondAddress) {
        if (firstConnected != secondConnected) {
            return firstConnected ? -1 : 1;
        }
        return safe(firstAddress).compareToIgnoreCase(safe(secondAddress));
    }

    /**
     * Returns false when the address equals a connected one ignoring case; a null address is kept,
     * and connectedAddresses must be non-null because it is iterated.
     */
    public static boolean shouldIncludeKnown(String address, Set<String> connectedAddresses) {
        if (address == null) {
            return true;
        }
        for (String connectedAddress : connectedAddresses) {
            if (address.equalsIgnoreCase(connectedAddress)) {
                return false;
            }
        }
        return true;
    }

    private static int rssiOrMinimum(Integer rssi) {
        return rssi == null ? Integer.MIN_VALUE : rssi;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
