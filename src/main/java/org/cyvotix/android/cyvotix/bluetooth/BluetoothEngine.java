/*
 * Runs one Bluetooth Classic link: a broadcast receiver turns discovery and bond events into
 * callback calls, connect() bonds the device if needed and queues a connect command, and task()
 * blocks on that queue, opens an RFCOMM socket and passes received bytes to the callback and the
 * App until the stream ends or fails. The socket and streams, the connected, cancelled and
 * disconnect-notified flags and the pending bond address are shared between the caller's thread,
 * the receiver and the task loop. cancel() and write() act on that shared state, and a swap under
 * mSocketLock keeps teardown from closing the same resource twice.
 */
package org.cyvotix.android.cyvotix.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;

public class BluetoothEngine extends BaseEngine {


    /**
     * Receives engine events; every call site checks mCallback for null first, and onBytesReceived
     * is called from task()'s read loop with a buffer that is reused for the next read.
     */
    public interface IBluetoothEngineCallback {
        /**
         * Called when a device is found. Only called on newly found devices.
         *
         * @param device The device object
         */
        void onDeviceFound(BluetoothDevice device);

        /**
         * Called when a device is found. Only called on newly found devices.
         *
         * @param device The device object
         * @param rssi   Signal level, in dBm. Might be {@link Short#MIN_VALUE}
         *               if not present for this device.
         */
        default void onDeviceFound(BluetoothDevice device, int rssi) {
            onDeviceFound(device);  // Default implementation calls old method without RSSI
        }


        /**
         * Called when a device is found. Called on all found devices
         *
         * @param devices The list of all devices so far
         */
        void onDevicesFound(ArrayList<BluetoothDevice> devices);

        /**
         * Called when the Bluetooth discovery starts
         */
        void onStartDiscovery();

        /**
         * Called when the Bluetooth discovery ends
         */
        void onStopDiscovery();

        /**
         * Called when the Bluetooth device connected
         *
         * @param device Device that connected
         */
        void onDeviceConnected(BluetoothDevice device);

        /**
         * Called when the Bluetooth device disconnects
         *
         * @param device Device that disconnected
         */
        void onDeviceDisconnected(BluetoothDevice device);

        /**
         * Called when bytes are received from the connected Bluetooth device
         *
         * @param bytes Bytes received
         * @param length Bytes Length
         */
        void onBytesReceived(byte[] bytes, int length);
    }

    public interface IJsonCallback {
        void onNewJsonParsed(JsonElement json);
        void onPlainTextParsed(String plainText);
        void onJsonMalformed();
        void onCrcError(JsonObject json, String calculatedCRC32, String receivedCRC32);
    }

    /**
     * Values put on mCommandQueue: task() returns when it takes COMMAND_POISON, and any other
     * value starts one connection attempt to mDevice.
     */
    static private final int COMMAND_POISON = -1;
    static private final int COMMAND_CONNECT = 1;

    static private final int MESSAGE_SCAN_START = 1;
    static private final int MESSAGE_SCAN_STOP = 2;
    static private final int MESSAGE_CONNECT = 3;
    private static final int MESSAGE_SEND_TIMEOUT = 4;

    /**
     * Service UUID used for every RFCOMM socket attempt in connectSocketWithRetry.
     */
    private static final UUID CYVOTIX_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Settle delays in ms: 1200 after a fresh bond, 750 after cancelling an active discovery, and
     * 1000 slept only after the first failed RFCOMM attempt.
     */
    private static final long POST_BOND_SETTLE_MS = 1200L;
    private static final long DISCOVERY_CANCEL_SETTLE_MS = 750L;
    private static final long RFCOMM_RETRY_BACKOFF_MS = 1000L;

    /**
     * Request payloads meant for write(), which appends CRLF; getBytes() encodes with the platform
     * default charset.
     */
    public static final byte[] CYVOTIX_REQUEST_INFO = "1007+".getBytes();
    public static final byte[] CYVOTIX_REQUEST_CANCEL = "-1+-1+".getBytes();
    public static final byte[] CYVOTIX_REQUEST_RESET = "1027+".getBytes();

    private final App mApp;
    /**
     * Devices seen in the current scan, deduplicated with contains(); this same list instance is
     * passed to onDevicesFound, and scan(true) clears it.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    private MainActivity mMainActivity;
    private Activity mActivity;

    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;

    private IBluetoothEngineCallback mCallback;
    private final IJsonCallback mJsonCallback;

    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Holds pending commands for task(); initiateConnect() clears it before offering, so that path
     * leaves at most one connect pending.
     */
    private final ArrayBlockingQueue<Integer> mCommandQueue = new ArrayBlockingQueue<>(10);

    /**
     * True only between a successful setup in task() and the next closeConnectionResources();
     * write() refuses to send while it is false.
     */
    private final AtomicBoolean mConnected = new AtomicBoolean(false);
    /**
     * Starts true so nothing is reported before a connect; connect(), initiateConnect() and a
     * successful setup set it false, and notifyDeviceDisconnected sets it back, so each attempt
     * yields at most one disconnect callback.
     */
    private final AtomicBoolean mDisconnectNotified = new AtomicBoolean(true);
    /**
     * Starts true; connect() and initiateConnect() clear it and cancel() sets it, and it is
     * checked before a socket is published, after connect() returns, after the streams are taken
     * and before the post-bond connect runs.
     */
    private final AtomicBoolean mConnectionCancelled = new AtomicBoolean(true);
    /**
     * Guards publishing mSocket and swapping the socket and stream fields out during teardown.
     */
    private final Object mSocketLock = new Object();
    /**
     * Address whose bond connect() requested; bond broadcasts compare against it to choose between
     * connecting and reporting failure, and it is cleared on either outcome and by cancel().
     */
    private volatile String mPendingBondAddress;

    /**
     * mMainActivity stays null for other activity types, which makes scanClassic log instead of
     * asking for permission.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        mMainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mApp.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions check
     * ACCESS_FINE_LOCATION.
     */
    private boolean hasRequiredRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    && hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        return hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Used to post the delayed connect that follows a completed bond.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SCAN_START:
                    break;

                case MESSAGE_SCAN_STOP:
                    break;

                case MESSAGE_CONNECT:
                    break;

                case MESSAGE_SEND_TIMEOUT:
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registers mReceiver on the application context for device found, discovery started and
     * finished, and bond state changes, so these events reach the callback without an attached
     * activity.
     */
    public BluetoothEngine(App app,
                           IBluetoothEngineCallback callback,
                           IJsonCallback jsonCallback) {
        mApp = app;
        mCallback = callback;
        mJsonCallback = jsonCallback;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        mApp.registerReceiver(mReceiver, filter);
    }

    /**
     * Each command gives one connection attempt; a failed setup returns to waiting, and a finished
     * session closes everything and reports one disconnect before the next command is taken.
     */
    @Override
    public void task() throws Exception {
        while (true) {
            try {
                // take() blocks until connect() or a bond broadcast queues a command.
                if (mCommandQueue.take() == COMMAND_POISON)
                    return;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                if (null == mDevice)
                    throw new IOException("No Bluetooth device selected");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasRequiredRuntimePermissions())
                    throw new SecurityException("Bluetooth scan/connect permission is missing");

                BluetoothAdapter btAdapter = getBluetoothAdapter();
                if (null == btAdapter)
                    throw new IOException("No Bluetooth adapter available");

                // Discovery is cancelled before connecting; when it was active the loop sleeps 750
                // ms, otherwise 0 ms.
                boolean wasDiscovering = btAdapter.isDiscovering();
                btAdapter.cancelDiscovery();
                SystemClock.sleep(connectionSettleDelayMillis(wasDiscovering, false));
                // Clears a previous session's socket and streams so the fields refer only to the
                // new connection.
                closeConnectionResources();
                BluetoothSocket socket = connectSocketWithRetry(mDevice);

                mInputStream = socket.getInputStream();
                mOutputStream = socket.getOutputStream();

                // cancel() may have run while the socket was connecting; this stops the attempt
                // before it is marked connected.
                if (mConnectionCancelled.get())
                    throw new IOException("Bluetooth connection was cancelled");

                // The connected flag is set before onDeviceConnected so write() works from inside
                // that callback.
                mConnected.set(true);
                mDisconnectNotified.set(false);
                if (null != mCallback)
                    mCallback.onDeviceConnected(mDevice);
            } catch (Exception e) {
                // Setup failure: resources are closed, a single disconnect is reported, and the
                // loop waits for the next command.
                L.log("exception setting up bluetooth classic");
                e.printStackTrace();
                closeConnectionResources();
                notifyDeviceDisconnected(null);
                L.log("Sorry, we lost the bluetooth connection!");

                continue;
            }

            try {
                // One 1024-byte buffer is reused for every read, so consumers must copy the first
                // length bytes before returning; read() returning -1 ends the session.
                byte[] buffer = new byte[1024];
                int length;

                while ((length = mInputStream.read(buffer)) >= 0) {
                    if (null != mCallback)
                        mCallback.onBytesReceived(buffer, length);
                    mApp.onBtDataRead(true, buffer, length);
                }
            } catch (NullPointerException e) {
                L.log("NullPointerException in bluetooth task");
                e.printStackTrace();
            } catch (JsonIOException e) {
                L.log("JsonIOException in bluetooth task");
                e.printStackTrace();
            } catch (JsonParseException e) {
                L.log("JsonParseException in bluetooth task");
                e.printStackTrace();
            } catch (NoSuchElementException e) {
                L.log("NoSuchElementException in bluetooth task");
                e.printStackTrace();
            } catch (IOException e) {
                L.log("IOException in bluetooth task");
                e.printStackTrace();
            } catch (Exception e) {
                L.log("generic exception in bluetooth task");
                e.printStackTrace();
            } finally {
                // Runs after end of stream or any caught exception, including a read aborted by
                // cancel() closing the socket.
                closeConnectionResources();
                notifyDeviceDisconnected(null);
            }
        }
    }

    /**
     * Clearing the pending address stops a later bond broadcast from connecting, the flag aborts
     * setup in task() and the delayed post-bond connect, and closing the socket makes a blocking
     * connect or read fail.
     */
    public void cancel() {
        mPendingBondAddress = null;
        mConnectionCancelled.set(true);
        closeConnectionResources();
    }

    /**
     * Tries twice; if both fail it throws the first exception, e.g. attempt 0 fails, sleeps 1000
     * ms, attempt 1 fails, sleeps 0 ms, then the first error is rethrown.
     */
    private BluetoothSocket connectSocketWithRetry(BluetoothDevice device) throws IOException {
        IOException lastException = null;

        for (int attempt = 0; attempt < 2; attempt++) {
            BluetoothSocket socket = null;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(CYVOTIX_UUID);
                // Checking the flag and publishing under the lock means a concurrent cancel()
                // either makes this throw or finds the socket in mSocket and closes it.
                synchronized (mSocketLock) {
                    if (mConnectionCancelled.get())
                        throw new IOException("Bluetooth connection was cancelled");
                    mSocket = socket;
                }
                socket.connect();
                // A cancel during connect() or a socket not reporting connected counts as a failed
                // attempt.
                if (mConnectionCancelled.get() || !socket.isConnected())
                    throw new IOException("RFCOMM socket did not report connected");
                return socket;
            } catch (IOException e) {
                // Only the first failure is kept for the final throw.
                if (null == lastException)
                    lastException = e;

                closeQuietly(socket);
                // A cancelled attempt is not retried.
                if (mConnectionCancelled.get())
                    throw e;

                L.log("Bluetooth connection attempt %d failed: %s", attempt + 1, e.getMessage());
                SystemClock.sleep(retryBackoffMillis(attempt));
            }
        }

        throw lastException == null ? new IOException("Bluetooth connection failed") : lastException;
    }

    /**
     * Fields are swapped to null under the lock and closed outside it, so concurrent callers each
     * close only what they took and a second call closes nothing.
     */
    private void closeConnectionResources() {
        mConnected.set(false);

        InputStream inputStream;
        OutputStream outputStream;
        BluetoothSocket socket;
        synchronized (mSocketLock) {
            inputStream = mInputStream;
            outputStream = mOutputStream;
            socket = mSocket;
            mInputStream = null;
            mOutputStream = null;
            mSocket = null;
        }

        closeQuietly(inputStream);
        closeQuietly(outputStream);
        closeQuietly(socket);
    }

    /**
     * Null is ignored and close failures are swallowed, since teardown has no further use for
     * these resources.
     */
    private static void closeQuietly(Closeable closeable) {
        if (null == closeable)
            return;

        try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    public void setCallback(IBluetoothEngineCallback callback) {
        mCallback = callback;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI defaults to Short.MIN_VALUE when the broadcast carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                if (!mDevices.contains(device)) {
                    mDevices.add(device);

                    if (null != mCallback) {
                        mCallback.onDeviceFound(device, rssi);
                    }
                }
                // The full list is reported on every found broadcast, including for devices
                // already seen.
                if (null != mCallback) {
                    mCallback.onDevicesFound(mDevices);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (null != mCallback) {
                    mCallback.onStartDiscovery();
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (null != mCallback) {
                    mCallback.onStopDiscovery();
                }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                String address = deviceAddress(device);
                // Only the bond that connect() requested leads to a connection, matched by address
                // ignoring case.
                if (shouldConnectAfterBond(mPendingBondAddress, address, bondState)) {
                    logBluetoothState("bonded", device);
                    mPendingBondAddress = null;
                    mDevice = device;
                    // Let the new bond settle before connecting.
                    mHandler.postDelayed(() -> {
                        if (!mConnectionCancelled.get())
                            initiateConnect();
                    }, connectionSettleDelayMillis(false, true));
                } else if (shouldReportBondFailure(mPendingBondAddress, address, previousBondState, bondState)) {
                    logBluetoothState("bond_failed", device);
                    mPendingBondAddress = null;
                    notifyDeviceDisconnected(device);
                }
            }
        }
    };

    /**
     * With a null callback the flag is not consumed, so a later call with a callback set can still
     * report.
     */
    private void notifyDeviceDisconnected(BluetoothDevice device) {
        if (null != mCallback && mDisconnectNotified.compareAndSet(false, true)) {
            // Fall back to the last known device when none was reported.
            BluetoothDevice eventDevice = resolveReportedOrLastKnown(device, mDevice);
            logBluetoothState("disconnect", eventDevice);
            mCallback.onDeviceDisconnected(eventDevice);
        }
    }

    /**
     * Returns false for a missing device, no connection, null bytes, a cleared stream or a failed
     * write; the payload is followed by CRLF.
     */
    public boolean write(byte[] bytes) {
        L.log("sending: %s\n", bytes == null ? null : new String(bytes));
        if (null == mDevice) {
            L.log("device null");
            return false;
        }

        if (!mConnected.get()) {
            L.log("not connected");
            return false;
        }

        if (null == bytes) {
            return false;
        }

        try {
            // The stream is read once: a teardown on the worker thread between the connected
            // check and this write drops it, and a closed one throws.
            OutputStream outputStream = mOutputStream;
            if (null == outputStream) {
                L.log("not connected");
                return false;
            }
            outputStream.write(bytes);
            outputStream.write("\r\n".getBytes());
        } catch (IOException e) {
            L.log("Sending data to the device failed");
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * getDefaultAdapter() returns null on hardware without Bluetooth, which the support and
     * enabled checks rely on.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothSupported() {
        return getBluetoothAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns early when no adapter exists; starting a scan empties the list and reports the empty
     * list before discovery begins.
     */
    public void scan(boolean enable) {
        if (getBluetoothAdapter() == null) {
            L.log("No Bluetooth adapter available, scan not started");
            return;
        }

        if (enable) {
            mDevices.clear();
            if (null != mCallback) {
                mCallback.onDevicesFound(mDevices);
            }
        }

        scanClassic(enable);
    }


    /**
     * On Android 12 and later without BLUETOOTH_SCAN, a permission request goes through the
     * attached MainActivity instead of starting discovery.
     */
    private void scanClassic(boolean enable) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mApp, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (mMainActivity != null) {
                    mMainActivity.requestLocationPermission(mActivity, MainActivity.PermissionRequest.BLUETOOTH_SCAN);
                } else {
                    L.log("Bluetooth scan permission is missing and no activity is attached");
                }
            } else {
                bluetoothAdapter.startDiscovery();
            }
        } else {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Bonded devices are queued for connection at once; others get createBond(), and the connect
     * follows from the bond broadcast.
     */
    public void connect(BluetoothDevice device) {
        mDevice = device;
        mConnectionCancelled.set(false);
        mDisconnectNotified.set(false);
        logBluetoothState("connect_device", mDevice);
        // Without BLUETOOTH_CONNECT on Android 12 and later, the attempt ends at once with a
        // disconnect report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mApp, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            notifyDeviceDisconnected(mDevice);
        } else try {
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                mPendingBondAddress = null;
                initiateConnect();
            } else {
                // Set before createBond() so the bond broadcast can be matched; it is cleared if
                // bonding cannot start.
                mPendingBondAddress = deviceAddress(mDevice);
                if (!mDevice.createBond()) {
                    mPendingBondAddress = null;
                    notifyDeviceDisconnected(mDevice);
                } else {
                    logBluetoothState("bonding", mDevice);
                }
            }
        } catch (SecurityException e) {
            mPendingBondAddress = null;
            L.log("Unable to pair Bluetooth device: %s", e.getMessage());
            notifyDeviceDisconnected(mDevice);
        }
    }

    /**
     * Invalid addresses are logged and ignored; valid ones are resolved through the default
     * adapter and passed to connect(BluetoothDevice).
     */
    public void connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            L.log("connect: not a valid address: " + address);

            return;
        }

        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
        connect(device);
    }

    /**
     * Records only whether a device is known and the connected flag, not the address; logging
     * failures are caught and written to the local log.
     */
    private void logBluetoothState(String event, BluetoothDevice device) {
        try {
            FirebaseCrashlytics.getInstance().log(String.format(
                "bluetooth event=%s device_known=%s connected=%s",
                event,
                device != null,
                mConnected.get()
            ));
        } catch (Exception e) {
            L.log("unable to log bluetooth crash state: %s", e.getMessage());
        }
    }

    /**
     * Resets the cancelled and disconnect-notified flags for the new attempt before queueing
     * COMMAND_CONNECT for task().
     */
    private void initiateConnect() {
        mConnectionCancelled.set(false);
        mDisconnectNotified.set(false);
        // Replace any pending request with a fresh connect command.
        mCommandQueue.clear();
        mCommandQueue.offer(COMMAND_CONNECT);
    }

    /**
     * True only for a non-null pending address that matches ignoring case and a BOND_BONDED state.
     */
    static boolean shouldConnectAfterBond(String pendingAddress, String bondedAddress, int bondState) {
        return pendingAddress != null
            && pendingAddress.equalsIgnoreCase(bondedAddress)
            && bondState == BluetoothDevice.BOND_BONDED;
    }

    /**
     * True only when the pending device moves from BOND_BONDING to BOND_NONE.
     */
    static boolean shouldReportBondFailure(String pendingAddress,
                                           String eventAddress,
                                           int previousBondState,
                                           int bondState) {
        return pendingAddress != null
            && pendingAddress.equalsIgnoreCase(eventAddress)
            && previousBondState == BluetoothDevice.BOND_BONDING
            && bondState == BluetoothDevice.BOND_NONE;
    }

    /**
     * Returns null for a null device or when reading the address throws SecurityException.
     */
    private static String deviceAddress(BluetoothDevice device) {
        if (device == null)
            return null;
        try {
            return device.getAddress();
        } catch (SecurityException ignored) {
            return null;
        }
    }

    public boolean isConnected() {
        return mConnected.get();
    }

    /**
     * A fresh bond wins: (true, true) gives 1200, (true, false) gives 750, (false, false) gives 0.
     */
    static long connectionSettleDelayMillis(boolean discoveryWasActive, boolean deviceJustBonded) {
        if (deviceJustBonded)
            return POST_BOND_SETTLE_MS;
        return discoveryWasActive ? DISCOVERY_CANCEL_SETTLE_MS : 0L;
    }

    /**
     * Used so a disconnect without a reported device names the last selected mDevice.
     */
    static <T> T resolveReportedOrLastKnown(T reportedDevice, T lastKnownDevice) {
        return reportedDevice != null ? reportedDevice : lastKnownDevice;
    }

    /**
     * Index 0 gives 1000 ms and any other index 0, so only the gap between the two attempts is
     * delayed.
     */
    static long retryBackoffMillis(int attemptIndex) {
        return attemptIndex == 0 ? RFCOMM_RETRY_BACKOFF_MS : 0L;
    }
}
