package com.pelvanix.model.core;

/**
 * Values of control plane sync status.
 */
public enum ControlPlaneSyncStatus {
    Unknown,
    InSync,
    OutOfSync;
}
