package com.pelvanix.model.veriflow;

/**
 * The values of SnapshotPipelineStage of the path-verification model.
 */
public enum SnapshotPipelineStage {
    // in pipeline order: the snapshot manager compares stages by their order
    TI_TRIGGERED,
    TI_DONE,
    DM_DONE,
    NB_DONE,
    FAILED
}
