/*
 * Immutable result of one QC check item: a status, a stable code such as LED_3_RESPONSE_WEAK, and
 * a readable message.
 */
package org.cyvotix.android.cyvotix.qc;

public final class QcFinding
{
    private final QcStatus status;
    private final String code;
    private final String message;

    public QcFinding(QcStatus status,String code,String message)
    {
        this.status=status;
        this.code=code;
        this.message=message;
    }

    public QcStatus getStatus(){return status;}
    public String getCode(){return code;}
    public String getMessage(){return message;}
}
