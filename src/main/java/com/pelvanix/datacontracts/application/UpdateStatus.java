package com.pelvanix.datacontracts.application;

import java.util.Collection;

/**
 * How a saved application, tier or member changed against what discovery now finds.
 */
public enum UpdateStatus {
    ADDED,
    DELETED,
    UPDATED,
    NO_CHANGE;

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
