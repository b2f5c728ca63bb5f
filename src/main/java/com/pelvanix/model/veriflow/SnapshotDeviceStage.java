package com.pelvanix.model.veriflow;

/**
 * The values of SnapshotDeviceStage of the path-verification model.
 */
public enum SnapshotDeviceStage {
    DM_DONE,
    FAILED,
    NB_DONE
}
