package com.pelvanix.model.veriflow;

/**
 * The values of SnapshotPipelineStage of the path-verification model.
 */
public enum SnapshotPipelineStage {
    DM_DONE,
    FAILED,
    NB_DONE,
    TI_DONE,
    TI_TRIGGERED
}
