package com.pelvanix.model.veriflow;

/**
 * The values of SnapshotDeviceStage of the path-verification model.
 */
public enum SnapshotDeviceStage {
    // in pipeline order: the snapshot manager compares stages by their order
    TI_DONE,
    DM_DONE,
    NB_DONE,
    FAILED
}
