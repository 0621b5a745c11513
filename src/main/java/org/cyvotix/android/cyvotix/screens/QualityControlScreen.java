/*
 * Runs two quality checks against the connected MultispeQ and shows them in two tabs: a no-leaf
 * device-health check and a field-measurement check that needs three accepted leaf readings. Each
 * check loads a bundled protocol into protocolPayload, sets its awaiting flag, posts the shared
 * timeout and calls measure(). Responses, checksum errors, malformed JSON, timeouts and
 * disconnects then come back through the overridden callbacks, which test the field flag first and
 * the device flag second. Field QC can only start from a stored device-health report for the same
 * device, with protocol "QCD1" and a finite empty-clamp thickness. Finished reports are saved per
 * device in a QcReportStore and can be shared as JSON files.
 */
package org.cyvotix.android.cyvotix.screens;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.js.JsEngine;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.qc.DeviceHealthInput;
import org.cyvotix.android.cyvotix.qc.DeviceHealthQcEngine;
import org.cyvotix.android.cyvotix.qc.DeviceHealthReportMerger;
import org.cyvotix.android.cyvotix.qc.FieldQcConnectionSession;
import org.cyvotix.android.cyvotix.qc.NoLeafDeviceHealthAnalyzer;
import org.cyvotix.android.cyvotix.qc.QcCheckType;
import org.cyvotix.android.cyvotix.qc.QcFinding;
import org.cyvotix.android.cyvotix.qc.QcReport;
import org.cyvotix.android.cyvotix.qc.QcReportStore;
import org.cyvotix.android.cyvotix.qc.QcStatus;
import org.cyvotix.android.cyvotix.qc.RidesFieldQcProtocol;
import org.cyvotix.android.cyvotix.qc.RidesFieldQcSession;
import org.cyvotix.android.cyvotix.qc.RidesFieldReading;
import org.cyvotix.android.cyvotix.qc.RidesFieldReadingAnalyzer;
import org.cyvotix.android.cyvotix.qc.RidesFieldTraceFormatter;
import org.cyvotix.android.cyvotix.qc.RidesMacroResultValidator;
import org.cyvotix.android.cyvotix.screens.ui.Plot;
import org.cyvotix.android.cyvotix.util.FileUtils;

/**
 * The base screen is driven through measure() and the overridden hooks below; getStringToSend
 * hands it whichever payload the most recent start step loaded.
 */
public final class QualityControlScreen extends MeasurementBaseScreen {
    /**
     * Asset path of the device-health package; loadProtocolPayload requires its "local_only" flag
     * and sends its "protocol" array.
     */
    private static final String DEVICE_HEALTH_ASSET = "qc/device-health-v1.json";
    /**
     * Asset path of the field QC manifest, which names the protocol asset, the macro asset and the
     * protocol id.
     */
    private static final String FIELD_QC_MANIFEST = "qc/rides-2-1-field-qc.json";
    /**
     * 90_000 ms is 90 seconds, the limit quoted in the device-health timeout finding.
     */
    private static final long DEVICE_CHECK_TIMEOUT_MS = 90_000L;
    /**
     * 180_000 ms is three minutes, the limit quoted in the field timeout finding; it applies to
     * each reading separately.
     */
    private static final long FIELD_CHECK_TIMEOUT_MS = 180_000L;

    /**
     * Used only to post and remove timeoutRunnable.
     */
    private final Handler handler;

    private final DeviceHealthQcEngine deviceHealthEngine = new DeviceHealthQcEngine();
    private final NoLeafDeviceHealthAnalyzer noLeafAnalyzer = new NoLeafDeviceHealthAnalyzer();
    private final RidesFieldReadingAnalyzer ridesReadingAnalyzer = new RidesFieldReadingAnalyzer();
    private final RidesMacroResultValidator ridesMacroValidator = new RidesMacroResultValidator();
    /**
     * Tracks whether Field QC has been completed on the current Bluetooth connection. It is
     * invalidated on any disconnect and whenever a new field session starts, and marked complete
     * in finishFieldSession; renderLatestFieldReport asks it before it shows a stored field
     * report.
     */
    private final FieldQcConnectionSession fieldQcConnectionSession = new FieldQcConnectionSession();
    /**
     * Holds one trace map per reading whose macro result was accepted and parsed, in reading
     * order. It is cleared when a field session starts or is canceled, and it feeds the trace
     * view.
     */
    private final List<Map<String, JsonArray>> fieldMacroTraces = new ArrayList<>();

    private final QcReportStore reportStore;
    private final TextView deviceName;
    private final TextView status;
    private final TextView findings;
    private final Button runDeviceCheck;
    private final Button shareDeviceCheck;
    private final Button viewDeviceQcDetailsButton;
    private final TextView fieldStatus;
    private final TextView fieldFindings;
    private final Button fieldQcButton;
    private final Button viewFieldQcTracesButton;
    private final Button shareFieldQcButton;
    private final View qcSummaryLayout;
    private final View fieldQcTracesLayout;
    private final View deviceQcDetailsLayout;
    private final View deviceQcSummaryLayout;
    private final View fieldQcSummaryLayout;
    private final LinearLayout fieldQcTraceItems;
    private final LinearLayout deviceQcDetailItems;
    private final TabLayout qcTabs;
    private final View qcBusyLayout;
    private final TextView qcBusyText;
    /**
     * Kept so onExitScreen can dismiss an open instruction dialog; the dismiss listener sets it
     * back to null.
     */
    private AlertDialog instructionDialog;

    /**
     * Shared by both checks: it holds the device-health protocol or the field protocol, whichever
     * start step ran last.
     */
    private String protocolPayload;
    /**
     * True only while a field reading is in flight, from measure() until the response, the macro
     * result or a failure clears it. Between readings it is false while fieldSession stays
     * non-null.
     */
    private boolean awaitingFieldResponse;
    /**
     * True while the device-health protocol runs. The two buttons refuse to start one check while
     * the other is active, so at most one flag is set at a time.
     */
    private boolean awaitingDeviceHealthResponse;
    /**
     * Result of the local preflight evaluation of the current device check. finishDeviceCheck
     * merges it with the device's protocol result and then clears it.
     */
    private QcReport preflightReport;
    /**
     * The device-health report that allowed the current field session to start; toReport receives
     * it when the session ends.
     */
    private QcReport fieldDeviceReport;
    /**
     * The device report now shown in the Device QC tab. The details view reads it, and the details
     * button stays disabled while it is null.
     */
    private QcReport latestDeviceReport;
    private RidesFieldQcSession fieldSession;
    /**
     * The analyzed reading waiting for its macro result. completeFieldReading ignores callbacks
     * that arrive after this has been cleared.
     */
    private RidesFieldReading currentFieldReading;
    private String ridesMacro;
    /**
     * Baseline taken from the device report's "empty_clamp_thickness_mm"; it stays NaN outside a
     * field session and is passed to the reading analyzer.
     */
    private double emptyClampThicknessMm = Double.NaN;
    /**
     * 0 for the Device QC tab and 1 for the Field QC tab, matching the order in which the tabs are
     * added.
     */
    private int selectedQcTab;

    /**
     * One shared instance, so handler.removeCallbacks can cancel the timeout of either check.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    public QualityControlScreen(final App application, final MainActivity activity) {
        super(application, activity, Screen.QUALITY_CONTROL);

        // Bound to the main looper, so the timeout runs on the UI thread.
        handler = new Handler(activity.getMainLooper());
        // Reports are kept in a "qc" folder under the app's private files directory.
        reportStore = new QcReportStore(new File(activity.getFilesDir(), "qc"), App.GSON);

        deviceName = (TextView) findViewById(R.id.tv_qc_device);
        status = (TextView) findViewById(R.id.tv_qc_device_status);
        findings = (TextView) findViewById(R.id.tv_qc_device_findings);
        runDeviceCheck = (Button) findViewById(R.id.bt_qc_run_device_check);
        shareDeviceCheck = (Button) findViewById(R.id.bt_qc_share_device_check);
        viewDeviceQcDetailsButton = (Button) findViewById(R.id.bt_view_device_qc_details);
        fieldStatus = (TextView) findViewById(R.id.tv_field_qc_status);
        fieldFindings = (TextView) findViewById(R.id.tv_field_qc_findings);
        fieldQcButton = (Button) findViewById(R.id.bt_field_qc);
        viewFieldQcTracesButton = (Button) findViewById(R.id.bt_view_field_qc_traces);
        shareFieldQcButton = (Button) findViewById(R.id.bt_share_field_qc);
        qcSummaryLayout = findViewById(R.id.layout_qc_summary);
        fieldQcTracesLayout = findViewById(R.id.layout_field_qc_traces);
        deviceQcDetailsLayout = findViewById(R.id.layout_device_qc_details);
        deviceQcSummaryLayout = findViewById(R.id.layout_device_qc_summary);
        fieldQcSummaryLayout = findViewById(R.id.layout_field_qc_summary);
        fieldQcTraceItems = (LinearLayout) findViewById(R.id.layout_field_qc_trace_items);
        deviceQcDetailItems = (LinearLayout) findViewById(R.id.layout_device_qc_detail_items);
        qcTabs = (TabLayout) findViewById(R.id.tabs_qc);
        qcBusyLayout = findViewById(R.id.layout_qc_busy);
        qcBusyText = (TextView) findViewById(R.id.tv_qc_busy);

        // The same button starts the device check or cancels it; handleDeviceCheckButton decides
        // which.
        runDeviceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { handleDeviceCheckButton(); }
        });
        shareDeviceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { shareLatestDeviceCheck(); }
        });
        viewDeviceQcDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { showDeviceQcDetails(); }
        });
        fieldQcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { handleFieldQcButton(); }
        });
        viewFieldQcTracesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { showFieldQcTraces(); }
        });
        // Back from the trace view returns to the Field QC tab summary.
        findViewById(R.id.bt_field_qc_traces_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { selectQcTab(1); }
        });
        // Back from the device details view returns to the Device QC tab summary.
        findViewById(R.id.bt_device_qc_details_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) { selectQcTab(0); }
        });
        // The busy overlay's cancel stops whichever check is waiting. The field check is tested
        // first, in line with the response callbacks.
        findViewById(R.id.bt_qc_busy_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (awaitingFieldResponse) {
                    cancelFieldSession();
                } else if (awaitingDeviceHealthResponse) {
                    cancelRunningDeviceCheck();
                }
            }
        });
        shareFieldQcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                shareReport(QcCheckType.FIELD_MEASUREMENT,
                        "CyvoTix RIDES 2.1 field QC report",
                        "Share field QC report");
            }
        });

        // Adding the tabs in this order fixes Device QC at position 0 and Field QC at position 1.
        qcTabs.addTab(qcTabs.newTab().setText("Device QC"));
        qcTabs.addTab(qcTabs.newTab().setText("Field QC"));
        // Selecting a tab stores its position and shows that tab's summary. Reselecting the
        // current tab also calls showQcSummary, which closes an open trace or details view.
        qcTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                selectedQcTab = tab.getPosition();
                showQcSummary();
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                showQcSummary();
            }
        });
    }

    /**
     * Rebuilds every panel from the current connection and the stored reports each time the screen
     * is entered.
     */
    @Override
    public void onEnterScreen() {
        super.onEnterScreen();

        showQcSummary();
        renderConnectedDevice();
        renderLatestReport();
        renderLatestFieldReport();
    }

    /**
     * Device QC is blocked for as long as a field session exists, including the time between
     * readings. While a device check is running, the same button cancels it; otherwise the setup
     * dialog opens first and the check starts only after Start is tapped.
     */
    private void handleDeviceCheckButton() {
        if (fieldSession != null || awaitingFieldResponse) {
            schnack("Finish or cancel Field Measurement QC first.", "OK");
            return;
        }
        if (awaitingDeviceHealthResponse) {
            cancelRunningDeviceCheck();
        } else {
            showQcInstructions(R.string.qc_device_instructions_title,
                    R.drawable.qc_device_health_setup,
                    R.string.qc_device_instructions_image_description,
                    R.string.qc_device_instructions,
                    new Runnable() {
                        @Override
                        public void run() { startDeviceCheck(); }
                    });
        }
    }

    /**
     * When no device object is present, the preflight input gets a null id, a null firmware
     * version and -1 for battery. A NOT_READY preflight is saved and shown without sending
     * anything to the MultispeQ.
     */
    private void startDeviceCheck() {
        final MultispeqDevice device = mApplication.getMultispeqDevice();
        preflightReport = deviceHealthEngine.evaluate(
                new DeviceHealthInput(
                        mApplication.bluetoothIsConnected(),
                        device == null ? null : device.getDeviceId(),
                        device == null ? null : device.getFirmwareVersion(),
                        device == null ? -1 : device.getDeviceBattery()
                )
        );
        if (preflightReport.getStatus() == QcStatus.NOT_READY) {
            saveAndRender(preflightReport);
            return;
        }

        // A package that is missing, unreadable or not local-only ends the check here. The
        // awaiting flag is still false, but preflightReport is set, so finishDeviceCheck gets past
        // its guard and merges the preflight result with this failure.
        try {
            protocolPayload = loadProtocolPayload();
        } catch (Exception exception) {
            finishDeviceCheck(failureReport(
                    "DEVICE_HEALTH_PROTOCOL_UNAVAILABLE",
                    "The bundled device-health protocol could not be loaded."));
            return;
        }
        // State is set before measure() so that callbacks fired during the measurement are routed
        // to the device check.
        awaitingDeviceHealthResponse = true;
        runDeviceCheck.setText("Cancel device check");
        fieldQcButton.setEnabled(false);
        shareDeviceCheck.setEnabled(false);
        renderCurrentState("Running", QcStatus.REVIEW,
                "Keep the leaf clamp empty and closed while the MultispeQ checks its sensors and LED responses.",
                false);
        showQcBusy("Device test in progress...");
        // The timeout is posted before measure(), so even a measurement that never answers ends in
        // a timeout report.
        handler.postDelayed(timeoutRunnable, DEVICE_CHECK_TIMEOUT_MS);

        measure();
    }

    /**
     * Parses the bundled package and refuses it unless "local_only" is true. A missing key fails
     * on the null JsonElement, which the caller's catch also handles. Only the "protocol" array is
     * serialized, with the MultispeQ Gson instance.
     */
    private String loadProtocolPayload() throws IOException {
        final String rawPackage = FileUtils.inputStream2String(
                mApplication.getAssets().open(DEVICE_HEALTH_ASSET));
        final JsonObject qcPackage = new JsonParser().parse(rawPackage).getAsJsonObject();
        if (!qcPackage.get("local_only").getAsBoolean()) {
            throw new IOException("QC protocol must be local-only");
        }

        return App.GSON_MULTISPEQ.toJson(qcPackage.getAsJsonArray("protocol"));
    }

    @Override
    protected String getStringToSend() {
        return protocolPayload;
    }

    /**
     * Updates the busy text and status for whichever check is active. For a field reading, the
     * number shown is the session's next reading number.
     */
    @Override
    protected void onMeasuring() {
        if (awaitingFieldResponse) {
            showQcBusy("Reading " + fieldSession.getNextReadingNumber() + " of 3 in progress...");
            renderFieldState("Running", QcStatus.REVIEW,
                    "Collecting RIDES reading " + fieldSession.getNextReadingNumber() + " of 3.",
                    false);
        } else if (awaitingDeviceHealthResponse) {
            showQcBusy("Device test in progress...");
            renderCurrentState("Running", QcStatus.REVIEW,
                    "Receiving the no-leaf device-health response.",
                    false);
        }
    }

    @Override
    protected void onConnecting() {
        if (awaitingFieldResponse) {
            showQcBusy("Connecting for reading " + fieldSession.getNextReadingNumber() + " of 3...");
            renderFieldState("Connecting", QcStatus.REVIEW,
                    "Connecting for the RIDES field QC reading.", false);
        } else if (awaitingDeviceHealthResponse) {
            showQcBusy("Connecting for device test...");
            renderCurrentState("Connecting", QcStatus.REVIEW,
                    "Connecting to the selected MultispeQ.",
                    false);
        }
    }

    @Override
    protected void onMultispeqConnected() {
        refreshConnectionState();
    }

    /**
     * Connection events go to the base class only while a check waits for a response. Otherwise
     * the screen just refreshes its panels.
     */
    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        if (awaitingDeviceHealthResponse || awaitingFieldResponse) {
            super.onDeviceConnected(device);
        } else {
            refreshConnectionState();
        }
    }

    /**
     * Also reached through timeoutRunnable. It fails the field session or ends the device check
     * with a timeout finding, depending on which flag is set.
     */
    @Override
    protected void onTimeout() {
        if (awaitingFieldResponse) {
            failFieldSession("FIELD_QC_TIMEOUT",
                    "The RIDES field QC reading did not finish within three minutes.");
        } else if (awaitingDeviceHealthResponse) {
            finishDeviceCheck(failureReport("DEVICE_HEALTH_TIMEOUT",
                    "The MultispeQ did not finish the device-health protocol within 90 seconds."));
        }
    }

    /**
     * Field responses go to handleFieldResponse. With no check running, a received element only
     * refreshes the panels.
     */
    @Override
    public void onJsonElementReceived(final JsonElement element) {
        if (awaitingFieldResponse) {
            handleFieldResponse(element);
            return;
        }
        if (!awaitingDeviceHealthResponse) {
            refreshConnectionState();
            return;
        }

        // Only a JSON object is analyzed by the no-leaf analyzer; null or any other element
        // becomes an invalid-response failure.
        final QcReport report = element != null && element.isJsonObject()
                ? noLeafAnalyzer.evaluate(element.getAsJsonObject())
                : failureReport("DEVICE_HEALTH_RESPONSE_INVALID",
                "The MultispeQ returned an invalid device-health response.");
        finishDeviceCheck(report);
    }

    /**
     * Checksum failures end the active check with a dedicated finding and are ignored when neither
     * check is running.
     */
    @Override
    public void onCrcError(final JsonObject response, final String calculatedCrc, final String receivedCrc) {
        if (awaitingFieldResponse) {
            failFieldSession("FIELD_QC_CRC_ERROR",
                    "The RIDES field QC response failed its checksum.");
            return;
        }
        if (!awaitingDeviceHealthResponse) {
            return;
        }
        finishDeviceCheck(failureReport("DEVICE_HEALTH_CRC_ERROR",
                "The device-health response failed its checksum. Run the check again."));
    }

    /**
     * Malformed JSON is handled in the same way as a checksum failure, with its own finding codes.
     */
    @Override
    public void onJsonMalformed() {
        if (awaitingFieldResponse) {
            failFieldSession("FIELD_QC_RESPONSE_MALFORMED",
                    "The MultispeQ returned malformed JSON during Field Measurement QC.");
            return;
        }
        if (!awaitingDeviceHealthResponse) {
            return;
        }
        finishDeviceCheck(failureReport("DEVICE_HEALTH_RESPONSE_MALFORMED",
                "The MultispeQ returned malformed JSON during the device check."));
    }

    /**
     * The connection session is invalidated before anything else, so Field QC done on this
     * connection no longer counts. The base handler runs next, and after that the active check is
     * failed.
     */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        fieldQcConnectionSession.invalidate();

        super.onDeviceDisconnected(device);

        if (awaitingFieldResponse) {
            failFieldSession("DEVICE_DISCONNECTED_DURING_FIELD_QC",
                    "Bluetooth disconnected before the RIDES field QC reading completed.");
            return;
        }
        if (!awaitingDeviceHealthResponse) {
            refreshConnectionState();
            return;
        }
        finishDeviceCheck(failureReport("DEVICE_DISCONNECTED_DURING_HEALTH_CHECK",
                "Bluetooth disconnected before the device-health protocol completed."));
    }

    /**
     * Only disconnects invalidate the field connection session; a connect event just refreshes the
     * panels.
     */
    @Override
    public void onBluetoothConnectionStateChanged(final BluetoothDevice device, final boolean connected) {
        if (!connected) {
            fieldQcConnectionSession.invalidate();
        }
        refreshConnectionState();
    }

    /**
     * All three panels are rendered through runOnUiThread, so views are updated on the UI thread
     * whatever thread sent the event.
     */
    private void refreshConnectionState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderConnectedDevice();
                renderLatestReport();
                renderLatestFieldReport();
            }
        });
    }

    /**
     * Clears both waiting states and the timeout, so a response that arrives after leaving the
     * screen is not treated as part of a check. The buttons, the busy overlay and the tab view are
     * reset to idle.
     */
    @Override
    public void onExitScreen() {
        if (instructionDialog != null) {
            instructionDialog.dismiss();
            instructionDialog = null;
        }
        awaitingDeviceHealthResponse = false;
        resetFieldSessionState();
        fieldQcButton.setText("Start field QC");
        fieldQcButton.setEnabled(true);
        runDeviceCheck.setText("Run device check");
        runDeviceCheck.setEnabled(true);
        handler.removeCallbacks(timeoutRunnable);
        hideQcBusy();
        showQcSummary();
        super.onExitScreen();
    }

    /**
     * Returns true when Back closed the trace view or the details view, and false so the caller
     * handles Back otherwise.
     */
    @Override
    public boolean onBackPressed() {
        if (fieldQcTracesLayout.getVisibility() == View.VISIBLE) {
            selectQcTab(1);
            return true;
        }
        if (deviceQcDetailsLayout.getVisibility() == View.VISIBLE) {
            selectQcTab(0);
            return true;
        }
        return false;
    }

    /**
     * Sends the cancel request to the MultispeQ and saves no report. Share stays available if a
     * stored device report exists for the connected device.
     */
    private void cancelRunningDeviceCheck() {
        awaitingDeviceHealthResponse = false;
        handler.removeCallbacks(timeoutRunnable);
        mApplication.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_CANCEL);
        hideQcBusy();
        runDeviceCheck.setText("Run device check");
        fieldQcButton.setEnabled(true);
        renderCurrentState("Canceled", QcStatus.REVIEW,
                "The device check was canceled. No QC report was saved.",
                hasDeviceReport());
    }

    /**
     * The guard drops late results when no check is running and no preflight result is pending,
     * for example a response that arrives after a cancel.
     */
    private void finishDeviceCheck(final QcReport protocolReport) {
        if (!awaitingDeviceHealthResponse && preflightReport == null) {
            return;
        }
        awaitingDeviceHealthResponse = false;
        handler.removeCallbacks(timeoutRunnable);
        hideQcBusy();

        // Combine the preflight findings with the device's protocol result.
        final QcReport report = preflightReport == null || protocolReport == preflightReport
                ? protocolReport
                : DeviceHealthReportMerger.merge(preflightReport, protocolReport);
        // Cleared, so a later callback cannot merge this preflight result a second time.
        preflightReport = null;
        saveAndRender(report);
    }

    /**
     * The report is saved only when its metadata holds a non-blank "device_id". If saving fails,
     * the user is told, and the report is still shown.
     */
    private void saveAndRender(final QcReport report) {
        try {
            final String deviceId = report.getMetadata().get("device_id");
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                reportStore.saveForDevice(deviceId, report);
            }
        } catch (IOException exception) {
            schnack("The QC result could not be saved locally.", "OK");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runDeviceCheck.setText("Run device check");
                fieldQcButton.setEnabled(true);
                renderConnectedDevice();
                renderReport(report);
            }
        });
    }

    /**
     * Builds a device-health report with NOT_READY status, the current time and one finding
     * carrying the given code and message.
     */
    private QcReport failureReport(final String code, final String message) {
        return new QcReport(QcCheckType.DEVICE_HEALTH, QcStatus.NOT_READY, true,
                System.currentTimeMillis(),
                Collections.singletonList(new QcFinding(QcStatus.NOT_READY, code, message)));
    }

    /**
     * The field button has three roles: cancel while a reading is in flight, open the setup dialog
     * when no session exists, and take the next reading otherwise.
     */
    private void handleFieldQcButton() {
        if (awaitingDeviceHealthResponse) {
            schnack("Finish or cancel Device Health QC first.", "OK");
            return;
        }
        if (awaitingFieldResponse) {
            cancelFieldSession();
        } else if (fieldSession == null) {
            showQcInstructions(R.string.qc_field_instructions_title,
                    R.drawable.qc_field_measurement_setup,
                    R.string.qc_field_instructions_image_description,
                    R.string.qc_field_instructions,
                    new Runnable() {
                        @Override
                        public void run() { startFieldSession(); }
                    });
        } else {
            takeFieldReading();
        }
    }

    /**
     * The dialog shows a setup image, its description and the steps text. onStart runs only when
     * Start is tapped, after the dialog is dismissed; Not now only dismisses it.
     */
    private void showQcInstructions(final @StringRes int title,
                                    final @DrawableRes int image,
                                    final @StringRes int imageDescription,
                                    final @StringRes int steps,
                                    final Runnable onStart) {
        final View content = View.inflate(mMainActivity, R.layout.dialog_qc_instructions, null);
        final ImageView imageView = content.findViewById(R.id.iv_qc_instruction);
        final TextView stepsView = content.findViewById(R.id.tv_qc_instruction_steps);
        final Button notNow = content.findViewById(R.id.bt_qc_instruction_not_now);
        final Button start = content.findViewById(R.id.bt_qc_instruction_start);

        imageView.setImageResource(image);
        imageView.setContentDescription(mMainActivity.getString(imageDescription));
        stepsView.setText(steps);

        final AlertDialog dialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(title)
                .setView(content)
                .create();
        instructionDialog = dialog;
        dialog.setOnDismissListener(dismissed -> instructionDialog = null);
        notNow.setOnClickListener(view -> dialog.dismiss());
        start.setOnClickListener(view -> {
            dialog.dismiss();
            onStart.run();
        });
        dialog.show();
    }

    /**
     * Runs the gates in this order: connection, a matching device-health report, its protocol and
     * status, and then the clamp baseline. Each gate that fails shows Not ready and leaves no
     * session behind.
     */
    private void startFieldSession() {
        try {
            final MultispeqDevice device = mApplication.getMultispeqDevice();
            if (!mApplication.bluetoothIsConnected() || device == null) {
                renderFieldState("Not ready", QcStatus.NOT_READY,
                        "Connect the MultispeQ used for Device Health QC.",
                        hasFieldReport());
                return;
            }

            // Field QC requires a usable no-leaf device check of the connected device.
            final QcReport deviceReport =
                    reportStore.readLatestForDevice(device.getDeviceId(), QcCheckType.DEVICE_HEALTH);

            if (!device.getDeviceId().equals(deviceReport.getMetadata().get("device_id"))) {
                renderFieldState("Not ready", QcStatus.NOT_READY,
                        "Run Device Health QC for the currently connected MultispeQ.",
                        hasFieldReport());
                return;
            }

            // The report's protocol_id must equal "QCD1", and a report with NOT_READY status
            // cannot unlock Field QC; a REVIEW report can.
            if (!"QCD1".equals(deviceReport.getMetadata().get("protocol_id"))
                    || deviceReport.getStatus() == QcStatus.NOT_READY) {
                renderFieldState("Not ready", QcStatus.NOT_READY,
                        "A current no-leaf Device Health QC result is required.",
                        hasFieldReport());
                return;
            }

            // The value must parse to a finite double. For example "1.25" becomes 1.25, while
            // "NaN" or a missing value (parseDouble throws on null) sends the user back to Device
            // Health QC.
            final String emptyClamp = deviceReport.getMetadata().get("empty_clamp_thickness_mm");
            try {
                emptyClampThicknessMm = Double.parseDouble(emptyClamp);
                if (Double.isNaN(emptyClampThicknessMm)
                        || Double.isInfinite(emptyClampThicknessMm)) {
                    throw new NumberFormatException("Invalid empty-clamp thickness");
                }
            } catch (Exception invalidThickness) {
                renderFieldState("Not ready", QcStatus.NOT_READY,
                        "Run Device Health QC again to record the empty-clamp baseline.",
                        hasFieldReport());
                return;
            }

            // Assets are loaded before any session state changes, so a load failure leaves no
            // session and the buttons unchanged.
            loadFieldAssets();
            // A new session invalidates any earlier field result on this connection until this
            // session finishes.
            fieldQcConnectionSession.invalidate();

            fieldMacroTraces.clear();
            viewFieldQcTracesButton.setEnabled(false);
            fieldDeviceReport = deviceReport;
            // Three readings are required. The user-facing texts also say "of 3", so changing this
            // count means changing those texts as well.
            fieldSession = new RidesFieldQcSession(3);
            runDeviceCheck.setEnabled(false);
            shareFieldQcButton.setEnabled(false);
            fieldQcButton.setText("Take reading 1 of 3");
            renderFieldState("Ready for reading 1", QcStatus.REVIEW,
                    "Clamp a representative leaf using the normal RIDES collection setup.",
                    false);
        } catch (Exception exception) {
            renderFieldState("Not ready", QcStatus.NOT_READY,
                    "The cached RIDES 2.1 Field QC assets could not be loaded.",
                    hasFieldReport());
        }
    }

    /**
     * Reads the manifest, requires "local_only", then loads the protocol asset it names and
     * prepares it with the manifest's protocol_id. The prepared protocol becomes protocolPayload,
     * and the macro asset is read into ridesMacro.
     */
    private void loadFieldAssets() throws IOException {
        final JsonObject manifest = new JsonParser().parse(FileUtils.inputStream2String(
                mApplication.getAssets().open(FIELD_QC_MANIFEST))).getAsJsonObject();
        if (!manifest.get("local_only").getAsBoolean()) {
            throw new IOException("Field QC protocol must be local-only");
        }
        final String rawProtocol = FileUtils.inputStream2String(
                mApplication.getAssets().open(manifest.get("protocol_asset").getAsString()));
        final JsonArray protocol = RidesFieldQcProtocol.preparePayload(
                new JsonParser().parse(rawProtocol).getAsJsonArray(),
                manifest.get("protocol_id").getAsString());
        protocolPayload = App.GSON_MULTISPEQ.toJson(protocol);
        ridesMacro = FileUtils.inputStream2String(
                mApplication.getAssets().open(manifest.get("macro_asset").getAsString()));
    }

    /**
     * If the connection has dropped, the whole session fails rather than only this reading.
     */
    private void takeFieldReading() {
        if (!mApplication.bluetoothIsConnected()) {
            failFieldSession("DEVICE_NOT_CONNECTED",
                    "Reconnect the MultispeQ before taking the RIDES field QC reading.");
            return;
        }
        awaitingFieldResponse = true;
        fieldQcButton.setText("Cancel field QC");
        shareFieldQcButton.setEnabled(false);
        renderFieldState("Running", QcStatus.REVIEW,
                "Collecting RIDES reading " + fieldSession.getNextReadingNumber() + " of 3.",
                false);
        showQcBusy("Reading " + fieldSession.getNextReadingNumber() + " of 3 in progress...");
        handler.postDelayed(timeoutRunnable, FIELD_CHECK_TIMEOUT_MS);
        measure();
    }

    /**
     * An element that is not a JSON object fails the whole session. Otherwise the reading is
     * analyzed against the empty-clamp baseline.
     */
    private void handleFieldResponse(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            failFieldSession("FIELD_QC_RESPONSE_INVALID",
                    "The MultispeQ returned an invalid RIDES field QC response.");
            return;
        }

        currentFieldReading = ridesReadingAnalyzer.evaluate(
                element.getAsJsonObject(),
                emptyClampThicknessMm);
        // A rejected reading, such as one taken with no leaf, is recorded as not accepted. The
        // session then decides whether it has failed; if it has not, the user is asked to retry.
        if (!currentFieldReading.isValid()) {
            fieldSession.record(currentFieldReading, false);
            if (fieldSession.hasFailed()) {
                finishFieldSession();
            } else {
                retryFieldReadingAfterMissingLeaf();
            }
            return;
        }

        // The status is switched to Analyzing on the UI thread while the macro runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showQcBusy("Analyzing reading " + fieldSession.getNextReadingNumber() + " of 3...");
                renderFieldState("Analyzing", QcStatus.REVIEW,
                        "Running the cached RIDES 2.1 macro locally.",
                        false);
            }
        });

        // The macro runs on the reading's sample, and the result comes back through the callback.
        // An accepted result that parses adds its traces; an evaluation error counts as a rejected
        // macro result.
        mApplication.evaluateMacro(currentFieldReading.getSample(), ridesMacro, new JsEngine.IEvalCallback() {
            @Override
            public void onScriptEvaluated(final String rawResult) {
                final boolean macroAccepted = ridesMacroValidator.isValid(rawResult);
                final Map<String, JsonArray> traces = RidesFieldTraceFormatter.macroTraces(rawResult);
                completeFieldReading(macroAccepted, traces);
            }

            @Override
            public void onError(final Exception exception) {
                completeFieldReading(false, null);
            }
        });
    }

    /**
     * Stops the timeout and clears the in-flight state, so the button can take the retry. The
     * reading number shown is whatever the session reports after the rejected record.
     */
    private void retryFieldReadingAfterMissingLeaf() {
        handler.removeCallbacks(timeoutRunnable);
        awaitingFieldResponse = false;
        // The analyzer's own leaf-not-detected message is preferred; the generic text is used only
        // when that finding is absent.
        final String reason = currentFieldReading.getFindingMessage("RIDES_LEAF_NOT_DETECTED");
        currentFieldReading = null;
        hideQcBusy();
        final int reading = fieldSession.getNextReadingNumber();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fieldQcButton.setText("Retry reading " + reading + " of 3");
                renderFieldState("No leaf detected", QcStatus.NOT_READY,
                        reason != null
                                ? reason
                                : "Insert a representative leaf, close the clamp, and retry reading "
                                + reading + " of 3.",
                        false);
            }
        });
    }

    /**
     * The guard discards macro results that arrive after a cancel, a timeout or a failure has
     * already ended the reading.
     */
    private void completeFieldReading(final boolean macroAccepted,
                                      final Map<String, JsonArray> macroTraces) {
        if (!awaitingFieldResponse || fieldSession == null || currentFieldReading == null) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        awaitingFieldResponse = false;
        hideQcBusy();
        // Traces can be missing for an accepted reading, so fieldMacroTraces can end up shorter
        // than the number of accepted readings.
        final boolean includeTraces = macroAccepted && macroTraces != null;
        if (includeTraces) {
            fieldMacroTraces.add(macroTraces);
        }
        // An accepted macro result records the reading, with its traces only when they parsed.
        fieldSession.record(currentFieldReading, macroAccepted);
        currentFieldReading = null;

        // A failed or complete session is finalized at once. Otherwise the button moves on to the
        // next reading number.
        if (fieldSession.hasFailed() || fieldSession.isComplete()) {
            finishFieldSession();
            return;
        }

        final int accepted = fieldSession.getAcceptedReadings();
        final int next = fieldSession.getNextReadingNumber();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fieldQcButton.setText("Take reading " + next + " of 3");
                renderFieldState("Reading " + accepted + " passed", QcStatus.REVIEW,
                        "Use the next representative leaf and take reading " + next + " of 3.",
                        false);
            }
        });
    }

    /**
     * Without a session this does nothing. The cancel request is sent only when a reading was in
     * flight; the failure is then recorded in the session, which is finalized.
     */
    private void failFieldSession(final String code, final String message) {
        if (fieldSession == null) {
            return;
        }
        if (awaitingFieldResponse) {
            mApplication.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_CANCEL);
        }
        awaitingFieldResponse = false;
        handler.removeCallbacks(timeoutRunnable);
        fieldSession.fail(code, message);
        finishFieldSession();
    }

    /**
     * The trace button is enabled only for a complete session with one trace map per required
     * reading. For example, three accepted readings with one unparsed trace give 2 maps against 3
     * required readings, so the button stays disabled.
     */
    private void finishFieldSession() {
        if (fieldSession == null) {
            return;
        }
        final boolean tracesAvailable = fieldSession.isComplete()
                && fieldMacroTraces.size() == fieldSession.getRequiredReadings();
        // The report is built from the session together with the device report that allowed it to
        // start, before resetFieldSessionState clears both.
        final QcReport report = fieldSession.toReport(fieldDeviceReport);
        hideQcBusy();
        try {
            reportStore.saveForDevice(
                    (String) report.getMetadata().get("device_id"),
                    report);
        } catch (IOException saveException) {
            schnack("The Field QC result could not be saved locally.", "OK");
        }
        // Marking the connection session complete lets renderLatestFieldReport show this report
        // while the connection lasts.
        fieldQcConnectionSession.markCompleted(report);
        resetFieldSessionState();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fieldQcButton.setText("Start field QC");
                runDeviceCheck.setEnabled(true);
                viewFieldQcTracesButton.setEnabled(tracesAvailable);
                renderFieldReport(report);
            }
        });
    }

    /**
     * Sends the cancel request only when a reading was in flight, drops the collected traces and
     * saves no report.
     */
    private void cancelFieldSession() {
        if (awaitingFieldResponse) {
            mApplication.bluetoothWrite(BluetoothEngine.CYVOTIX_REQUEST_CANCEL);
        }
        resetFieldSessionState();
        hideQcBusy();
        fieldMacroTraces.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fieldQcButton.setText("Start field QC");
                runDeviceCheck.setEnabled(true);
                renderFieldState("Canceled", QcStatus.REVIEW,
                        "Field Measurement QC was canceled. No new report was saved.",
                        hasFieldReport());
            }
        });
    }

    /**
     * Clears every per-session field and the pending timeout. protocolPayload is left unchanged
     * and is replaced at the next start.
     */
    private void resetFieldSessionState() {
        awaitingFieldResponse = false;
        handler.removeCallbacks(timeoutRunnable);
        fieldSession = null;
        currentFieldReading = null;
        fieldDeviceReport = null;
        ridesMacro = null;
        emptyClampThicknessMm = Double.NaN;
    }

    /**
     * A stored field report is shown only if Field QC was completed on the current connection and
     * the report's protocol_id is "3357". Otherwise the panel says Not ready; share stays
     * available when a report file exists.
     */
    private void renderLatestFieldReport() {
        final String deviceId = connectedDeviceId();
        if (deviceId == null) {
            renderFieldState("Not ready", QcStatus.NOT_READY,
                    "Connect a MultispeQ and complete Device Health QC first.",
                    false);
            return;
        }
        if (!fieldQcConnectionSession.isReadyFor(deviceId)) {
            final boolean hasReport = hasFieldReport();
            renderFieldState("Not ready", QcStatus.NOT_READY,
                    hasReport
                            ? "Run Field QC for this connection. The previous report remains available to share."
                            : "Run Field QC for this connection before collecting data.",
                    hasReport);
            return;
        }

        try {
            final QcReport report =
                    reportStore.readLatestForDevice(deviceId, QcCheckType.FIELD_MEASUREMENT);
            if (!"3357".equals(report.getMetadata().get("protocol_id"))) {
                fieldQcConnectionSession.invalidate();
                renderFieldState("Not ready", QcStatus.NOT_READY,
                        "Run Field Measurement QC for the connected MultispeQ.",
                        true);
                return;
            }
            renderFieldReport(report);
        } catch (final Exception exception) {
            fieldQcConnectionSession.invalidate();
            renderFieldState("Not ready", QcStatus.NOT_READY,
                    "Complete Device Health QC before starting three representative field readings.",
                    false);
        }
    }

    /**
     * Findings are shown as one "- " line each; for example, two findings produce "- A" and "- B"
     * on separate lines.
     */
    private void renderFieldReport(final QcReport report) {
        applyStatusBadge(fieldStatus, statusLabel(report.getStatus()), report.getStatus());
        shareFieldQcButton.setEnabled(true);
        final StringBuilder builder = new StringBuilder();
        for (final QcFinding finding : report.getFindings()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("- ");
            builder.append(finding.getMessage());
        }
        fieldFindings.setText(builder.toString());
    }

    /**
     * Builds one plot for each reading and each label in MACRO_TRACE_LABELS order, then swaps the
     * summary for the trace view. With no traces stored, the call does nothing.
     */
    private void showFieldQcTraces() {
        if (fieldMacroTraces.isEmpty()) {
            return;
        }
        fieldQcTraceItems.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        for (int outerPosition = 0; outerPosition < fieldMacroTraces.size(); outerPosition++) {
            final Map<String, JsonArray> traces = fieldMacroTraces.get(outerPosition);
            for (final String label : RidesFieldTraceFormatter.MACRO_TRACE_LABELS) {
                addTraceItem(inflater, outerPosition, label, traces.get(label));
            }
        }
        qcSummaryLayout.setVisibility(View.GONE);
        deviceQcDetailsLayout.setVisibility(View.GONE);
        fieldQcTracesLayout.setVisibility(View.VISIBLE);
    }

    private void addTraceItem(final LayoutInflater inflater,
                              final int readingPosition,
                              final String label,
                              final JsonArray values) {
        final View item = inflater.inflate(
                R.layout.item_field_qc_trace,
                fieldQcTraceItems,
                false);
        final TextView title = item.findViewById(R.id.tv_field_qc_trace_title);
        final TextView summary = item.findViewById(R.id.tv_field_qc_trace_summary);
        final Plot plot = item.findViewById(R.id.plot_field_qc_trace);
        // Reading positions start at 0 in the list, so the first stored map is titled "Reading 1".
        title.setText("Reading " + (readingPosition + 1) + " - "
                + RidesFieldTraceFormatter.displayLabel(label));
        summary.setText(traceSummary(values));
        plot.setDataRaw(values);
        fieldQcTraceItems.addView(item);
    }

    /**
     * Min and max start from the first value, so the array must hold at least one number. For
     * example [0.5, 0.2, 0.9] gives "3 points | min 0.2000 | max 0.9000". Locale.US keeps the
     * decimal point a dot.
     */
    private String traceSummary(final JsonArray values) {
        double min = values.get(0).getAsDouble();
        double max = min;
        for (final JsonElement value : values) {
            final double sample = value.getAsDouble();
            min = Math.min(min, sample);
            max = Math.max(max, sample);
        }
        return String.format(Locale.US,
                "%d points | min %.4f | max %.4f",
                values.size(), min, max);
    }

    /**
     * Hides both detail views and shows only the summary of the selected tab.
     */
    private void showQcSummary() {
        fieldQcTracesLayout.setVisibility(View.GONE);
        deviceQcDetailsLayout.setVisibility(View.GONE);
        qcSummaryLayout.setVisibility(View.VISIBLE);
        deviceQcSummaryLayout.setVisibility(selectedQcTab == 0 ? View.VISIBLE : View.GONE);
        fieldQcSummaryLayout.setVisibility(selectedQcTab == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting an unselected tab fires the listener, which shows the summary. If the tab is
     * already selected, select() is skipped and the summary is shown directly.
     */
    private void selectQcTab(final int position) {
        selectedQcTab = position;
        final TabLayout.Tab tab = qcTabs.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        } else {
            showQcSummary();
        }
    }

    /**
     * Both busy helpers change the overlay through runOnUiThread, because callers include
     * Bluetooth and macro callbacks.
     */
    private void showQcBusy(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qcBusyText.setText(message);
                qcBusyLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideQcBusy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qcBusyLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a transient state: the label in the badge, free text in place of the findings list,
     * and share enabled as the caller decides.
     */
    private void renderFieldState(final String label,
                                  final QcStatus overallStatus,
                                  final String findings,
                                  final boolean shareAvailable) {
        applyStatusBadge(fieldStatus, label, overallStatus);
        fieldFindings.setText(findings);
        shareFieldQcButton.setEnabled(shareAvailable);
    }

    /**
     * False when no device is connected; otherwise true if the latest field report file exists for
     * that device.
     */
    private boolean hasFieldReport() {
        final String deviceId = connectedDeviceId();
        return deviceId != null && reportStore.latestFileForDevice(
                deviceId,
                QcCheckType.FIELD_MEASUREMENT).exists();
    }

    private boolean hasDeviceReport() {
        final String deviceId = connectedDeviceId();
        return deviceId != null && reportStore.latestFileForDevice(
                deviceId,
                QcCheckType.DEVICE_HEALTH).exists();
    }

    /**
     * Returns the id only when Bluetooth is connected and the device id is present and not blank;
     * every other case gives null.
     */
    private String connectedDeviceId() {
        final MultispeqDevice device = mApplication.getMultispeqDevice();
        return mApplication.bluetoothIsConnected()
                && device != null
                && device.getDeviceId() != null
                && !device.getDeviceId().trim().isEmpty()
                ? device.getDeviceId()
                : null;
    }

    /**
     * Shows one of three texts: not connected, connected without device information, or the device
     * name followed by its id.
     */
    private void renderConnectedDevice() {
        final MultispeqDevice device = mApplication.getMultispeqDevice();
        if (!mApplication.bluetoothIsConnected()) {
            deviceName.setText("No MultispeQ connected");
        } else if (device == null) {
            deviceName.setText("Connected device information unavailable");
        } else {
            deviceName.setText(device.getDeviceName() + "  " + device.getDeviceId());
        }
    }

    /**
     * Without a connected device, or when no stored report can be read, the cached report is
     * cleared, so the details button stays disabled.
     */
    private void renderLatestReport() {
        final String deviceId = connectedDeviceId();
        if (deviceId == null) {
            latestDeviceReport = null;
            renderCurrentState("Not ready", QcStatus.NOT_READY,
                    "Connect a MultispeQ and run a device check.",
                    false);
            return;
        }
        try {
            final QcReport report =
                    reportStore.readLatestForDevice(deviceId, QcCheckType.DEVICE_HEALTH);
            renderReport(report);
        } catch (Exception exception) {
            latestDeviceReport = null;
            renderCurrentState("Not checked", QcStatus.REVIEW,
                    "Run a device check before starting a collection session.",
                    false);
        }
    }

    /**
     * The details button needs both a shareable state and a cached report.
     */
    private void renderCurrentState(final String label,
                                    final QcStatus overallStatus,
                                    final String findings,
                                    final boolean shareAvailable) {
        applyStatusBadge(status, label, overallStatus);
        this.findings.setText(findings);
        shareDeviceCheck.setEnabled(shareAvailable);
        viewDeviceQcDetailsButton.setEnabled(shareAvailable && latestDeviceReport != null);
    }

    /**
     * Caches the report for the details view and enables both share and details.
     */
    private void renderReport(final QcReport report) {
        latestDeviceReport = report;
        applyStatusBadge(status, statusLabel(report.getStatus()), report.getStatus());
        shareDeviceCheck.setEnabled(true);
        viewDeviceQcDetailsButton.setEnabled(true);
        final StringBuilder builder = new StringBuilder();
        for (final QcFinding finding : report.getFindings()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("- ");
            builder.append(finding.getMessage());
        }
        findings.setText(builder.toString());
    }

    /**
     * Any status other than READY or REVIEW gets the not-ready background and error icon. The
     * label is upper-cased with Locale.US, so "Running" shows as "RUNNING" on every device locale.
     */
    private void applyStatusBadge(final TextView badge,
                                  final String label,
                                  final QcStatus overallStatus) {
        final int background;
        final int icon;
        switch (overallStatus) {
            case READY:
                background = R.drawable.qc_status_ready_background;
                icon = R.drawable.ic_qc_check_white_24dp;
                break;
            case REVIEW:
                background = R.drawable.qc_status_review_background;
                icon = R.drawable.ic_qc_warning_white_24dp;
                break;
            default:
                background = R.drawable.qc_status_not_ready_background;
                icon = R.drawable.ic_qc_error_white_24dp;
                break;
        }
        badge.setText(label.toUpperCase(Locale.US));
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundResource(background);
        badge.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * Builds the details list from the cached report's metadata. A missing value shows as
     * Unavailable, and most rows are marked for review when their value is absent.
     */
    private void showDeviceQcDetails() {
        if (latestDeviceReport == null) {
            return;
        }
        deviceQcDetailItems.removeAllViews();
        final Map<String, String> metadata = latestDeviceReport.getMetadata();
        addDeviceDetail("Bluetooth", metadata.get("transport"), "", QcStatus.READY);
        addDeviceDetail("Firmware", metadata.get("firmware_version"), "",
                valueStatus(metadata, "firmware_version"));
        addDeviceDetail("Battery", metadata.get("battery_percent"), "%",
                batteryStatus(metadata.get("battery_percent")));
        addDeviceDetail("Ambient light", metadata.get("light_intensity"), " PAR",
                valueStatus(metadata, "light_intensity"));
        addDeviceDetail("Ambient temperature", metadata.get("temperature"), " C",
                valueStatus(metadata, "temperature"));
        addDeviceDetail("Ambient humidity", metadata.get("humidity"), "%",
                valueStatus(metadata, "humidity"));
        addDeviceDetail("Ambient pressure", metadata.get("pressure"), " hPa",
                valueStatus(metadata, "pressure"));
        addDeviceDetail("Chamber temperature", metadata.get("temperature2"), " C",
                valueStatus(metadata, "temperature2"));
        addDeviceDetail("Chamber humidity", metadata.get("humidity2"), "%",
                valueStatus(metadata, "humidity2"));
        addDeviceDetail("Chamber pressure", metadata.get("pressure2"), " hPa",
                valueStatus(metadata, "pressure2"));
        addDeviceDetail("Contactless temperature", metadata.get("contactless_temp"), " C",
                valueStatus(metadata, "contactless_temp"));
        addDeviceDetail("Empty clamp thickness", metadata.get("empty_clamp_thickness_mm"),
                " mm", valueStatus(metadata, "empty_clamp_thickness_mm"));
        // Reports without per-LED results only carry the two optical response deltas.
        if (metadata.get("led_1_status") == null) {
            addDeviceDetail("530 nm optical response", metadata.get("visible_response_delta"),
                    "", opticalStatus("VISIBLE"));
            addDeviceDetail("950 nm optical response", metadata.get("nir_response_delta"),
                    "", opticalStatus("NIR"));
        } else {
            // The calibration row shows Loaded and READY only when "calibration_memory_present" is
            // exactly "true"; any other value shows Unavailable with REVIEW.
            addDeviceDetail("Calibration memory",
                    "true".equals(metadata.get("calibration_memory_present"))
                            ? "Loaded"
                            : null,
                    "",
                    "true".equals(metadata.get("calibration_memory_present"))
                            ? QcStatus.READY
                            : QcStatus.REVIEW);
            // Covers LED indexes 1 to 10. For example, index 3 with wavelength "655" and advisory
            // "true" is labeled "LED 3 - 655 nm (advisory)".
            for (int wavelength = 1; wavelength <= 10; wavelength++) {
                final String detectedWavelength = metadata.get("led_" + wavelength + "_wavelength_nm");
                final String label = "LED "
                        + wavelength
                        + (detectedWavelength == null ? "" : " - " + detectedWavelength + " nm")
                        + ("true".equals(metadata.get("led_" + wavelength + "_advisory"))
                        ? " (advisory)"
                        : "");
                addDeviceDetail(label, ledDetailValue(metadata, wavelength),
                        "", ledStatus(metadata, wavelength));
            }
        }
        qcSummaryLayout.setVisibility(View.GONE);
        fieldQcTracesLayout.setVisibility(View.GONE);
        deviceQcDetailsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null values show as "Unavailable" without the unit. READY shows the green check, NOT_READY
     * the red error, and any other status the yellow warning.
     */
    private void addDeviceDetail(final String label, final String rawValue,
                                 final String unit, final QcStatus status) {
        final View row = LayoutInflater.from(mMainActivity)
                .inflate(R.layout.item_qc_device_detail, deviceQcDetailItems, false);
        ((TextView) row.findViewById(R.id.tv_qc_detail_label)).setText(label);
        ((TextView) row.findViewById(R.id.tv_qc_detail_value))
                .setText(rawValue == null
                        ? "Unavailable"
                        : rawValue + unit);
        ((ImageView) row.findViewById(R.id.iv_qc_detail_status)).setImageResource(
                status == QcStatus.READY
                        ? R.drawable.ic_qc_check_green_24dp
                        : status == QcStatus.NOT_READY
                        ? R.drawable.ic_qc_error_red_24dp
                        : R.drawable.ic_qc_warning_yellow_24dp);
        deviceQcDetailItems.addView(row);
    }

    /**
     * Checks presence only: a missing key gives REVIEW, and any present value gives READY.
     */
    private QcStatus valueStatus(final Map<String, String> metadata, final String key) {
        return metadata.get(key) == null ? QcStatus.REVIEW : QcStatus.READY;
    }

    /**
     * A battery of 25 or below needs review. For example "25" gives REVIEW, "26" gives READY, and
     * a null or non-numeric value fails to parse and gives REVIEW.
     */
    private QcStatus batteryStatus(final String rawBattery) {
        try {
            final int battery = Integer.parseInt(rawBattery);
            return battery <= 25 ? QcStatus.REVIEW : QcStatus.READY;
        } catch (Exception exception) {
            return QcStatus.REVIEW;
        }
    }

    /**
     * Any of the saturated, too-low or weak findings for the prefix gives REVIEW; with none of
     * them the row is READY. The cached report is non-null here because showDeviceQcDetails checks
     * it first.
     */
    private QcStatus opticalStatus(final String prefix) {
        if (latestDeviceReport.hasFinding(prefix + "_RESPONSE_SATURATED")
                || latestDeviceReport.hasFinding(prefix + "_RESPONSE_TOO_LOW")) {
            return QcStatus.REVIEW;
        }
        return latestDeviceReport.hasFinding(prefix + "_RESPONSE_WEAK")
                ? QcStatus.REVIEW
                : QcStatus.READY;
    }

    /**
     * Joins the LED fields that are present. For example status DETECTED, delta 120, detector 1
     * and drive 500 give "DETECTED / delta 120 / D1 / drive 500".
     */
    private String ledDetailValue(final Map<String, String> metadata, final int index) {
        final String prefix = "led_" + index + "_";
        final String status = metadata.get(prefix + "status");
        final String delta = metadata.get(prefix + "response_delta");
        final String detector = metadata.get(prefix + "detector");
        final String drive = metadata.get(prefix + "drive");
        final StringBuilder value = new StringBuilder(status == null
                ? "Unavailable"
                : status);
        if (delta != null) {
            value.append(" / delta ").append(delta);
        }
        if (detector != null) {
            value.append(" / D").append(detector);
        }
        if (drive != null) {
            value.append(" / drive ").append(drive);
        }
        return value.toString();
    }

    /**
     * DETECTED gives READY. NOT_DETECTED or SATURATED give NOT_READY, or REVIEW when the LED is
     * flagged advisory. Any other or missing status gives REVIEW.
     */
    private QcStatus ledStatus(final Map<String, String> metadata, final int index) {
        final String ledStatus = metadata.get("led_" + index + "_status");
        if ("DETECTED".equals(ledStatus)) {
            return QcStatus.READY;
        }
        if ("NOT_DETECTED".equals(ledStatus) || "SATURATED".equals(ledStatus)) {
            return "true".equals(metadata.get("led_" + index + "_advisory"))
                    ? QcStatus.REVIEW
                    : QcStatus.NOT_READY;
        }
        return QcStatus.REVIEW;
    }

    private void shareLatestDeviceCheck() {
        shareReport(QcCheckType.DEVICE_HEALTH,
                "CyvoTix device quality report",
                "Share device quality report");
    }

    /**
     * Shares the latest stored report of the given type for the connected device. The file is
     * exposed through the app's FileProvider authority (package name plus ".provider") with read
     * permission granted to the chosen app.
     */
    private void shareReport(final QcCheckType type,
                             final String subject,
                             final String chooserTitle) {
        final String deviceId = connectedDeviceId();
        if (deviceId == null) {
            schnack("Connect the MultispeQ whose report you want to share.", "OK");
            return;
        }
        final File report = reportStore.latestFileForDevice(deviceId, type);
        if (!report.exists()) {
            schnack("Run the quality check before sharing a report.", "OK");
            return;
        }

        final Uri uri = FileProvider.getUriForFile(
                mMainActivity,
                mMainActivity.getPackageName() + ".provider",
                report
        );
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mMainActivity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Maps a status to its badge text; the default branch covers NOT_READY.
     */
    private String statusLabel(final QcStatus overallStatus) {
        switch (overallStatus) {
            case READY:
                return "Ready";
            case REVIEW:
                return "Review";
            default:
                return "Not ready";
        }
    }

    /**
     * Maps each status to an opaque RGB color; the default branch covers NOT_READY.
     */
    private int statusColor(final QcStatus overallStatus) {
        switch (overallStatus) {
            case READY:
                return Color.rgb(27, 120, 55);
            case REVIEW:
                return Color.rgb(176, 106, 0);
            default:
                return Color.rgb(183, 28, 28);
        }
    }
}
