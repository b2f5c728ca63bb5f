/*
 * Base report for a consistency check, adding to the customer id, time and source passed to Report
 * the checked object type, the kind of check and a set of problem keys. Its repair status starts
 * as REPAIR_PENDING. An empty key set means no issues, which BaseConsistencyHandler.repair tests
 * before deciding to repair.
 */
package com.pelvanix.programs.consistency;

import com.google.common.base.Preconditions;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.report.Report;

import java.util.HashSet;
import java.util.Set;

public abstract class ConsistencyReport extends Report {
    protected final ObjectType objectType;
    protected final ConsistencyType consistencyType;
    protected final Set<String> keys = new HashSet<>();
    protected RepairStatus repairStatus = RepairStatus.REPAIR_PENDING;

    public ConsistencyReport(int customerId, long time, ObjectType objectType, ConsistencyType consistencyType, String source) {
        super(customerId, time, source);

        Preconditions.checkNotNull(objectType, "ObjectType can't be null");
        Preconditions.checkNotNull(consistencyType, "ConsistencyType can't be null");

        this.objectType = objectType;
        this.consistencyType = consistencyType;
    }

    public final ObjectType getObjectType() {
        return objectType;
    }

    public final ConsistencyType getConsistencyType() {
        return consistencyType;
    }

    /**
     * Returns the live set, so a caller's changes alter the report and its issue check.
     */
    public final Set<String> getKeys() {
        return keys;
    }

    /**
     * Null keys and duplicates are ignored; returns true only when the key was new.
     */
    public final boolean addKey(String key) {
        return key != null && keys.add(key);
    }

    /**
     * Replaces rather than merges; the caller's set is copied in, and null leaves the report with
     * no keys.
     */
    public final void setKeys(Set<String> keys) {
        this.keys.clear();

        if (keys != null) {
            this.keys.addAll(keys);
        }
    }

    public final boolean hasConsistencyIssues() {
        return keys.size() > 0;
    }

    public final RepairStatus getRepairStatus() {
        return repairStatus;
    }

    public final void setRepairStatus(RepairStatus repairStatus) {
        this.repairStatus = repairStatus;
    }

    public static enum RepairStatus {
        REPAIR_PENDING,
        REPAIR_EXECUTED,
        REPAIR_SKIPPED,
        REPAIR_NOT_NEEDED,
    }
}
