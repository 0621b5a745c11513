/*
 * Remembers which device, if any, last passed field QC. It holds that device id until the next
 * markCompleted call or invalidate, so callers can ask whether the device they are talking to is
 * still cleared.
 */
package org.cyvotix.android.cyvotix.qc;

public final class FieldQcConnectionSession {
    private String readyDeviceId;

    public void markCompleted(QcReport report) {
        // Cleared before validation, so a rejected or null report also withdraws readiness from
        // the previous device.
        readyDeviceId = null;

        // A REVIEW report still marks the device ready; only NOT_READY, a null report or a
        // different check type is rejected.
        if (report == null || report.getCheckType() != QcCheckType.FIELD_MEASUREMENT ||
                report.getStatus() == QcStatus.NOT_READY) {
            return;
        }

        String deviceId = report.getMetadata().get("device_id");
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return;
        }

        readyDeviceId = deviceId;
    }

    public void invalidate() {
        readyDeviceId = null;
    }

    public boolean isReadyFor(String deviceId) {
        // Exact, case-sensitive match against the stored id; a null argument or no stored id
        // returns false.
        return deviceId != null && deviceId.equals(readyDeviceId);
    }
}
