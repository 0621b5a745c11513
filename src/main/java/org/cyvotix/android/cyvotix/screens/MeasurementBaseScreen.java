/*
 * Runs a measurement over Bluetooth in two passes through measure(). On the first pass it asks the
 * App to connect to the stored MultispeQ device and arms a 10-second timeout. When
 * onDeviceConnected arrives, it clears that timeout and calls measure() again after 100 ms, which
 * then writes the protocol string that the subclass supplies. Subclasses build that string and
 * react to the connecting, connected, measuring and timeout stages. Leaving the screen removes any
 * pending callbacks and writes a cancel request.
 */
package org.cyvotix.android.cyvotix.screens;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;

public abstract class MeasurementBaseScreen extends BaseScreen {

    private static final String ACTION_CHOOSE = "Choose";
    private static final String ACTION_PROTOCOL = "Check Protocols";

    /**
     * Bound to the activity's main looper, so the timeout and connected runnables run on the UI
     * thread and can be removed before they fire.
     */
    private final Handler mHandler;

    /**
     * Fires 10 s after connectBt unless onDeviceConnected or cancelBluetooth removes it first; the
     * link is closed before onTimeout, so the subclass sees a closed connection.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mApplication.bluetoothClose();
            onTimeout();
        }
    };

    private final Runnable mExpectInitialBytesRunnable = new Runnable() {
        @Override
        public void run() {
            //the device is paired but does not start talking AT ALL

            // nothing to do but to close the connection, try again
            // or give up
            mApplication.bluetoothClose();

            //error condition. Make some noise.
            onTimeout();
        }
    };

    /**
     * Re-enters measure() after the connect callback; measure() sends only if bluetoothIsConnected
     * reports true at that moment, otherwise it starts another connection attempt.
     */
    private final Runnable mConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            measure();
        }
    };

    public MeasurementBaseScreen(App application, MainActivity mainActivity, Screen screen) {
        super(application, mainActivity, screen);
        mHandler = new Handler(mainActivity.getMainLooper());
    }

    protected void errorMultispeq() {
        L.log("QuickMeasureResultScreen: multispec device is null, error");
        schnack("Please select MultispeQ Device for measurement", ACTION_CHOOSE);
    }

    protected void errorProtocol() {
        L.log("QuickMeasureResultScreen: protocol is bad or null, error");
        schnack("The selected protocol seems to be invalid", ACTION_PROTOCOL);
    }

    /**
     * The connection state picks the branch: not connected means connect (or report a missing
     * device), connected means send the protocol.
     */
    protected void measure() {
        L.log("measure..");
        if (!mApplication.bluetoothIsConnected()) {

            L.log("not yet connected..");

            MultispeqDevice multispeqDevice = mApplication.getMultispeqDevice();
            if (multispeqDevice != null) {
                L.log("multispeq fw version / device name: %s, %s", multispeqDevice.getFirmwareVersion(), multispeqDevice.getDeviceName());
                // onConnecting runs before the connect request, so the subclass can update its UI
                // before any connection callback can arrive.
                onConnecting();
                connectBt(multispeqDevice);
            } else {
                L.log("no multispeq device found.");
                errorMultispeq();
            }
        } else {
            L.log("connected!");

            String stringToSend = getStringToSend();
            L.log("sending protocol");
            L.log("%s", stringToSend);
            onMeasuring();
            // getBytes() encodes with the platform default charset; onMeasuring has already been
            // called before the write.
            mApplication.bluetoothWrite(stringToSend.getBytes());
        }
    }

    protected abstract String getStringToSend();

    /**
     * Writes a fixed command without checking the connection state first.
     */
    protected void resend() {
        mApplication.bluetoothWrite("1100+".getBytes());
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();

        cancelBluetooth();
    }

    @Override
    public void onSnackActionPressed(String action) {
        // These action strings match those that errorMultispeq and errorProtocol pass to schnack;
        // any other action is ignored.
        if (ACTION_CHOOSE.equals(action)) {
            mMainActivity.showBtSelect();
        } else if (ACTION_PROTOCOL.equals(action)) {
            mMainActivity.navigateTo(mScreen); // route to self
        }
    }

    protected abstract void onTimeout();

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        super.onDeviceDisconnected(bluetoothDevice);
    }

    protected abstract void onMeasuring();

    protected abstract void onConnecting();

    protected abstract void onMultispeqConnected();

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // Removing the timeout first keeps the timer from closing a link that has just connected.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mConnectedRunnable, 100);

        // onMultispeqConnected runs at once, about 100 ms before the delayed measure() sends
        // anything.
        onMultispeqConnected();
        super.onDeviceConnected(bluetoothDevice);
    }

    @Override
    public void onBytesReceived(byte[] bytes, int length) {
        mHandler.removeCallbacks(mExpectInitialBytesRunnable);
    }

    protected void connectBt(MultispeqDevice multispeqDevice) {
        mApplication.bluetoothConnect(multispeqDevice.getMacAddress());

        //give it a decent time limit
        mHandler.postDelayed(mTimeoutRunnable, 10000L);

    }

    /**
     * Removing both runnables stops onTimeout and the delayed measure() from firing after exit;
     * the cancel request is written whether or not a link is open.
     */
    protected void cancelBluetooth() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mConnectedRunnable);
        mApplication.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_CANCEL);
    }
}
