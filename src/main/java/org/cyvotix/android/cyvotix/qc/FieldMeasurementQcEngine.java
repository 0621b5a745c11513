/*
 * Decides whether a field collection run may start, using a prior device health report and the
 * outcome of the representative QC readings. Each failing condition adds a finding. A device
 * report in REVIEW sets REVIEW, and any hard failure sets NOT_READY. When every check passes, one
 * FIELD_QC_READY finding is added. The device report's metadata is reused, so a
 * FieldQcConnectionSession can later read device_id from the resulting FIELD_MEASUREMENT report.
 */
package org.cyvotix.android.cyvotix.qc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FieldMeasurementQcEngine {
    /**
     * The count must be at least this value; for example, 2 readings give
     * REPRESENTATIVE_SET_INCOMPLETE, while 3 or more pass.
     */
    private static final int REQUIRED_REPRESENTATIVE_READINGS = 3;

    public QcReport evaluate(FieldMeasurementQcInput input) {
        List<QcFinding> findings = new ArrayList<>();
        QcStatus overall = QcStatus.READY;

        QcReport deviceHealth = input.getDeviceHealthReport();
        // A missing device report counts the same as a NOT_READY one.
        if (deviceHealth == null || deviceHealth.getStatus() == QcStatus.NOT_READY) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "DEVICE_QC_REQUIRED",
                    "Complete the device check before starting the field collection run."
            ));
            overall = QcStatus.NOT_READY;
        } else if (deviceHealth.getStatus() == QcStatus.REVIEW) {
            findings.add(new QcFinding(
                    QcStatus.REVIEW,
                    "DEVICE_QC_REVIEW",
                    "Review the device check warnings before collecting data."
            ));
            // A direct assignment is enough here only because this is the first status change;
            // every later check sets NOT_READY and overrides it.
            overall = QcStatus.REVIEW;
        }

        if (input.getRepresentativeReadingCount() < REQUIRED_REPRESENTATIVE_READINGS) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "REPRESENTATIVE_SET_INCOMPLETE",
                    "Take three representative field QC readings before starting collection."
            ));
            overall = QcStatus.NOT_READY;
        }

        if (!input.hasValidDeviceResponse()) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "INVALID_DEVICE_RESPONSE",
                    "A field QC reading did not return a valid device response."
            ));
            overall = QcStatus.NOT_READY;
        }

        if (!input.hasCompletedMacro()) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "MACRO_FAILED",
                    "The field QC protocol analysis did not complete."
            ));
            overall = QcStatus.NOT_READY;
        }

        // The raw trace validity flag is ignored unless the protocol expects a trace.
        if (input.isRawTraceExpected() && !input.hasValidRawTrace()) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "RAW_TRACE_INVALID",
                    "The field QC protocol expected a usable raw trace but did not receive one."
            ));
            overall = QcStatus.NOT_READY;
        }

        if (overall == QcStatus.READY) {
            findings.add(new QcFinding(
                    QcStatus.READY,
                    "FIELD_QC_READY",
                    "The collection run passed its pre-collection field QC."
            ));
        }

        // The device health report's metadata, with its device_id, is carried over.
        return new QcReport(
                QcCheckType.FIELD_MEASUREMENT,
                overall,
                true,
                System.currentTimeMillis(),
                findings,
                deviceHealth == null ? Collections.<String, String>emptyMap() : deviceHealth.getMetadata()
        );
    }
}
