/*
 * Runs the Bluetooth drop-down panel, which scans for MultispeQ devices, pairs with and connects
 * to one, shows its details and battery, switches it off, and streams a firmware hex file to it.
 * Two enums hold the state: Mode moves between DISCOVERY, DISCOVERING, CONNECTING and CONNECTED,
 * and SetupState tracks an action on a connected device. App owns the Bluetooth link. The engine
 * reports through the callback from getBluetoothEngineCallback, and device replies arrive through
 * onJsonElementReceived, onPlainTextParsed and onJsonMalformed, which can change Mode and redraw
 * the panel through one of the show...Ui methods. Before a scan starts, Bluetooth support,
 * Bluetooth being on, runtime permissions and system location are checked in turn, and the first
 * failed check opens a Snackbar, a dialog or a system prompt. One main-looper Handler runs all
 * delayed work, including a single pending connection timeout that sends CONNECTING back to
 * DISCOVERY.
 */
package org.cyvotix.android.cyvotix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.FirmwareRelease;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.screens.adapters.BtDeviceAdapter;
import org.cyvotix.android.cyvotix.screens.adapters.BtFirmwareAdapter;
import org.cyvotix.android.cyvotix.util.FileUtils;

@SuppressWarnings({"MissingPermission"})
public final class BluetoothDropDown {
    private final static String TAG = "CyvoTixBtDrop";
    private final static String LOG_TAG = "BluetoothDropDown";
    // These user-facing strings go to mTvInstructions, mBtScan and the Snackbars. Each show...Ui
    // method picks the set that matches the current Mode or setup step.
    private static final String TEXT_DISCOVERY =
            "Scan for a nearby MultispeQ. Previously paired devices are under Known Devices.";
    private static final String TEXT_DISCOVERING = "Scanning ...";
    private static final String TEXT_CONNECTING = "Connecting to MultispeQ ...";
    private static final String TEXT_CONNECTED = "Paired MultispeQ device";
    private static final String BUTTON_TEXT_CONNECTED_MODE = "Choose Another Device";
    private static final String BUTTON_TEXT_STOP_SCAN = "Stop Scan";
    private static final String BUTTON_TEXT_SCAN_MODE = "Scan Devices";
    private static final String TEXT_FIRMWARE_UPLOAD = "Available Firmware Releases";
    private static final String TEXT_FIRMWARE_UPLOADING = "Firmware Uploading to Device";
    private static final String TEXT_DEVICE_OFF = "MultispeQ switched off and disconnected from the app successfully!";
    private static final String ACTION_ALLOW = "Allow";
    private static final String BUTTON_TEXT_BACK = "Back";

    // battery map
    private final static HashMap<Float, Integer> BATTERY_MAP;

    static {
        // LinkedHashMap keeps insertion order, and updateMultispeqDeviceInfo depends on it. It
        // takes the first entry whose threshold the battery level reaches, so the thresholds must
        // stay listed from highest to lowest. A plain HashMap would iterate in hash order and
        // could pick a lower icon first.
        BATTERY_MAP = new LinkedHashMap<>(6);
        BATTERY_MAP.put(90f, R.drawable.ic_bat_100);
        BATTERY_MAP.put(70f, R.drawable.ic_bat_80);
        BATTERY_MAP.put(45f, R.drawable.ic_bat_60);
        BATTERY_MAP.put(20f, R.drawable.ic_bat_30);
        BATTERY_MAP.put(5f, R.drawable.ic_bat_10);
        BATTERY_MAP.put(0f, R.drawable.ic_bat_00);
    }

    // The pattern writes hour (0-23), minute, second, day of month, month number and year as
    // unpadded numbers, each followed by '+'. For example, 9 hours 5 minutes 7 seconds begins the
    // text as "9+5+7+", and the day, month and year fields follow in the same way.
    private final static DateFormat MULTISPEQ_DATE_FMT = new SimpleDateFormat("H+m+s+d+M+y+", Locale.US);

    static {
        // Fixing the zone to GMT makes the formatted time independent of the phone's own time zone
        // setting.
        MULTISPEQ_DATE_FMT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // Holds the devices reported by the current scan, at most one per address (compared ignoring
    // case) as kept by onDeviceFound. The list is cleared when a scan starts, when the user drops
    // the connected device, and when the device is switched off.
    private final ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();
    // Holds the bonded devices as last read by refreshKnownDevices. It stays empty while Bluetooth
    // is off or scan or connect permissions are missing.
    private final ArrayList<BluetoothDevice> mKnownBluetoothDevices = new ArrayList<>();
    // Maps a device address to its latest signal strength. It only gets an entry when the engine
    // reported a real value, so a device found without RSSI keeps any earlier reading or has none.
    private final Map<String, Integer> mNearbyRssi = new HashMap<>();

    // connect and set state
    private volatile Mode mMode = Mode.DISCOVERY;
    // mMode and mSetupState are volatile because engine callbacks and Handler tasks read and write
    // them outside the code that set them, and each reader needs the latest value. Compound
    // updates are still not atomic.
    private volatile SetupState mSetupState = SetupState.IDLE;
    // This is the device that a connect, a pairing or a reconnect targets. onJsonElementReceived
    // builds the stored MultispeqDevice from it, so it must be set before the info reply arrives
    // in CONNECTING.
    private BluetoothDevice mSelectedDevice = null;

    private App mApp;
    private MainActivity mMainActivity;
    // Bound to the application's main looper, so every task posted here runs on the UI thread and
    // may touch views directly.
    private final Handler mHandler;

    // dropdown views
    private LinearLayout mLayout;
    private FrameLayout mMultispeqDeviceInfoLayout;
    private TextView mMultispeqDeviceInfoTitle;
    private TextView mMultispeqDeviceInfoContent;
    private Button mBtScan, mBtCalibrate, mBtSetTime, mBtCheckFirmwareUpdate;
    private Switch mOffDevice;
    private TextView mTvInstructions;
    private ProgressBar mProgressBar;
    private ViewGroup mLayoutFirmwareUpload;
    private ProgressBar mProgressBarFirmwareUpload;
    private TextView mTvFirmwareProgress;
    private RecyclerView mRecyclerView;
    private RecyclerView mFirmwaresRecyclerView;

    // underlying callbacks
    private final BtDeviceAdapter.IBtSelectListener mBtSelectListener = (device) -> {
        // The tap is stored before any check. If Bluetooth first has to be switched on,
        // onActivityResult for BT_CONNECT_DROPDOWN can then connect to the same device. A null
        // selection clears the stored device and does nothing else.
        mSelectedDevice = device;
        if (device == null) {
            return;
        }
        // Connecting checks only that Bluetooth is on and scan permissions are granted; system
        // location is not checked on this path. When a check fails, only a prompt is shown, and
        // the connect waits for the prompt's result path.
        if (!mMainActivity.isBtEnabled()) {
            // prompt to enable bt
            mMainActivity.enableBt(MainActivity.ActivityRequest.BT_CONNECT_DROPDOWN);
        } else if (!mMainActivity.hasRequiredPermissionsForBluetoothScan()) {
            // prompt for perms
            requestScanPermissions();
        } else {
            // all good (: let's connect
            connect(mSelectedDevice);
        }
    };

    // An install is offered only when the release has a non-empty local path that exists on disk.
    // The confirm dialog then stores the release in mSelectedRelease for the later hex upload.
    private final BtFirmwareAdapter.IFirmwareInstallCallback mFirmwareInstallCallback = (release) -> {
        if (release != null && release.getLocalFile() != null && !release.getLocalFile().isEmpty() && new File(release.getLocalFile()).exists()) {
            showUploadDebugConfirmDialog(release);
        } else {
            Toast.makeText(mMainActivity, "Firmware file is missing or invalid.", Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "Firmware release or its local file is null/invalid.");
        }
    };

    // Field initialisers run in textual order before the constructor body. mBtSelectListener and
    // mFirmwareInstallCallback must therefore stay above these lines, or the adapters would
    // receive null listeners. The constructor's first updateDeviceList also relies on mAdapter
    // already existing.
    private BtDeviceAdapter mAdapter = new BtDeviceAdapter(mBtSelectListener);
    private BtFirmwareAdapter mFirmwareAdapter = new BtFirmwareAdapter(mFirmwareInstallCallback);

    // Receives Bluetooth engine events. Any method that changes views or the device lists wraps
    // that work in runOnUiThread or posts to mHandler, so these methods may be called from non-UI
    // threads.
    private final BluetoothEngine.IBluetoothEngineCallback mBluetoothEngineCallback = new BluetoothEngine.IBluetoothEngineCallback() {

        @Override
        public void onStartDiscovery() {
            // Switches the panel into its scanning look and turns the scan button into a stop
            // button, which stays enabled so the user can stop the scan.
            mMainActivity.runOnUiThread(() -> {
                if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                if (mTvInstructions != null) mTvInstructions.setText(TEXT_DISCOVERING);
                if (mBtScan != null) {
                    mBtScan.setText(BUTTON_TEXT_STOP_SCAN);
                    mBtScan.setEnabled(true);
                }
            });
        }

        @Override
        public void onStopDiscovery() {
            // Resets the panel only while still DISCOVERING. A scan the user stopped has already
            // moved to DISCOVERY and redrawn. A scan that ends after a connection started must not
            // overwrite CONNECTING.
            mMainActivity.runOnUiThread(() -> {
                if (mMode == Mode.DISCOVERING) {
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                }
            });
        }

        @Override
        public void onDevicesFound(ArrayList<BluetoothDevice> foundDevices) {
            // no-op, we use onDeviceFound
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            // Short.MIN_VALUE marks an unknown rssi
            onDeviceFound(device, Short.MIN_VALUE);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
            // The name is read only with BLUETOOTH_CONNECT granted. Without that permission the
            // name stays null and the device is dropped below, so no scan results are listed at
            // all.
            if (device == null) return;

            String deviceName = null;
            try {
                if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    deviceName = device.getName();
                }
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Missing BLUETOOTH_CONNECT for getName in onDeviceFound", e);
                return;
            }

            // Devices with a null or empty name are never added to the list.
            if (deviceName == null || deviceName.isEmpty()) return; // skip unnamed devices

            // The list work runs on the UI thread. Results that arrive after the mode has left
            // DISCOVERING, for example after the user stopped the scan or began connecting, are
            // ignored.
            mMainActivity.runOnUiThread(() -> {
                if (mMode != Mode.DISCOVERING) return;
                if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                if (mRecyclerView != null) mRecyclerView.setVisibility(View.VISIBLE);
                String address = getBluetoothAddressSafe(device);
                // Deduplicates by address, ignoring case. A null address never matches, since
                // equalsIgnoreCase(null) is false, so a device whose address cannot be read is
                // appended again each time it is reported.
                boolean alreadyDiscovered = false;
                for (BluetoothDevice d : mBluetoothDevices) {
                    String existingAddress = getBluetoothAddressSafe(d);
                    if (existingAddress != null && existingAddress.equalsIgnoreCase(address)) {
                        alreadyDiscovered = true;
                        break;
                    }
                }
                if (!alreadyDiscovered) {
                    mBluetoothDevices.add(device);
                }
                // The RSSI is updated even for an already listed device, so the adapter shows the
                // latest reading. The Short.MIN_VALUE sentinel never overwrites a real reading.
                if (address != null && rssi != Short.MIN_VALUE) {
                    mNearbyRssi.put(address, rssi);
                }
                updateDeviceList();
            });
        }

        @Override
        public void onBytesReceived(byte[] bytes, int length) {
        }

        @Override
        public void onDeviceConnected(final BluetoothDevice device) {
            // This callback posts to mHandler instead of the UI thread. In CONNECTING it waits 80
            // ms and then asks the device for its info; the reply completes the connection in
            // onJsonElementReceived. In CONNECTED, a link that comes back during calibration or a
            // firmware install resumes that action after 1 s.
            L.log("on device ready: %s, %s", device.getAddress(), mMode);

            if(mMode == Mode.CONNECTING) {
                mHandler.postDelayed(() -> {
                    L.log("%s: asking device for info", device.getAddress());
                    mApp.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_INFO);
                }, 80);

            } else if(mMode == Mode.CONNECTED) {
                // Only CALIBRATION and INSTALL_FIRMWARE are resumed; every other setup state
                // ignores the reconnect.
                switch (mSetupState) {
                    case CALIBRATION:
                    case INSTALL_FIRMWARE: {
                        mHandler.postDelayed(() -> {
                            // The state is read again when the task runs, because it can change
                            // during the 1 s wait. If the user went back to IDLE in the meantime,
                            // nothing starts.
                            if (mSetupState == SetupState.CALIBRATION) {
                                startCalibrate();
                            } else if (mSetupState == SetupState.INSTALL_FIRMWARE) {
                                startUpdateFirmware();
                            }
                        }, 1000);
                        break;
                    }
                }
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            mMainActivity.runOnUiThread(() -> {
                // The stored device is forgotten only when it is the one that dropped. For
                // example, stored "AA" with disconnected "aa" clears it. With no disconnected
                // address, it is cleared only if App reports no live link. With no stored device,
                // nothing is cleared.
                MultispeqDevice multispeqDevice = mApp.getMultispeqDevice();
                String selectedAddress = multispeqDevice == null ? null : multispeqDevice.getMacAddress();
                String disconnectedAddress = getBluetoothAddressSafe(device);
                // Captured before the mode is reset, so the message can tell a failed attempt from
                // a lost connection.
                boolean wasConnectingToDisconnectedDevice = mMode == Mode.CONNECTING;
                boolean shouldClearStoredDevice = shouldClearStoredDeviceOnDisconnect(selectedAddress, disconnectedAddress,
                        mApp.bluetoothIsConnected());
                if (shouldClearStoredDevice) {
                    mApp.clearMultispeq();
                }
                // A disconnect of some other device while CONNECTED and not connecting leaves the
                // panel as it is, with no message.
                if (shouldClearStoredDevice || wasConnectingToDisconnectedDevice) {
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                    showGenericSnackWithOkButton(wasConnectingToDisconnectedDevice
                            ? "Unable to connect to device."
                            : "Device disconnected.");
                }
            });
        }
    };

    public void reconnectLastDevice() {
        // Reconnects to the stored device's MAC address without scanning. It does nothing when a
        // link is already up, no address is stored, or Bluetooth is off or lacks permissions.
        MultispeqDevice multispeqDevice = mApp.getMultispeqDevice();
        String macAddress = multispeqDevice == null ? null : multispeqDevice.getMacAddress();
        if (!shouldAutoReconnect(mApp.bluetoothIsConnected(), macAddress,
                mMainActivity.hasRequiredPermissionsForBluetoothScan(), mMainActivity.isBtEnabled())) {
            return;
        }

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return;
            }
            // getRemoteDevice throws IllegalArgumentException for a malformed address. That
            // exception, and a SecurityException, are caught below and return the panel to
            // discovery.
            mSelectedDevice = bluetoothAdapter.getRemoteDevice(macAddress);
            // CONNECTING is set before connecting so the info request in onDeviceConnected and the
            // reply in onJsonElementReceived are accepted. The 20 s timeout is shorter than a
            // manual connect's 45 s.
            mMode = Mode.CONNECTING;
            // Removing the pending timeout first keeps only one timeout queued, so an older
            // attempt's timeout cannot end this one early.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 20000);
            showLoading();
            mApp.bluetoothConnect(mSelectedDevice);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "Unable to reconnect the last MultispeQ", e);
            mMode = Mode.DISCOVERY;
            showDiscoverUi();
        }
    }

    // This is a pure check, kept static so it can be tested without views. A MAC that is empty or
    // only whitespace counts as missing. For example, (false, "  ", true, true) gives false, while
    // (false, "AA", true, true) gives true.
    static boolean shouldAutoReconnect(boolean bluetoothConnected,
                                       String macAddress,
                                       boolean hasBluetoothPermissions,
                                       boolean bluetoothEnabled) {
        return !bluetoothConnected
                && macAddress != null
                && !macAddress.trim().isEmpty()
                && hasBluetoothPermissions
                && bluetoothEnabled;
    }

    // One button changes meaning with mMode: it scans from DISCOVERY, stops the scan in
    // DISCOVERING, and in CONNECTED either leaves a setup step or drops the device. CONNECTING has
    // no case; showLoading disables the button in that mode.
    private final View.OnClickListener mOnButtonClickListener = (v) -> {
        if (v == mBtScan) {
            switch (mMode) {
                case DISCOVERY:
                    // start scanning from disconnected
                    if (!mMainActivity.isBtSupported()) {
                        showBtError("This device does not support Bluetooth");
                    } else if (!mMainActivity.isBtEnabled()) {
                        mMainActivity.enableBt(MainActivity.ActivityRequest.BT_SCAN_DROPDOWN);
                    } else if (!mMainActivity.hasRequiredPermissionsForBluetoothScan()) {
                        requestScanPermissions();
                    } else if (!isSystemLocationEnabled()) { // CHECK SYSTEM LOCATION
                        showEnableLocationServicesDialog();
                    } else {
                        // all good (: let's scan
                        mMode = Mode.DISCOVERING;
                        // The mode becomes DISCOVERING before the scan starts, so onDeviceFound
                        // accepts the results and showLoading draws the scanning branch.
                        startScan();
                        showLoading();
                    }
                    break;
                case DISCOVERING:
                    // stop scanning: user clicked the button to interrupt it
                    stopScan();
                    // Setting DISCOVERY here means the engine's later onStopDiscovery sees a mode
                    // other than DISCOVERING and does not redraw a second time.
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                    break;
                case CONNECTED:
                    // user wants to abort current action
                    switch (mSetupState) {
                        // These steps return to the device info view without touching the link.
                        // INSTALL_FIRMWARE has no case, so the button press is ignored while an
                        // install runs.
                        case CALIBRATION:
                        case DATE:
                        case SHOW_FIRMWARE_RELEASES:
                        case DOWNLOAD_FIRMWARE:
                        case FIRMWARE_INSTALL_DONE:
                            mSetupState = SetupState.IDLE;
                            showMultispeqDeviceInfoUi();
                            break;
                        // From the idle info view, the button closes the link, forgets the stored
                        // device, and empties the scan results and RSSI before showing discovery.
                        case IDLE:
                            if(mApp != null){
                                mApp.bluetoothClose();
                                mApp.clearMultispeq();
                            }
                            mMode = Mode.DISCOVERY;
                            mBluetoothDevices.clear();
                            mNearbyRssi.clear();
                            updateDeviceList();
                            showDiscoverUi();
                            break;
                    }
                    break;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnSlideListener = (v, isChecked) -> {
        // The switch acts only when it is turned on, and only while CONNECTED. In every case it is
        // set back to off; the listener fires again with false and this guard ignores that call,
        // so the switch can be used again.
        if (isChecked) {
            if (v == mOffDevice) {
                switch (mMode) {
                    case CONNECTED:
                        if (mApp != null) {
                            mApp.offDevice(); // send commands to actually turn device off
                            mApp.clearMultispeq();
                        }
                        // After the switch-off commands are sent, the stored device is cleared and
                        // the scan results are emptied, so the panel starts discovery from a blank
                        // list.
                        mMode = Mode.DISCOVERY;
                        showDeviceOff();      // update UI for DEVICE OFF state
                        mBluetoothDevices.clear();
                        mNearbyRssi.clear();
                        updateDeviceList();
                        if (mOffDevice != null) mOffDevice.setChecked(false);
                        showGenericSnackWithOkButton(TEXT_DEVICE_OFF);
                        break;
                    default:
                        if (mOffDevice != null) mOffDevice.setChecked(false);
                        break;
                }
            }
        }
    };

    // handle timeouts from connection establishment ...
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout acts only if the attempt is still CONNECTING. Once the device info reply
            // has moved the mode to CONNECTED, or the attempt has failed, a late timeout does
            // nothing.
            if (mMode == Mode.CONNECTING) {
                Log.w(LOG_TAG, "Connection attempt timed out.");
                // just go back to discover
                mMode = Mode.DISCOVERY;
                // The link is closed before the UI is reset, so a connection that completes
                // afterwards is dropped rather than left open without a panel for it.
                mApp.bluetoothClose();
                mMainActivity.runOnUiThread(() -> {
                    showDiscoverUi();
                    showBtError("Connection timed out. Please try again.");
                });
            }
        }
    };

    // This is the one Snackbar tracked at a time. Each method that shows a new Snackbar first
    // dismisses this one if it is visible.
    private Snackbar mSnackBar = null;

    @SuppressWarnings("MissingPermission")
    public BluetoothDropDown(App app, MainActivity activity) {
        mApp = app;
        mMainActivity = activity;
        // The Handler uses the application's main looper, so delayed tasks do not depend on the
        // activity.
        mHandler = new Handler(app.getMainLooper());

        // fetch views
        mLayout = activity.findViewById(R.id.layout_dropdown);
        mMultispeqDeviceInfoLayout = mLayout.findViewById(R.id.layout_bt_device_information);
        mMultispeqDeviceInfoTitle = mMultispeqDeviceInfoLayout.findViewById(R.id.tv_title);
        mMultispeqDeviceInfoContent = mMultispeqDeviceInfoLayout.findViewById(R.id.tv_content);

        mBtScan = mLayout.findViewById(R.id.bt_bt_scan);
        mBtCalibrate = mLayout.findViewById(R.id.bt_calibrate);
        mBtSetTime = mLayout.findViewById(R.id.bt_set_time);
        mBtCheckFirmwareUpdate = mLayout.findViewById(R.id.bt_check_for_updates);
        mOffDevice = mLayout.findViewById(R.id.off_device_btn);

        mTvInstructions = mLayout.findViewById(R.id.tv_bt_instructions);
        mProgressBar = mLayout.findViewById(R.id.progress_bt_scanning);
        mLayoutFirmwareUpload = mLayout.findViewById(R.id.layout_firmware);
        mProgressBarFirmwareUpload = mLayout.findViewById(R.id.progress_bar_firmware);
        mTvFirmwareProgress = mLayout.findViewById(R.id.tv_firmware_upload);
        mRecyclerView = mLayout.findViewById(R.id.rv_bt_devices);
        mFirmwaresRecyclerView = mLayout.findViewById(R.id.rv_bt_firmwares);

        // Initialize the RecyclerView for devices
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(app, RecyclerView.VERTICAL, false));
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.addItemDecoration(new org.cyvotix.android.cyvotix.screens.ui.DividerItemDecoration(activity));
        }

        // Initialize the RecyclerView for firmware releases
        if (mFirmwaresRecyclerView != null) {
            mFirmwaresRecyclerView.setLayoutManager(new LinearLayoutManager(app, RecyclerView.VERTICAL, false));
            mFirmwaresRecyclerView.setAdapter(mFirmwareAdapter);
            mFirmwaresRecyclerView.addItemDecoration(new org.cyvotix.android.cyvotix.screens.ui.DividerItemDecoration(activity));
        }

        // set event listeners
        if (mBtScan != null) mBtScan.setOnClickListener(mOnButtonClickListener);
        if (mOffDevice != null) mOffDevice.setOnCheckedChangeListener(mOnSlideListener);

        if (mBtCheckFirmwareUpdate != null) mBtCheckFirmwareUpdate.setVisibility(View.GONE);

        // update dependent views
        if (mBtCalibrate != null) mBtCalibrate.setVisibility(View.GONE);

        if (mBtSetTime != null) mBtSetTime.setVisibility(View.GONE);

        // The bonded list is loaded before the first updateDeviceList, so known devices appear
        // even before any scan.
        refreshKnownDevices();
        updateDeviceList();

        MultispeqDevice multispeqDevice = app.getMultispeqDevice();
        // The panel opens in CONNECTED only when a link is up and device info is stored. Stored
        // info alone, without a link, opens discovery; reconnecting is left to
        // reconnectLastDevice.
        if (shouldShowConnectedDevice(app.bluetoothIsConnected(), multispeqDevice != null)) {
            mMode = Mode.CONNECTED;
        } else {
            mMode = Mode.DISCOVERY;
        }

        // start state machine
        switch (mMode) {
            case DISCOVERY:
                showDiscoverUi();
                break;
            case CONNECTED:
                showMultispeqDeviceInfoUi();
                break;
            default:
                break;
        }

        // link dialogs
        buildUploadDebugConfirmDialog();
    }

    // Returns null for a null device or when reading the address throws SecurityException. Callers
    // treat null as an unknown address.
    static String getBluetoothAddressSafe(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return null;
        }
        try {
            return bluetoothDevice.getAddress();
        } catch (SecurityException e) {
            Log.e(TAG, "Missing permission for Bluetooth device address", e);
            return null;
        }
    }

    // This is a static rule so it can be tested without the engine. It returns false when no
    // device is stored. It returns true when the addresses match ignoring case. When the
    // disconnected address is unknown, it falls back to whether the link is down.
    static boolean shouldClearStoredDeviceOnDisconnect(String selectedAddress,
                                                      String disconnectedAddress,
                                                      boolean bluetoothConnected) {
        if (selectedAddress == null || selectedAddress.isEmpty()) {
            return false;
        }
        if (disconnectedAddress != null && !disconnectedAddress.isEmpty()) {
            return selectedAddress.equalsIgnoreCase(disconnectedAddress);
        }
        return !bluetoothConnected;
    }

    // Returns true when the back press was used. In a setup step, back returns to the info view
    // and the press is consumed. In IDLE the press is never consumed, so the caller handles it.
    public boolean onBackPressed() {
        switch (mSetupState) {
            case IDLE:
                switch (mMode) {
                    case DISCOVERY:
                        return false;
                    case CONNECTED:
                        return false;
                }
                break;
            default:
                mSetupState = SetupState.IDLE;
                showMultispeqDeviceInfoUi();
                return true;
        }
        return false;
    }

    public void slideUp() {
        // Slides the panel up by 1.1 times the content height from its resting position, so it
        // ends fully above the screen. For example, with a height of 1000 px the panel moves to
        // -1100 px. Any open Snackbar is dismissed and forgotten.
        int h = mMainActivity.findViewById(android.R.id.content).getHeight();
        if(mLayout != null) {
            mLayout.setTranslationY(0f);
            mLayout.animate().translationYBy(h * -1.1f).setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    public void slideDown() {
        // The panel is first placed 1.1 heights above the screen and then animated down by the
        // same amount, ending at translation 0. This mirrors slideUp, which starts from 0.
        int h = mMainActivity.findViewById(android.R.id.content).getHeight();
        if(mLayout != null) {
            mLayout.setTranslationY(-1.1f * h);
            mLayout.setVisibility(View.VISIBLE);
            mLayout.animate().translationYBy(h * 1.1f).setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (!mMainActivity.isBtSupported()) {
            showBtError("This device does not support Bluetooth");
        }
    }

    private boolean isDeviceIdSet(String deviceAddress, String deviceId) {
        try {
            deviceAddress = deviceAddress.substring(6);
            deviceId = deviceId.substring(6);
            return deviceAddress.equalsIgnoreCase(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setDeviceId(BluetoothDevice device) {
        if (device == null) return;

        String[] addr = device.getAddress().split(":");
        if (addr.length != 6) return;

        String hex = addr[2] + addr[3] + addr[4] + addr[5];
        long id = Long.parseLong(hex, 16);
        String cmd = String.format(Locale.US, "set_device_info+%d+\n", id);
        L.log("set device id command: " + cmd);
        mApp.bluetoothWrite(cmd.getBytes());
    }

    private void setTime() {
        mSetupState = SetupState.DATE;
        String time = MULTISPEQ_DATE_FMT.format(new Date());
        String ts = String.format(Locale.US, "set_date+%s", time);
        mApp.bluetoothWrite(ts.getBytes());
    }

    private void startScan() {
        // Results and RSSI are cleared and the list is redrawn before scanning, so readings from
        // an earlier scan never mix with the new one.
        mBluetoothDevices.clear();
        mNearbyRssi.clear();
        refreshKnownDevices();
        updateDeviceList();
        mApp.bluetoothScan(true);
    }

    private void stopScan() {
        mApp.bluetoothScan(false);
    }

    // Shows a short-lived (LENGTH_LONG) error Snackbar and replaces any visible one. Without
    // mLayout the error is only logged.
    private void showBtError(String error) {
        Log.e(TAG, "showBtError: " + error);
        if (mLayout == null) {
            Log.e(TAG, "showBtError: mLayout is null, cannot show Snackbar for error: " + error);
            return;
        }
        // Dismiss if one is already shown to prevent multiple error Snackbars
        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(TAG, "showBtError: Dismissing existing mSnackBar before showing error.");
            mSnackBar.dismiss();
        }
        mSnackBar = Snackbar.make(mLayout, error, Snackbar.LENGTH_LONG);
        mSnackBar.show();
        Log.d(TAG, "showBtError: Displayed error Snackbar with message: " + error + ", hashCode: " + mSnackBar.hashCode());
    }

    // This Snackbar stays until the user taps OK or another Snackbar replaces it. The empty action
    // exists only to show the OK button; Snackbar dismisses itself on an action tap.
    private void showGenericSnackWithOkButton(String message) {
        if (mLayout == null) return;
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        }
        mSnackBar = Snackbar.make(mLayout, message, Snackbar.LENGTH_INDEFINITE);
        mSnackBar.setAction("OK", v -> {
            // the snackbar dismisses itself
        });
        mSnackBar.show();
    }

    // The caller registers this with the Bluetooth engine. Every engine event for the panel passes
    // through this one object.
    public BluetoothEngine.IBluetoothEngineCallback getBluetoothEngineCallback() {
        return mBluetoothEngineCallback;
    }

    // Handles the result of the Bluetooth-enable prompt. Any visible Snackbar is dismissed first.
    public void onActivityResult(MainActivity.ActivityRequest request, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult: Entered. Request: " + request);

        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(LOG_TAG, "onActivityResult: Dismissing existing mSnackBar.");
            mSnackBar.dismiss();
            mSnackBar = null;
        }

        // A refused prompt for either request returns the panel to discovery and ends here, so the
        // pending scan or connect is abandoned.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(LOG_TAG, "onActivityResult: result not OK for " + request);
            if (request == MainActivity.ActivityRequest.BT_SCAN_DROPDOWN) {
                mMode = Mode.DISCOVERY;
                showDiscoverUi();
            } else if (request == MainActivity.ActivityRequest.BT_CONNECT_DROPDOWN) {
                mMode = Mode.DISCOVERY;
                showDiscoverUi();
            }
            return;
        }

        // short delay before re-checking Bluetooth and location state
        mHandler.postDelayed(() -> {
            // Runs 250 ms later on the main looper. It re-checks permissions, then Bluetooth, then
            // location, and prompts at the first failure, so the flow continues from that prompt's
            // own result. Only when all three pass does it scan or connect, depending on which
            // request started it.
            Log.d(LOG_TAG, "onActivityResult (250ms delayed) for request: " + request + ", resultCode: RESULT_OK");

            if (!mMainActivity.hasRequiredPermissionsForBluetoothScan()) {
                Log.w(LOG_TAG, "onActivityResult (delayed): App permissions missing. Calling requestScanPermissions.");
                requestScanPermissions();
                return;
            }

            if (!mMainActivity.isBtEnabled()) {
                Log.w(LOG_TAG, "onActivityResult (delayed): Bluetooth is reported as not enabled. Prompting again.");
                mMainActivity.enableBt(MainActivity.ActivityRequest.BT_SCAN_DROPDOWN);
                return;
            }

            if (!isSystemLocationEnabled()) {
                Log.w(LOG_TAG, "onActivityResult (delayed): System Location reported as OFF. Calling showEnableLocationServicesDialog().");
                showEnableLocationServicesDialog();
                return;
            }

            Log.d(LOG_TAG, "onActivityResult (delayed): All checks passed.");
            if (request == MainActivity.ActivityRequest.BT_SCAN_DROPDOWN) {
                mMode = Mode.DISCOVERING;
                startScan();
                showLoading();
            } else if (request == MainActivity.ActivityRequest.BT_CONNECT_DROPDOWN) {
                // Connecting uses the device stored when the user tapped it. If that was cleared,
                // the panel falls back to discovery instead of connecting to nothing.
                if (mSelectedDevice != null) {
                    connect(mSelectedDevice);
                } else {
                    Log.e(LOG_TAG, "onActivityResult (delayed) for BT_CONNECT_DROPDOWN: mSelectedDevice is null.");
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                }
            }
        }, 250);
    }

    // Starts a connection only for a bonded device; an unbonded one first gets the pairing dialog.
    // Any failure here, from missing permission, a SecurityException or another exception, shows
    // an error and returns the panel to discovery.
    private void connect(BluetoothDevice device) {
        if (device == null) return;
        L.log("connecting to bluetooth device: %s", device.getAddress());

        // BLUETOOTH_CONNECT is checked before getBondState and bluetoothConnect, because both
        // calls need it.
        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(LOG_TAG, "Attempting to connect without BLUETOOTH_CONNECT permission.");
            showBtError("Bluetooth Connect permission missing.");
            mMode = Mode.DISCOVERY;
            showDiscoverUi();
            return;
        }

        try {
            int bondState = device.getBondState(); // This can also throw SecurityException
            if (bondState != BluetoothDevice.BOND_BONDED) {
                showPairingHint(device);
            } else {
                // The mode becomes CONNECTING right after the connect request, together with a 45
                // s timeout. onDeviceConnected must see CONNECTING to send the info request.
                mApp.bluetoothConnect(device);
                mMode = Mode.CONNECTING;
                // Removing first keeps a single timeout pending, so an earlier attempt's cannot
                // cut this one short.
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.postDelayed(mTimeoutRunnable, 45000);
                showLoading();
            }
        } catch (SecurityException se) {
            Log.e(LOG_TAG, "SecurityException during connect operations: " + se.getMessage());
            showBtError("Permission issue during connection.");
            mMode = Mode.DISCOVERY;
            showDiscoverUi();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception during connect: " + e.getMessage());
            showBtError("Failed to initiate connection.");
            mMode = Mode.DISCOVERY;
            showDiscoverUi();
        }
    }

    private void showPairingHint(BluetoothDevice device) {
        // Falls back to "the device" when the name cannot be read for lack of permission. With the
        // permission, the text uses whatever getName returns.
        String deviceName = "the device";
        try {
            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                deviceName = device.getName();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Missing BLUETOOTH_CONNECT for getName in showPairingHint", e);
        }

        new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle)
                .setTitle("Bluetooth pairing required")
                .setMessage("Your Android device is not yet paired with " + deviceName
                        + ". Use PIN 1234 if prompted. The app will connect automatically after pairing.")
                .setPositiveButton("CONTINUE", (dialog, which) -> {
                    // The pairing path gets a 60 s timeout, longer than a plain connect, to leave
                    // time for the system pairing prompt. The connect is requested directly,
                    // without waiting for bonding to finish.
                    mMode = Mode.CONNECTING;
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mHandler.postDelayed(mTimeoutRunnable, 60000);
                    showLoading();
                    mApp.bluetoothConnect(device);
                })
                .setNegativeButton("CANCEL", (dialog, which) -> {
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                })
                .show();
    }

    private void showDiscoverUi() {
        // Resets every panel view to the discovery layout: the device list is visible, and the
        // info, firmware and progress views are hidden.
        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.GONE);
        if (mTvInstructions != null) mTvInstructions.setText(TEXT_DISCOVERY);
        if (mBtScan != null) {
            mBtScan.setEnabled(true);
            mBtScan.setText(BUTTON_TEXT_SCAN_MODE);
        }
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(View.VISIBLE);
        if (mFirmwaresRecyclerView != null) mFirmwaresRecyclerView.setVisibility(View.GONE);

        // If permissions and BT are OK, then refresh and update lists.
        if (mMainActivity.hasRequiredPermissionsForBluetoothScan() && mMainActivity.isBtEnabled()) {
            BluetoothManager btManager = (BluetoothManager) mMainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null && btManager.getAdapter() != null) {
                if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    refreshKnownDevices();
                    updateDeviceList();
                    return;
                }
            }
        }
    }

    private void refreshKnownDevices() {
        // The list is cleared first, so any failed check or exception below leaves it empty rather
        // than stale.
        mKnownBluetoothDevices.clear();
        if (!mMainActivity.hasRequiredPermissionsForBluetoothScan() || !mMainActivity.isBtEnabled()) {
            return;
        }

        BluetoothManager btManager = (BluetoothManager) mMainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null || btManager.getAdapter() == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            Set<BluetoothDevice> bondedDevices = btManager.getAdapter().getBondedDevices();
            if (bondedDevices != null) {
                mKnownBluetoothDevices.addAll(bondedDevices);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Unable to load paired Bluetooth devices", e);
        }
    }

    private void updateDeviceList() {
        // The stored device's address, or null when none is stored, is passed along so the adapter
        // can tell which listed device is the connected one.
        if (mAdapter == null) return; // Guard against adapter not being initialized

        MultispeqDevice connectedDevice = mApp.getMultispeqDevice();
        String connectedDeviceAddress = connectedDevice == null ? null : connectedDevice.getMacAddress();

        mAdapter.update(mBluetoothDevices, mKnownBluetoothDevices, mNearbyRssi, connectedDeviceAddress);
    }

    private void showMultispeqDeviceInfoUi() {
        // The info text and battery icon are refreshed before the info layout is shown, so the
        // layout never shows values from an earlier device.
        updateMultispeqDeviceInfo();
        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.GONE);
        if (mTvInstructions != null) mTvInstructions.setText(TEXT_CONNECTED);
        if (mBtScan != null) {
            mBtScan.setEnabled(true);
            mBtScan.setText(BUTTON_TEXT_CONNECTED_MODE);
        }
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(View.GONE);
        if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.VISIBLE);
        if (mFirmwaresRecyclerView != null) mFirmwaresRecyclerView.setVisibility(View.GONE);

        // update dependent views
        if (mBtCalibrate != null) mBtCalibrate.setVisibility(View.GONE);
    }

    // Looks like the discovery layout but does not reload bonded devices. The caller empties the
    // scan list afterwards.
    private void showDeviceOff() {
        if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.GONE);
        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.GONE);
        if (mTvInstructions != null) mTvInstructions.setText(TEXT_DISCOVERY);
        if (mBtScan != null) {
            mBtScan.setEnabled(true);
            mBtScan.setText(BUTTON_TEXT_SCAN_MODE);
        }
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(View.VISIBLE);
        if (mFirmwaresRecyclerView != null) mFirmwaresRecyclerView.setVisibility(View.GONE);
    }

    private void showFirmwareUpdateUi() {
        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.GONE);
        if (mTvInstructions != null) mTvInstructions.setText(TEXT_FIRMWARE_UPLOAD);
        if (mBtScan != null) {
            mBtScan.setEnabled(true);
            mBtScan.setText(BUTTON_TEXT_BACK);
        }
        if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(View.GONE);
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        if (mFirmwaresRecyclerView != null) mFirmwaresRecyclerView.setVisibility(View.GONE);
    }

    // Changes only three views and leaves the rest as the confirm dialog found them: the
    // instructions text, the hidden firmware list and the visible upload progress block.
    private void showFirmwareUploadingUi() {
        if (mFirmwaresRecyclerView != null) mFirmwaresRecyclerView.setVisibility(View.GONE);
        if (mTvInstructions != null) mTvInstructions.setText(TEXT_FIRMWARE_UPLOADING);
        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.VISIBLE);
    }

    // Draws according to mMode, so callers must set the mode first. DISCOVERING and CONNECTING
    // share a layout with the spinner shown and the list hidden; only CONNECTING disables the scan
    // button. In every mode the firmware block is hidden at the end.
    private void showLoading() {
        // update dependent views
        switch (mMode) {
            case DISCOVERY:
                showDiscoverUi();
                break;
            case DISCOVERING:
                if (mTvInstructions != null) mTvInstructions.setText(TEXT_DISCOVERING);
                if (mBtScan != null) {
                    mBtScan.setText(BUTTON_TEXT_STOP_SCAN);
                    mBtScan.setEnabled(true);
                }
                if (mRecyclerView != null) mRecyclerView.setVisibility(View.GONE);
                if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.GONE);
                if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                if (mTvInstructions != null) mTvInstructions.setText(TEXT_CONNECTING);
                if (mBtScan != null) {
                    mBtScan.setText(BUTTON_TEXT_SCAN_MODE);
                    mBtScan.setEnabled(false);
                }
                if (mRecyclerView != null) mRecyclerView.setVisibility(View.GONE);
                if (mMultispeqDeviceInfoLayout != null) mMultispeqDeviceInfoLayout.setVisibility(View.GONE);
                if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                break;
            case CONNECTED:
                showMultispeqDeviceInfoUi();
                break;
        }

        if (mLayoutFirmwareUpload != null) mLayoutFirmwareUpload.setVisibility(View.GONE);
    }

    private void updateMultispeqDeviceInfo() {
        MultispeqDevice multispeqDevice = mApp.getMultispeqDevice();
        // Does nothing without a stored device or the info layout, so the panel keeps its previous
        // text and icon.
        if (multispeqDevice == null || mMultispeqDeviceInfoLayout == null) return;

        String info = String.format("DEVICE-ID: %s\nVERSION: %s\nFIRMWARE: %s", multispeqDevice.getDeviceId(),
                multispeqDevice.getDeviceVersion(), multispeqDevice.getFirmwareVersion());
        int battery = multispeqDevice.getDeviceBattery();
        L.log("bat: %d", battery);
        // thresholds are ordered from high to low: pick the first one the battery level reaches
        for (Map.Entry<Float, Integer> entry : BATTERY_MAP.entrySet()) {
            // Picks the first threshold the level reaches, going from high to low. For example, 50
            // fails 90 and 70, passes 45, and shows ic_bat_60, while 3 falls through to the 0
            // entry. A negative level matches no entry and leaves the icon unchanged.
            if (battery >= entry.getKey()) {
                ImageView batteryView = mMultispeqDeviceInfoLayout.findViewById(R.id.iv_battery);
                if (batteryView != null) batteryView.setImageResource(entry.getValue());
                break;
            }
        }
        if (mMultispeqDeviceInfoContent != null) mMultispeqDeviceInfoContent.setText(info);

        String title = "MultispeQ Device";
        try {
            // The title falls back to "MultispeQ Device" when BLUETOOTH_CONNECT is missing or the
            // stored name is null.
            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && multispeqDevice.getName() != null) {
                title = multispeqDevice.getName();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Missing BLUETOOTH_CONNECT for getName in updateMultispeqDeviceInfo", e);
        }
        if (mMultispeqDeviceInfoTitle != null) mMultispeqDeviceInfoTitle.setText(title);
    }

    public boolean isBusy() {
        // Busy means a scan or a connection attempt is in progress. Both setup steps and the idle
        // connected state count as not busy.
        return mMode == Mode.DISCOVERING || mMode == Mode.CONNECTING;
    }

    public void onRequestPermissionsResult(MainActivity.PermissionRequest request, boolean granted) {
        Log.d(TAG, "onRequestPermissionsResult: CALLED. Request: " + request + ", Granted: " + granted + ". Current mSnackBar hashCode: " + (mSnackBar != null ? mSnackBar.hashCode() : "null"));

        // The current Snackbar is taken out of the field before anything else runs, so a Snackbar
        // shown later by this method's own flow is not the one dismissed by the posted task below.
        Snackbar snackbarThatTriggeredRequest = mSnackBar;
        mSnackBar = null;

        if (snackbarThatTriggeredRequest != null) {
            Log.d(TAG, "onRequestPermissionsResult: Captured snackbarThatTriggeredRequest, hashCode: " + snackbarThatTriggeredRequest.hashCode() + ", isShown: " + snackbarThatTriggeredRequest.isShown());
            // The dismissal is posted rather than done at once, and the Snackbar is re-checked
            // when the task runs. By then it may already have closed itself.
            mHandler.post(() -> {
                if (snackbarThatTriggeredRequest.isShown()) {
                    Log.d(TAG, "onRequestPermissionsResult (handler): Dismissing snackbarThatTriggeredRequest, hashCode: " + snackbarThatTriggeredRequest.hashCode());
                    snackbarThatTriggeredRequest.dismiss();
                } else {
                    Log.d(TAG, "onRequestPermissionsResult (handler): snackbarThatTriggeredRequest (hashCode: " + snackbarThatTriggeredRequest.hashCode() + ") was not shown or already dismissed by the time handler ran.");
                }
            });
        } else {
            Log.d(TAG, "onRequestPermissionsResult: snackbarThatTriggeredRequest was null (mSnackBar was already null or was not set for this permission flow).");
        }

        // Only results for LOC_DROPDOWN are handled here. Other permission requests are ignored
        // apart from the Snackbar cleanup above.
        if (request == MainActivity.PermissionRequest.LOC_DROPDOWN) {
            if (granted) {
                Log.i(TAG, "onRequestPermissionsResult: App Location/Nearby permissions GRANTED for LOC_DROPDOWN.");
                if (mMainActivity.isBtSupported()) {
                    if (mMainActivity.isBtEnabled()) {
                        // The scan starts 250 ms after the grant. Before that, it dismisses any
                        // Snackbar shown in the meantime and checks system location again, so a
                        // scan never starts while location is off.
                        mHandler.postDelayed(() -> {
                            if (mSnackBar != null && mSnackBar.isShown()) {
                                Log.w(TAG, "onRequestPermissionsResult (granted, delayed): A mSnackBar (hashCode: " + mSnackBar.hashCode() + ") is unexpectedly shown. Dismissing it.");
                                mSnackBar.dismiss();
                                mSnackBar = null;
                            }

                            if (!isSystemLocationEnabled()) {
                                Log.w(TAG, "onRequestPermissionsResult (granted, delayed): System Location is OFF. Calling showEnableLocationServicesDialog().");
                                showEnableLocationServicesDialog();
                            } else {
                                Log.d(TAG, "onRequestPermissionsResult (granted, delayed): System Location is ON. Starting scan.");
                                mMode = Mode.DISCOVERING;
                                startScan();
                                showLoading();
                            }
                        }, 250);
                    } else {
                        mMainActivity.enableBt(MainActivity.ActivityRequest.BT_SCAN_DROPDOWN);
                    }
                } else {
                    showBtError("This device does not support Bluetooth");
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                }
            } else {
                Log.w(TAG, "onRequestPermissionsResult: App Location/Nearby permissions DENIED for LOC_DROPDOWN.");
                // re-evaluate: either prompt again or guide the user to the app settings
                Log.d(TAG, "onRequestPermissionsResult: DENIED - Calling requestScanPermissions() to re-evaluate and prompt.");
                // After a denial, requestScanPermissions runs again. It either offers the system
                // prompt once more or, if the permission now counts as permanently denied, points
                // the user to App Settings.
                requestScanPermissions();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestScanPermissions() {
        Log.d(TAG, "requestScanPermissions: CALLED");

        if (mLayout == null) {
            Log.e(TAG, "requestScanPermissions: mLayout is null, cannot show Snackbar.");
            return;
        }
        if (mMainActivity == null) {
            Log.e(TAG, "requestScanPermissions: mMainActivity is null, cannot check permissions or request.");
            return;
        }

        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(TAG, "requestScanPermissions: Dismissing existing mSnackBar (hashCode: " + mSnackBar.hashCode() + ").");
            mSnackBar.dismiss();
        }
        // The field is always cleared here, even when nothing was visible, so a stale reference
        // cannot be mistaken for the new prompt.
        mSnackBar = null;

        // When every permission is already granted, the method returns with no Snackbar, so the
        // caller's flow decides what happens next.
        if (mMainActivity.hasRequiredPermissionsForBluetoothScan()) {
            Log.d(TAG, "requestScanPermissions: All required permissions are already granted. No Snackbar needed.");
            return;
        }

        boolean needsAppSettings = false;
        String permissionPromptText = "Location and Nearby Devices";
        String permissionToInspect = "Unknown";

        // A permission counts as "don't ask again" when it is not granted, the system gives no
        // rationale, and it has been asked for before. On first ask,
        // shouldShowRequestPermissionRationale is also false, and the isFirstTimeAskingPermission
        // check is what tells those two cases apart.
        if (ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !mMainActivity.isFirstTimeAskingPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "requestScanPermissions: Fine Location seems to be 'Don't Ask Again'.");
            permissionToInspect = "Location";
            needsAppSettings = true;
        }

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist as runtime permissions only from Android 12
        // (API 31), so they are inspected only there. The first blocked permission found names the
        // settings message; later checks are skipped once needsAppSettings is set.
        if (!needsAppSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.BLUETOOTH_SCAN)
                    && !mMainActivity.isFirstTimeAskingPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                Log.d(TAG, "requestScanPermissions: Bluetooth Scan seems to be 'Don't Ask Again'.");
                permissionToInspect = "Bluetooth Scan";
                needsAppSettings = true;
            }
            if (!needsAppSettings && ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT)
                    && !mMainActivity.isFirstTimeAskingPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                Log.d(TAG, "requestScanPermissions: Bluetooth Connect seems to be 'Don't Ask Again'.");
                permissionToInspect = "Bluetooth Connect";
                needsAppSettings = true;
            }
        }

        if (needsAppSettings) {
            Log.w(TAG, "requestScanPermissions: Guiding user to App Settings due to 'Don't Ask Again' for " + permissionToInspect + " permission(s).");
            String appSettingsMessage = "Bluetooth scanning requires permissions (including " + permissionToInspect +
                    ") that were previously denied. Please enable all required permissions (Location, Nearby Devices/Bluetooth on Android 12+) in App Settings. Also ensure System Location is on.";

            // The App Settings path never opens the system prompt. It only opens this app's
            // details page, and the user must grant the permissions there.
            mSnackBar = Snackbar.make(mLayout, appSettingsMessage, Snackbar.LENGTH_INDEFINITE);
            mSnackBar.setAction("APP SETTINGS", v -> {
                Log.d(TAG, "requestScanPermissions: APP SETTINGS tapped.");
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mMainActivity.getPackageName(), null));
                mMainActivity.startActivity(intent);
                if(mSnackBar != null && mSnackBar.isShown()){
                    mSnackBar.dismiss();
                }
                mSnackBar = null;
            });
        } else {
            Log.d(TAG, "requestScanPermissions: Proceeding with normal permission request prompt.");
            String message = "Bluetooth scanning requires " + permissionPromptText + " permissions (on Android 12+). Please grant these. Also, ensure System Location Services are enabled in your device settings.";

            mSnackBar = Snackbar.make(mLayout, message, Snackbar.LENGTH_INDEFINITE);
            // The hash code identifies this Snackbar, so the Allow action can tell whether
            // mSnackBar still refers to it or has been replaced.
            final int permissionSnackBarHashCode = mSnackBar.hashCode();

            mSnackBar.setAction(ACTION_ALLOW, v -> {
                Log.d(TAG, "requestScanPermissions: 'Allow' action tapped on permission Snackbar, expected hashCode: " + permissionSnackBarHashCode);
                // Whichever Snackbar the field holds is dismissed and cleared before the request,
                // in each branch, so no prompt stays on screen over the system dialog.
                if (mSnackBar != null && mSnackBar.hashCode() == permissionSnackBarHashCode) {
                    if (mSnackBar.isShown()) {
                        Log.d(TAG, "requestScanPermissions: 'Allow' onClick - Dismissing snackbar " + permissionSnackBarHashCode);
                        mSnackBar.dismiss();
                    }
                    mSnackBar = null;
                } else if (mSnackBar != null) {
                    Log.w(TAG, "requestScanPermissions: 'Allow' onClick - mSnackBar (hashCode: " + mSnackBar.hashCode() + ") is different or was already dismissed. Expected: " + permissionSnackBarHashCode);
                    if (mSnackBar.isShown()) { mSnackBar.dismiss(); }
                    mSnackBar = null;
                } else {
                    Log.d(TAG, "requestScanPermissions: 'Allow' onClick - mSnackBar was already null.");
                }

                // All scan permissions are marked as asked before requesting, so a later denial is
                // read as "don't ask again" instead of a first ask. The grant or denial returns
                // through onRequestPermissionsResult with LOC_DROPDOWN.
                mMainActivity.setAllScanPermissionsAsked();
                mMainActivity.requestRequiredPermissionsForBluetoothScan(mMainActivity, MainActivity.PermissionRequest.LOC_DROPDOWN);
            });
        }

        if (mSnackBar != null) {
            Log.d(TAG, "requestScanPermissions: Showing new Snackbar, hashCode: " + mSnackBar.hashCode());
            mSnackBar.show();
        } else {
            Log.w(TAG, "requestScanPermissions: mSnackBar is null at the end. No prompt will be shown. This is okay if permissions were already granted.");
        }
    }

    // Returns false when there is no LocationManager. From API 28 it uses isLocationEnabled. Older
    // versions read the LOCATION_MODE secure setting, and a missing setting counts as off.
    private boolean isSystemLocationEnabled() {
        LocationManager locationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            try {
                int locationMode = Settings.Secure.getInt(mMainActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                Log.w(LOG_TAG, "Could not determine location mode.", e);
                return false;
            }
        }
    }

    // Any visible Snackbar is dismissed first. The dialog cannot be cancelled, so the user must
    // pick one button. "Open Settings" leaves the mode unchanged, and the user has to press scan
    // again on return. "Cancel" returns to discovery.
    private void showEnableLocationServicesDialog() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(LOG_TAG, "showEnableLocationServicesDialog: Dismissing mSnackBar.");
            mSnackBar.dismiss();
            mSnackBar = null;
        }

        new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle)
                .setTitle("Location Services Disabled")
                .setMessage("Bluetooth scanning requires device location services to be enabled. Please enable them in system settings.")
                .setCancelable(false)
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mMainActivity.startActivity(settingsIntent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Toast.makeText(mMainActivity, "Scanning requires system location to be enabled.", Toast.LENGTH_LONG).show();
                    mMode = Mode.DISCOVERY;
                    showDiscoverUi();
                })
                .show();
    }

    public void onJsonMalformed() {
        Log.e(LOG_TAG, "Malformed JSON received from device.");
        // A malformed reply matters only during a connection attempt. It cancels the timeout and
        // returns to discovery. In other modes it is only logged.
        mMainActivity.runOnUiThread(() -> {
            if (mMode == Mode.CONNECTING) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                }
                showBtError("Error reading device information.");
                mMode = Mode.DISCOVERY;
                showDiscoverUi();
            }
        });
    }

    public void onPlainTextParsed(String line) {
        // Each call first resets mSetupState to IDLE. Only the hex-lines branch sets it back to
        // INSTALL_FIRMWARE, so after a reply the state reflects the last token handled.
        mSetupState = SetupState.IDLE;
        L.log("bt dropdown received: %s", line);

        // Text is buffered across calls and only complete lines are handled. For example,
        // "abc\nde" handles "abc\n" and keeps "de" until a later call brings its newline.
        mStringBuilder.append(line);
        for (; ; ) {
            int newline = mStringBuilder.indexOf("\n");
            if (newline >= 0) {
                // Each token includes its trailing newline. The parsing below relies on that when
                // it cuts off the last character.
                String token = mStringBuilder.subSequence(0, newline + 1).toString();
                L.log("line received: %s", token);
                mStringBuilder.delete(0, newline + 1);

                if (token.contains("waiting for :flash")) {
                    String str = ":flash ";
                    int startIndex = token.indexOf(str);
                    startIndex += str.length();
                    // Takes the text after ":flash " up to, but not including, the final newline.
                    // For example, "waiting for :flash 512\n" yields "512".
                    String intToken = token.substring(startIndex, token.length() - 1);
                    try {
                        // The parsed number only gates whether ":flash" plus mLines is sent; its
                        // value is not kept. mLines is the line count of the last hex file loaded,
                        // or 0 if none was. ":flash\n" is written whether or not parsing
                        // succeeded.
                        Integer.valueOf(intToken);
                        mApp.bluetoothWrite((":flash " + mLines + "\n").getBytes());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    mApp.bluetoothWrite(":flash\n".getBytes());
                } else if (token.contains("waiting for intel hex lines")) {
                    // The device is ready for the hex file. The selected release is checked again
                    // before reading, because the file may have been deleted since the confirm
                    // dialog. Any failure turns plain mode off and returns to the info view.
                    mSetupState = SetupState.INSTALL_FIRMWARE;

                    // loads selected file
                    try {
                        if (mSelectedRelease == null || mSelectedRelease.getLocalFile() == null ||
                                mSelectedRelease.getLocalFile().isEmpty() || !new File(mSelectedRelease.getLocalFile()).exists()) {
                            Log.e(LOG_TAG, "Selected firmware release is invalid or file not found.");
                            mMode = Mode.CONNECTED;
                            mSetupState = SetupState.IDLE;
                            if (mApp.bluetoothIsConnected()) mApp.btEnablePlainMode(false);
                            showMultispeqDeviceInfoUi();
                            Toast.makeText(mMainActivity, "Error updating Firmware: Hex File not found", Toast.LENGTH_SHORT).show();
                            return; // Exit if file is invalid
                        }

                        String firmwareContent = FileUtils.file2String(mSelectedRelease.getLocalFile());
                        L.log("fw char count: %d", firmwareContent.length());
                        // Trimming removes the trailing newline before splitting, so the last
                        // element is not an empty line. Each line is sent with its newline put
                        // back.
                        String[] lines = firmwareContent.trim().split("\n");
                        // The line count is stored for the device's later ":flash" prompt, which
                        // expects the number of lines sent.
                        mLines = lines.length;
                        L.log("lines: %d", mLines);
                        L.log("writing to bt");
                        int c = 0;
                        for (String hexLine : lines) {
                            hexLine = hexLine + "\n";
                            ++c;
                            // The 2 ms pause runs on the thread that delivered this callback,
                            // between every write, so sending N lines blocks that thread for at
                            // least 2N ms.
                            Thread.sleep(2);
                            mApp.bluetoothWrite(hexLine.getBytes());
                            updateFirmwareProgress((float) c / (float) lines.length);
                        }
                    } catch (IOException | InterruptedException e) {
                        Log.e(LOG_TAG, "Error during firmware flashing: " + e.getMessage());
                        mMode = Mode.CONNECTED;
                        mSetupState = SetupState.IDLE; // Reset state on error
                        if (mApp.bluetoothIsConnected()) mApp.btEnablePlainMode(false);
                        showMultispeqDeviceInfoUi();
                        Toast.makeText(mMainActivity, "Error updating Firmware: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                } else if (token.contains("begins...")) {
                    // The device is restarting after the upload, so the panel goes back to
                    // CONNECTING. After 5 s it turns plain mode off and asks for info again, and
                    // the reply rebuilds the stored device through onJsonElementReceived. A 45 s
                    // timeout covers a device that never answers.
                    mMode = Mode.CONNECTING;
                    if (mApp.getMultispeqDevice() != null && mApp.getMultispeqDevice().getMacAddress() != null) {
                        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            mSelectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mApp.getMultispeqDevice().getMacAddress());
                            mHandler.postDelayed(() -> { // Delay before requesting info
                                if(mApp.bluetoothIsConnected()) mApp.btEnablePlainMode(false); // Disable plain mode
                                mApp.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_INFO);
                            }, 5000); // 5-second delay
                            mHandler.postDelayed(mTimeoutRunnable, 45000); // Set timeout for reconnection
                            mMainActivity.runOnUiThread(this::showLoading);
                        } else {
                            Log.e(LOG_TAG, "BLUETOOTH_CONNECT permission missing to get remote device after firmware update.");
                            mMode = Mode.DISCOVERY;
                            mMainActivity.runOnUiThread(this::showDiscoverUi);
                            // Without BLUETOOTH_CONNECT the reconnect is not attempted, and the
                            // panel returns to discovery with an error.
                            showBtError("Connect permission missing.");
                        }
                    } else {
                        Log.e(LOG_TAG, "Cannot re-initiate connection after firmware update: no device info.");
                        mMode = Mode.DISCOVERY;
                        mMainActivity.runOnUiThread(this::showDiscoverUi);
                    }

                }
            } else {
                // exit loop
                break;
            }
        }
    }

    public void onJsonElementReceived(JsonElement data) {
        L.log("bluetoothdropdown onJsonElementReceived, Mode: " + mMode);
        // Device JSON completes a connection only in CONNECTING. Then the timeout is cancelled
        // first, so a slow parse cannot be cut short. In CONNECTED the data is handed to the setup
        // handler, and in the other modes it is ignored.
        if (mMode == Mode.CONNECTING) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            // The Gson element is written back to text and parsed as an org.json object, so the
            // opt* methods can supply defaults for missing fields.
            String jsonStr = App.GSON.toJson(data);
            try {
                JSONObject msg = new JSONObject(jsonStr);
                String reportedDeviceName = msg.optString("device_name", "");
                String bluetoothDeviceName = "Unknown Device";

                if (mSelectedDevice != null && ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && mSelectedDevice.getName() != null) {
                    bluetoothDeviceName = mSelectedDevice.getName();
                }

                // Missing fields get defaults: "???" for the device id, the manufacture date read
                // from "manufacture_date" and then "device_manufacture", a battery of 100 and a
                // version of "unknown". The device's own reported name is used over the Bluetooth
                // name unless it is empty.
                MultispeqDevice connectDevice = new MultispeqDevice(
                        bluetoothDeviceName,
                        mSelectedDevice.getAddress(),
                        mSelectedDevice.getType(),
                        msg.optString("device_id", "???"),
                        msg.optString("manufacture_date", msg.optString("device_manufacture", "???")),
                        reportedDeviceName.isEmpty() ?
                                bluetoothDeviceName : reportedDeviceName,
                        msg.optString("firmware_version"),
                        msg.optString("device_firmware"),
                        msg.optInt("device_battery", 100),
                        msg.optString("device_version", "unknown")
                );
                // The device is stored before the mode becomes CONNECTED, so
                // showMultispeqDeviceInfoUi finds it when it runs on the UI thread.
                mApp.updateMultispeq(connectDevice);
                mMode = Mode.CONNECTED;
                mMainActivity.runOnUiThread(this::showMultispeqDeviceInfoUi);
            } catch (JSONException | SecurityException e) {
                Log.e(LOG_TAG, "Error processing device info: " + e.getMessage());
                mMode = Mode.DISCOVERY;
                mMainActivity.runOnUiThread(this::showDiscoverUi);
            }

        } else if (mMode == Mode.CONNECTED) {
            // handle based on setup state
            handleSetupState(data);
        }
    }

    private void handleSetupState(JsonElement data) {
    }

    // DISCOVERY is idle with the list shown, DISCOVERING is a running scan, CONNECTING waits for
    // the link and the device's info reply, and CONNECTED has a stored device.
    private enum Mode {
        DISCOVERY,
        DISCOVERING,
        CONNECTING,
        CONNECTED
    }

    // These are the steps a connected device can be in. Any step other than IDLE makes the back
    // press and the scan button return to the info view, except INSTALL_FIRMWARE for the button.
    private enum SetupState {
        IDLE,
        CALIBRATION,
        DATE,
        SHOW_FIRMWARE_RELEASES,
        DOWNLOAD_FIRMWARE,
        INSTALL_FIRMWARE,
        FIRMWARE_INSTALL_DONE
    }

    // upload debug software
    private int mLines = 0;
    // Holds a partial plain-text line between onPlainTextParsed calls. Complete lines are removed
    // from the front as they are handled.
    private final StringBuilder mStringBuilder = new StringBuilder();

    // dialogs
    private AlertDialog mFirmwareConfirmDialog = null;
    // Set when the install confirm dialog opens, and read when the device asks for the hex lines,
    // which may be after a reconnect.
    private FirmwareRelease mSelectedRelease = null;

    // If the link is down but a device is stored, this only reconnects by MAC address.
    // onDeviceConnected in CONNECTED with INSTALL_FIRMWARE then calls this method again after 1 s.
    // If the link is up, it switches the engine to plain-text mode and writes the command; the
    // device's text replies then drive onPlainTextParsed.
    @SuppressWarnings("ConstantConditions")
    private void startUpdateFirmware() {
        mSetupState = SetupState.INSTALL_FIRMWARE;
        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            showBtError("Bluetooth Connect permission needed for firmware update.");
            Log.w(LOG_TAG, "BLUETOOTH_CONNECT missing for firmware update start.");
            mSetupState = SetupState.IDLE;
            showMultispeqDeviceInfoUi();
            return;
        }

        if (!mApp.bluetoothIsConnected() && mApp.getMultispeqDevice() != null) {
            mApp.bluetoothConnect(mApp.getMultispeqDevice().getMacAddress());
        } else if (mApp.bluetoothIsConnected()) { // if already connected
            mApp.btEnablePlainMode(true);
            mApp.bluetoothWrite("1078+".getBytes());
        }
    }

    private void startCalibrate() {
    }

    // Built once in the constructor and reused for every release. The OK button starts the install
    // only when both upload progress views exist; otherwise the tap closes the dialog with no
    // effect.
    private void buildUploadDebugConfirmDialog() {
        mFirmwareConfirmDialog = new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle)
                .setTitle("Update Firmware")
                .setMessage("Updating the firmware on the connected MultispeQ device will not be reversible. Are you sure to continue?")
                .setPositiveButton("OK",
                        (dialog, whichButton) -> {
                            if (mProgressBarFirmwareUpload != null && mTvFirmwareProgress != null) {
                                mSetupState = SetupState.INSTALL_FIRMWARE;
                                mProgressBarFirmwareUpload.setProgress(0);
                                mTvFirmwareProgress.setText("Starting Firmware Installation");
                                showFirmwareUploadingUi();
                                startUpdateFirmware();
                            }
                        }).setNegativeButton("Cancel", null).create();
    }

    // The release is stored even if the dialog is already showing. A second tap therefore changes
    // which file the open dialog will install.
    private void showUploadDebugConfirmDialog(FirmwareRelease firmwareRelease) {
        mSelectedRelease = firmwareRelease;
        if (mFirmwareConfirmDialog != null && !mFirmwareConfirmDialog.isShowing()) {
            mFirmwareConfirmDialog.show();
        }
    }

    // Posted to mHandler because the upload loop calls this off the UI thread. The percentage is
    // truncated, not rounded; for example, 0.999 shows 99.
    private void updateFirmwareProgress(float progress) {
        mHandler.post(() -> {
            if (mTvFirmwareProgress != null) {
                mTvFirmwareProgress.setText(String.format(Locale.US, "Uploading Firmware %3d %%", (int) (progress * 100f)));
            }
            if (mProgressBarFirmwareUpload != null) {
                mProgressBarFirmwareUpload.setProgress((int) (progress * 100));
            }
        });
    }

    // This is a static rule so it can be tested without views. The panel opens in its connected
    // state only when both a live link and stored device info exist.
    static boolean shouldShowConnectedDevice(boolean bluetoothConnected, boolean hasDeviceInfo) {
        return bluetoothConnected && hasDeviceInfo;
    }

    public void onCrcError(JsonObject obj, String expected, String current) {
    }

}
