package org.cyvotix.android.cyvotix.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the Android host: a Robolectric shadow of BluetoothDevice whose insecure RFCOMM socket
 * (which Robolectric does not shadow) is linked to the simulated MultispeQ when it is in range, and
 * fails to connect otherwise. Pairing with the instrument succeeds as if the user accepted it.
 */
@Implements(BluetoothDevice.class)
public class SimulatedBluetoothDeviceShadow extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    private boolean isInstrument() {
        return SimulatedMultispeq.inRange() != null && SimulatedMultispeq.ADDRESS.equals(mDevice.getAddress());
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws Exception {
        // a new socket for each connection, as the platform gives
        Method create = ShadowBluetoothSocket.class.getDeclaredMethod("create", BluetoothDevice.class);
        create.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) create.invoke(null, mDevice);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        if (isInstrument()) {
            SimulatedMultispeq.inRange().serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), socket::isConnected);
        } else {
            // nothing answers: the connect fails
            socket.close();
        }
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        if (!isInstrument()) {
            return super.createBond();
        }
        // Bonding completes after a fixed 500 ms with no pairing dialog, where the platform asks
        // the user to confirm.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            setBondState(BluetoothDevice.BOND_BONDED);
            ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
            Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(mDevice);
            adapter.setBondedDevices(bonded);
            Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bond.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            bond.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
            RuntimeEnvironment.getApplication().sendBroadcast(bond);
        }, 500);
        return true;
    }

    /**
     * the platform keeps a bond by address, whichever BluetoothDevice object asks
     */
    @Implementation
    @Override
    protected int getBondState() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(mDevice) ? BluetoothDevice.BOND_BONDED : super.getBondState();
    }

    @Implementation
    @Override
    protected String getName() {
        return SimulatedMultispeq.ADDRESS.equals(mDevice.getAddress()) ? SimulatedMultispeq.NAME : super.getName();
    }
}
