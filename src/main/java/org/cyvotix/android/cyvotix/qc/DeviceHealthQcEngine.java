/*
 * Turns one DeviceHealthInput into a DEVICE_HEALTH QcReport by adding a finding for each failed
 * check and folding each finding's status into one overall status. When the device is not
 * connected, only the connection finding is produced and the other checks are skipped. A READY
 * overall status adds a single pass finding. Metadata is built separately from the raw input, so
 * it is filled in even for a disconnected device.
 */
package org.cyvotix.android.cyvotix.qc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceHealthQcEngine {
    public QcReport evaluate(DeviceHealthInput input) {
        List<QcFinding> findings = new ArrayList<>();
        QcStatus overall = QcStatus.READY;

        if (!input.isConnected()) {
            findings.add(new QcFinding(
                    QcStatus.NOT_READY,
                    "DEVICE_NOT_CONNECTED",
                    "Connect a MultispeQ over Bluetooth before running quality checks."
            ));
            // No other check runs on this branch, so this is the only finding besides any
            // metadata.
            overall = QcStatus.NOT_READY;
        } else {
            if (isBlank(input.getDeviceId())) {
                findings.add(new QcFinding(
                        QcStatus.REVIEW,
                        "DEVICE_ID_MISSING",
                        "The connected device did not report an identifier."
                ));
                overall = QcStatus.highest(overall, QcStatus.REVIEW);
            }

            // A firmware value of "unknown" is flagged here but, being non-blank, is still copied
            // into the metadata below.
            if (isBlank(input.getFirmwareVersion()) || "unknown".equalsIgnoreCase(input.getFirmwareVersion())) {
                findings.add(new QcFinding(
                        QcStatus.REVIEW,
                        "FIRMWARE_UNKNOWN",
                        "The connected device did not report a firmware version."
                ));
                overall = QcStatus.highest(overall, QcStatus.REVIEW);
            }

            // Battery ranges: 0 to 10 gives NOT_READY (for example 8), 11 to 25 gives REVIEW (for
            // example 20), and 26 or more gives no finding. Negative values such as -1 fall into
            // neither branch and add no battery finding.
            if (input.getBatteryPercent() >= 0 && input.getBatteryPercent() <= 10) {
                findings.add(new QcFinding(
                        QcStatus.NOT_READY,
                        "BATTERY_CRITICAL",
                        "Device battery is critically low. Charge it before collecting data."
                ));
                // Assigned directly rather than combined, which works because this is the last
                // status change on this branch; a REVIEW check moved after it could overwrite
                // NOT_READY.
                overall = QcStatus.NOT_READY;
            } else if (input.getBatteryPercent() > 10 && input.getBatteryPercent() <= 25) {
                findings.add(new QcFinding(
                        QcStatus.REVIEW,
                        "BATTERY_LOW",
                        "Device battery is low. Charge it before a long collection run."
                ));
                overall = QcStatus.highest(overall, QcStatus.REVIEW);
            }
        }

        // Checked after all findings, so the pass finding is only added when no check raised the
        // status.
        if (overall == QcStatus.READY) {
            findings.add(new QcFinding(
                    QcStatus.READY,
                    "DEVICE_PREFLIGHT_OK",
                    "Bluetooth connection and reported device information passed preflight."
            ));
        }

        // LinkedHashMap keeps insertion order, so transport always comes first, followed by
        // whichever optional keys are present.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("transport", "bluetooth");
        if (!isBlank(input.getDeviceId())) {
            metadata.put("device_id", input.getDeviceId());
        }
        if (!isBlank(input.getFirmwareVersion())) {
            metadata.put("firmware_version", input.getFirmwareVersion());
        }
        // A negative battery value is treated as not reported and is left out of the metadata.
        if (input.getBatteryPercent() >= 0) {
            metadata.put("battery_percent", String.valueOf(input.getBatteryPercent()));
        }

        return new QcReport(
                QcCheckType.DEVICE_HEALTH,
                overall,
                true,
                System.currentTimeMillis(),
                findings,
                metadata
        );
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
