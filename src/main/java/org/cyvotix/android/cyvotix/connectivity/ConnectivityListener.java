/*
 * Classifies the active network as Wi-Fi, mobile or disconnected, using the system
 * ConnectivityManager's active network info.
 */
package org.cyvotix.android.cyvotix.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which kind of network the device is connected to.
 */
public class ConnectivityListener {

    public enum Connection {
        WIFI, MOBILE, DISCONNECTED
    }

    public static Connection getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network, or a network that is not yet connected all count
        // as disconnected.
        if (info == null || !info.isConnected()) {
            return Connection.DISCONNECTED;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? Connection.WIFI : Connection.MOBILE;
    }
}
