/*
 * Kinds of QC check; each lower-cased name also prefixes stored report files.
 */
package org.cyvotix.android.cyvotix.qc;

public enum QcCheckType
{
    DEVICE_HEALTH,
    FIELD_MEASUREMENT
}
