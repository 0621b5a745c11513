/*
 * Immutable input for FieldMeasurementQcEngine that pairs a device health report with the results
 * of the representative field QC readings. Values are stored as given with no checks. A null
 * report or a count below three is handled by the engine, not here.
 */
package org.cyvotix.android.cyvotix.qc;

public final class FieldMeasurementQcInput {
    private final QcReport deviceHealthReport;
    private final int representativeReadingCount;
    private final boolean validDeviceResponse;
    private final boolean macroCompleted;
    /**
     * Controls whether rawTraceValid is considered at all, because the engine reads the validity
     * flag only when this is true.
     */
    private final boolean rawTraceExpected;
    private final boolean rawTraceValid;

    public FieldMeasurementQcInput(
            QcReport deviceHealthReport,
            int representativeReadingCount,
            boolean validDeviceResponse,
            boolean macroCompleted,
            boolean rawTraceExpected,
            boolean rawTraceValid
    ) {
        this.deviceHealthReport = deviceHealthReport;
        this.representativeReadingCount = representativeReadingCount;
        this.validDeviceResponse = validDeviceResponse;
        this.macroCompleted = macroCompleted;
        this.rawTraceExpected = rawTraceExpected;
        this.rawTraceValid = rawTraceValid;
    }

    public QcReport getDeviceHealthReport() {
        return deviceHealthReport;
    }

    public int getRepresentativeReadingCount() {
        return representativeReadingCount;
    }

    public boolean hasValidDeviceResponse() {
        return validDeviceResponse;
    }

    public boolean hasCompletedMacro() {
        return macroCompleted;
    }

    public boolean isRawTraceExpected() {
        return rawTraceExpected;
    }

    public boolean hasValidRawTrace() {
        return rawTraceValid;
    }
}
