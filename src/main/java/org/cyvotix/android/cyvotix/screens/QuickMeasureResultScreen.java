/*
 * Runs a single measurement on the connected MultispeQ with the application's current protocol and
 * shows the result. The measurement base screen drives connecting and sending. This screen
 * supplies the protocol text through getStringToSend and mirrors each stage, through its on*
 * hooks, in a status line, progress bar and two buttons. On a result it stamps, stores and renders
 * the samples, while error replies from the device trigger further measure calls, limited by
 * mErrorCount.
 */
package org.cyvotix.android.cyvotix.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.screens.helpers.MeasurementPopulationHelper;

public class QuickMeasureResultScreen extends MeasurementBaseScreen {

    /**
     * Counts consecutive error replies from the device; a good reply, malformed JSON or a CRC
     * error resets it.
     */
    private int mErrorCount = 0;
    private long mLastSnack = System.currentTimeMillis();
    private static final String ACTION_RELOAD = "Reload";

    private static final String TEXT_CONNECTING = "Connecting to MultispeQ device ...";
    private static final String TEXT_MEASURING = "Measurement in Progress ...";
    private static final String TEXT_RESENDING = "Requesting resend ...";
    private static final String TEXT_DONE = "Measurement Completed";
    private static final String TEXT_TIMEOUT = "Connection timeout";

    private final TextView mTvStatus;
    private final Button mBtRemeasure;
    private final Button mBtResend;
    private final ProgressBar mProgressBar;
    private final LinearLayout mLayoutMeasurementItems;

    public QuickMeasureResultScreen(final App application, final MainActivity mainActivity) {
        super(application, mainActivity, Screen.QUICK_MEASUREMENT_RESULT);

        mTvStatus = (TextView) findViewById(R.id.tv_quick_measurement_status);
        mBtRemeasure = (Button) findViewById(R.id.bt_measure_remeasure);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_measurement);
        mLayoutMeasurementItems = (LinearLayout) findViewById(R.id.layout_measurement_items);

        // Remeasure and resend both clear the previous result views and disable the buttons until
        // the device answers.
        mBtRemeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mLayoutMeasurementItems.removeAllViews();
                showConnecting();
                measure();
            }
        });

        mBtResend = (Button) findViewById(R.id.bt_measure_resend);
        mBtResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mLayoutMeasurementItems.removeAllViews();
                showResending();
                resend();
            }
        });
    }

    @Override
    public void onEnterScreen() {
        super.onEnterScreen();

        showConnecting();

        // Device and protocol are checked before Bluetooth, so a missing one is reported without
        // asking to enable Bluetooth.
        if (mApplication.getMultispeqDevice() == null) {
            errorMultispeq();
            return;
        }

        Protocol protocol = mApplication.getCurrentProtocol();
        if (protocol == null ||
            protocol.getProtocolJson() == null ||
            protocol.getProtocolJson().isJsonNull())
        {
            errorProtocol();
            return;
        }

        if (!mMainActivity.isBtSupported()) {
            modalInfo("Your device does not support Bluetooth");
        } else if (!mMainActivity.isBtEnabled()) {
            // Enabling Bluetooth returns through onActivityResult with this request code, which
            // continues the measurement there.
            mMainActivity.enableBt(MainActivity.ActivityRequest.BT_ENABLE_QUICK_MEASUREMENT_SCREEN);
        } else {
            mLayoutMeasurementItems.removeAllViews();
            measure();
        }
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();
    }



    /**
     * Busy states show the progress bar and disable both buttons; showDone and showTimeout hide it
     * and enable them. Each goes through runOnUiThread since device callbacks call them.
     */
    private void showConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(TEXT_CONNECTING);
                mProgressBar.setVisibility(View.VISIBLE);
                mBtRemeasure.setEnabled(false);
                mBtResend.setEnabled(false);
            }
        });
    }

    private void showMeasuring() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(TEXT_MEASURING);
                mProgressBar.setVisibility(View.VISIBLE);
                mBtRemeasure.setEnabled(false);
                mBtResend.setEnabled(false);
            }
        });
    }

    private void showResending() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(TEXT_RESENDING);
                mProgressBar.setVisibility(View.VISIBLE);
                mBtRemeasure.setEnabled(false);
                mBtResend.setEnabled(false);
            }
        });
    }

    private void showDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(TEXT_DONE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mBtRemeasure.setEnabled(true);
                mBtResend.setEnabled(true);
            }
        });
    }

    private void showTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(TEXT_TIMEOUT);
                mProgressBar.setVisibility(View.INVISIBLE);
                mBtRemeasure.setEnabled(true);
                mBtResend.setEnabled(true);
            }
        });
    }

    @Override
    protected void onTimeout() {
        showTimeout();
        L.log("QuickMeasureResultScreen: timeout connecting to device");
    }

    @Override
    protected void onMultispeqConnected() {
        showMeasuring();
    }

    @Override
    protected String getStringToSend() {
        Protocol protocol = mApplication.getCurrentProtocol();
        if (protocol != null) {
            // Wraps the protocol JSON in brackets, giving a one-element JSON array, serialized
            // with the MultispeQ-specific Gson.
            return String.format("[%s]", App.GSON_MULTISPEQ.toJson(protocol.getProtocolJson()));

        } else {
            // With no protocol an empty string is returned; onEnterScreen stops before measuring
            // in that case.
            return "";
        }
    }

    @Override
    protected void onConnecting() {
        showConnecting();
    }

    @Override
    protected void onMeasuring() {
        showMeasuring();
    }

    @Override
    public void onJsonMalformed() {
        schnack("Malformed json received", "OK", Snackbar.LENGTH_SHORT);
        showDone();
        mErrorCount = 0;
        super.onJsonMalformed();
    }

    @Override
    public void onJsonElementReceived(final JsonElement jsonElement) {
        try {
            L.log("jsonElement.isJsonObject()");
            L.log(String.valueOf(jsonElement.isJsonObject()));

            // Non-object elements return before showDone, so the screen stays in its busy state.
            if (!jsonElement.isJsonObject()) return;

            boolean isError = jsonElement.getAsJsonObject().has("error");
            if (isError) {
                L.log("there was an error sending the protocol");


                // Retries by measuring again up to four times. Example: errors 1 to 4 each call
                // measure(); error 5 makes mErrorCount 5 > 4, shows the snack, resets the count
                // and re-enables the buttons.
                mErrorCount++;

                if (mErrorCount > 4) {
                    schnack("Error sending protocol", "OK", Snackbar.LENGTH_SHORT);
                    mErrorCount = 0;
                    showDone();
                } else {
                    measure();
                }

                return;
            } else {
                mErrorCount = 0;
            }

            // the data arrives in a nested array that must be fixed
            JsonArray rawMeasurement = jsonElement.getAsJsonObject().get("sample").getAsJsonArray();
            rawMeasurement = Measurement.fixNestedSamples(rawMeasurement);

            // Each sample gets a time property holding its receive time in epoch milliseconds.
            for (int i = 0; i < rawMeasurement.size(); i++) {

                JsonObject sample = rawMeasurement.get(i).getAsJsonObject();
                long time = System.currentTimeMillis();
                sample.addProperty("time", time);
            }

            // The user id is stored as text, empty when nobody is logged in.
            String userId = mApplication.getLoggedInUser() != null ?
                "" + mApplication.getLoggedInUser().getId() : "";

            final Measurement measurement = new Measurement.Builder()
                .user(userId)
                .device(mApplication.getMultispeqDevice())
                .measurements(rawMeasurement)
                .build();

            // The current protocol is serialized into a one-element array passed to the population
            // helper along with an empty question list.
            final JsonArray protocols = new JsonArray();
            final JsonObject object = App.GSON.toJsonTree(mApplication.getCurrentProtocol()).getAsJsonObject();
            final String toJson = App.GSON.toJson(object);
            L.log(toJson);
            protocols.add(object);

            // A failed store is only logged, so the result is still shown.
            try {
                mApplication.storeMeasurement(measurement);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Result views are inflated on the UI thread.
            runOnUiThread(() -> {
                MeasurementPopulationHelper.populateMeasurementScreen(mApplication, measurement, mLayoutMeasurementItems, LayoutInflater.from(mMainActivity), new ArrayList<Question>(), protocols, true);
            });

            mApplication.debugChecksumReset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        showDone();
    }



    @Override
    public void onCrcError(JsonObject json, final String crc, final String jsonCrc) {

        L.log("CRC error: expected %s, received %s", crc, jsonCrc);
        // A checksum mismatch is passed to the application's debug checksum tracking and shown
        // until dismissed; it does not count towards the retry limit.
        mErrorCount = 0;

        mApplication.debugChecksumTriggerError(crc, jsonCrc);
        schnack("Checksum error. Please try again.", "OK", Snackbar.LENGTH_INDEFINITE);

        showDone();
        super.onCrcError(json, crc, jsonCrc);
    }

    @Override
    public void onActivityResult(final MainActivity.ActivityRequest requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case BT_ENABLE_QUICK_MEASUREMENT_SCREEN: {
                if (resultCode == Activity.RESULT_OK) {
                    // With Bluetooth on, device and protocol are checked again as in
                    // onEnterScreen, then the device is connected directly.
                    final MultispeqDevice device = mApplication.getMultispeqDevice();
                    if (device == null) {
                        errorMultispeq();
                        return;
                    }

                    Protocol protocol = mApplication.getCurrentProtocol();
                    if (protocol == null ||
                        protocol.getProtocolJson() == null ||
                        protocol.getProtocolJson().isJsonNull())
                    {
                        errorProtocol();
                        return;
                    }

                    connectBt(device);
                } else { // user refuses to start bluetooth
                    // trigger modal info
                    modalInfo("Please turn on your Bluetooth Adapter.");
                    schnack("Unable to connect to device.", "Turn on Bluetooth");
                }

                break;
            }

            default: break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Resets the status line and buttons to the connecting state, the same state onEnterScreen
        // starts from.
        showConnecting();
        return false;
    }

    @Override
    public void onSnackActionPressed(String action) {
        // Reload leads to the projects screen; other actions are left to the base screen.
        if (ACTION_RELOAD.equals(action)) {
            mMainActivity.navigateTo(Screen.PROJECTS);
            return;
        }
        super.onSnackActionPressed(action);
    }
}
