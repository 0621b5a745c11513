/*
 * Ordered QC outcomes from READY to NOT_READY; highest folds two results into the more severe one.
 */
package org.cyvotix.android.cyvotix.qc;

public enum QcStatus
{
    READY(0),
    REVIEW(1),
    NOT_READY(2);

    private final int priority;

    QcStatus(int priority)
    {
        this.priority=priority;
    }

    /**
     * Ties return first; for example, highest(REVIEW, READY) is REVIEW.
     */
    public static QcStatus highest(QcStatus first,QcStatus second)
    {
        return first.priority>=second.priority?first:second;
    }
}
