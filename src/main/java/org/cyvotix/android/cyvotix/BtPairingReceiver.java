/*
 * Logs the action of every broadcast it receives; for a Bluetooth pairing request it reads the
 * device extra and only logs that auto pairing is disabled, taking no further action on the
 * request.
 */
package org.cyvotix.android.cyvotix;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cyvotix.android.cyvotix.logging.L;

public class BtPairingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        L.log("BtPairingReceiver onReceive: %s", intent.getAction());
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            L.log("BtPairingReceiver: auto pairing disabled");
        }
    }

}
