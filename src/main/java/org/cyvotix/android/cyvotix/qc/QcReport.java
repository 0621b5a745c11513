/*
 * Immutable outcome of one QC check: its type, overall status, local-only flag, check time in
 * epoch milliseconds, and copies of its findings and string metadata.
 */
package org.cyvotix.android.cyvotix.qc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QcReport
{
    private final QcCheckType checkType;
    private final QcStatus status;
    private final boolean localOnly;
    private final long checkedAt;
    private final List<QcFinding> findings;
    private final Map<String,String> metadata;

    public QcReport(QcCheckType checkType,QcStatus status,boolean localOnly,
                    long checkedAt,List<QcFinding> findings)
    {
        // A report built without metadata gets an empty map.
        this(checkType,status,localOnly,checkedAt,findings,Collections.<String,String>emptyMap());
    }

    public QcReport(QcCheckType checkType,QcStatus status,boolean localOnly,
                    long checkedAt,List<QcFinding> findings,
                    Map<String,String> metadata)
    {
        this.checkType=checkType;
        this.status=status;
        this.localOnly=localOnly;
        this.checkedAt=checkedAt;
        // The lists and maps are copied before being wrapped as unmodifiable, so later changes to
        // the caller's list or map do not reach the report.
        this.findings=Collections.unmodifiableList(new ArrayList<>(findings));
        this.metadata=Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public QcCheckType getCheckType(){return checkType;}
    public QcStatus getStatus(){return status;}
    public boolean isLocalOnly(){return localOnly;}
    public long getCheckedAt(){return checkedAt;}
    public List<QcFinding> getFindings(){return findings;}
    public Map<String,String> getMetadata()
    {
        // The null guard covers instances not built through these constructors, so callers such as
        // QcReportStore can call get on the result without a null test.
        return metadata==null?Collections.emptyMap():metadata;
    }

    /**
     * True when any finding's code matches exactly, case-sensitively.
     */
    public boolean hasFinding(String code)
    {
        for(QcFinding finding:findings){
            if(finding.getCode().equals(code)) return true;
        }
        return false;
    }
}
