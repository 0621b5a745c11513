/*
 * Combines two device health reports into one. Findings are concatenated with base first, metadata
 * is merged with extra's value winning on a duplicate key, and the status is the result of
 * QcStatus.highest over both.
 */
package org.cyvotix.android.cyvotix.qc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceHealthReportMerger {
    private DeviceHealthReportMerger() {
    }

    public static QcReport merge(QcReport base, QcReport extra) {
        List<QcFinding> findings = new ArrayList<>();
        findings.addAll(base.getFindings());
        findings.addAll(extra.getFindings());

        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.putAll(base.getMetadata());
        metadata.putAll(extra.getMetadata());

        // The check type is always DEVICE_HEALTH and the timestamp is taken now, whatever the two
        // inputs carry.
        return new QcReport(
                QcCheckType.DEVICE_HEALTH,
                QcStatus.highest(base.getStatus(), extra.getStatus()),
                true,
                System.currentTimeMillis(),
                findings,
                metadata
        );
    }
}
