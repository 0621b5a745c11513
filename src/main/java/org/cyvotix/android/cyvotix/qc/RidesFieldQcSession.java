/*
 * Counts representative readings toward a fixed required total and collects the findings that stop
 * the set. Each record call does one of three things: it accepts a reading, it ignores a reading
 * that carries the leaf-not-detected code, or it marks the session failed. Once the session has
 * failed or is complete, record throws and fail does nothing. toReport then combines the collected
 * findings, a device report whose status takes precedence, and the trace lengths of the last
 * accepted reading into a field-measurement report.
 */
package org.cyvotix.android.cyvotix.qc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates field QC results across the representative readings.
 */
public final class RidesFieldQcSession {

    private final int requiredReadings;
    private final List<QcFinding> findings = new ArrayList<>();
    /**
     * Holds only the trace lengths of the most recent accepted reading, because each acceptance
     * clears and refills it.
     */
    private final Map<String, Integer> lastTraceLengths = new LinkedHashMap<>();
    private int acceptedReadings;
    private boolean failed;

    public RidesFieldQcSession(int requiredReadings) {
        if (requiredReadings <= 0) {
            throw new IllegalArgumentException("Field QC requires at least one reading");
        }
        this.requiredReadings = requiredReadings;
    }

    public void record(RidesFieldReading reading, boolean macroSucceeded) {
        // Because this throws once the set is complete, acceptedReadings can never pass
        // requiredReadings, so the equality test in isComplete is enough.
        if (failed || isComplete()) {
            throw new IllegalStateException("Field QC session is already finished");
        }
        if (reading != null && reading.isValid()) {
            // A valid reading still fails the whole session when its macro did not succeed, and
            // that reading is not counted.
            if (!macroSucceeded) {
                failed = true;
                findings.add(new QcFinding(QcStatus.NOT_READY, "RIDES_MACRO_FAILED",
                        "The RIDES 2.1 macro did not produce all required outputs."));
                return;
            }
            acceptedReadings++;
            lastTraceLengths.clear();
            lastTraceLengths.putAll(reading.getTraceLengths());
            return;
        }
        // Any reading with this code is skipped without counting or failing, even if it has other
        // findings too, so the same reading number is retried.
        if (reading != null && reading.hasFinding("RIDES_LEAF_NOT_DETECTED")) {
            // A rejected representative position is not a completed reading and is not
            // supplemental failure evidence.
            return;
        }
        // Every other invalid or null reading ends the session, and a non-null reading's own
        // findings are copied so the report explains why.
        failed = true;
        if (reading != null) {
            findings.addAll(reading.getFindings());
        } else {
            findings.add(new QcFinding(QcStatus.NOT_READY, "RIDES_RESPONSE_INVALID",
                    "The RIDES field QC response could not be evaluated."));
        }
    }

    public void fail(String code, String message) {
        // Only the first failure is recorded, and calls after failure or completion are ignored
        // instead of throwing as record does.
        if (!failed && !isComplete()) {
            failed = true;
            findings.add(new QcFinding(QcStatus.NOT_READY, code, message));
        }
    }

    public boolean isComplete() {
        return !failed && acceptedReadings == requiredReadings;
    }

    public boolean hasFailed() {
        return failed;
    }

    public int getAcceptedReadings() {
        return acceptedReadings;
    }

    public int getRequiredReadings() {
        return requiredReadings;
    }

    public int getNextReadingNumber() {
        // Capped at the required count, so with 3 required and 3 accepted this still reports 3
        // rather than 4.
        return Math.min(acceptedReadings + 1, requiredReadings);
    }

    public QcReport toReport(QcReport deviceReport) {
        List<QcFinding> outputFindings = new ArrayList<>(findings);
        Map<String, String> metadata = new LinkedHashMap<>();
        // Device metadata is copied first so that the fixed keys below overwrite any entries with
        // the same name.
        if (deviceReport != null) {
            metadata.putAll(deviceReport.getMetadata());
        }

        metadata.put("protocol_id", RidesFieldReadingAnalyzer.PROTOCOL_ID);
        metadata.put("protocol_version", "RIDES 2.1");
        metadata.put("macro_id", "1928");
        metadata.put("minimum_leaf_gap_mm", String.valueOf(RidesFieldReadingAnalyzer.MINIMUM_LEAF_GAP_MM));
        metadata.put("accepted_readings", String.valueOf(acceptedReadings));
        metadata.put("required_readings", String.valueOf(requiredReadings));

        QcStatus status;
        // The branches are checked in order. A missing or NOT_READY device report beats a session
        // failure, which beats an incomplete set, and only a complete, unfailed session with a
        // READY or REVIEW device report passes, taking REVIEW from the device.
        if (deviceReport == null || deviceReport.getStatus() == QcStatus.NOT_READY) {
            status = QcStatus.NOT_READY;
            outputFindings.add(new QcFinding(QcStatus.NOT_READY, "DEVICE_QC_REQUIRED",
                    "A current passing Device Health QC is required."));
        } else if (failed) {
            status = QcStatus.NOT_READY;
        } else if (!isComplete()) {
            status = QcStatus.NOT_READY;
            outputFindings.add(new QcFinding(QcStatus.NOT_READY, "REPRESENTATIVE_SET_INCOMPLETE",
                    "Complete all three representative RIDES field readings."));
        } else {
            status = deviceReport.getStatus() == QcStatus.REVIEW ? QcStatus.REVIEW : QcStatus.READY;
            outputFindings.add(new QcFinding(status, "FIELD_QC_READY",
                    "Three RIDES 2.1 field QC readings completed with valid traces and macro output."));
        }
        // This extra finding is added only when the field set is complete, so it appears next to
        // FIELD_QC_READY.
        if (deviceReport != null && deviceReport.getStatus() == QcStatus.REVIEW && isComplete()) {
            outputFindings.add(new QcFinding(QcStatus.REVIEW, "DEVICE_QC_REVIEW",
                    "Review the current Device Health QC warnings before collecting data."));
        }
        // These entries are empty when no reading was accepted.
        for (Map.Entry<String, Integer> trace : lastTraceLengths.entrySet()) {
            metadata.put("trace_length_" + trace.getKey(), String.valueOf(trace.getValue()));
        }
        return new QcReport(QcCheckType.FIELD_MEASUREMENT, status, true,
                System.currentTimeMillis(), outputFindings, metadata);
    }
}
