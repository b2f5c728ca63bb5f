package com.pelvanix.datacontracts.application;

import com.pelvanix.model.denormalized.CurationInfoSource;

import java.util.Collection;

/**
 * How a saved application, tier or member changed against what discovery now finds.
 */
public enum UpdateStatus {
    ADDED(CurationInfoSource.STATUS.ADDED),
    DELETED(CurationInfoSource.STATUS.DELETED),
    UPDATED(CurationInfoSource.STATUS.UPDATED),
    NO_CHANGE(CurationInfoSource.STATUS.NO_CHANGE);

    /** The status as kept in the denormalized curation info. */
    public final CurationInfoSource.STATUS denormStatus;

    UpdateStatus(CurationInfoSource.STATUS denormStatus) {
        this.denormStatus = denormStatus;
    }

    /** @return the update status of a status kept in the denormalized curation info */
    public static UpdateStatus valueOfDenormStauts(CurationInfoSource.STATUS status) {
        for (UpdateStatus updateStatus : values()) {
            if (updateStatus.denormStatus == status) {
                return updateStatus;
            }
        }
        throw new IllegalArgumentException("No update status for " + status);
    }

    /**
     * The status of a group from the statuses of its parts: NO_CHANGE when nothing changed (or
     * there are no parts), the one status when all parts share it (all ADDED or all DELETED),
     * and UPDATED when the parts changed in different ways.
     */
    public static UpdateStatus mergeGroupStatus(Collection<UpdateStatus> statuses) {
        UpdateStatus merged = NO_CHANGE;
        boolean first = true;
        for (UpdateStatus status : statuses) {
            if (status == null) {
                continue;
            }
            if (first) {
                merged = status;
                first = false;
            } else if (merged != status) {
                return UPDATED;
            }
        }
        return merged;
    }
}
