package com.pelvanix.model.veriflow;

public enum SnapshotPipelineStage {
    DM_DONE,
    FAILED,
    NB_DONE,
    TI_DONE,
    TI_TRIGGERED
}
