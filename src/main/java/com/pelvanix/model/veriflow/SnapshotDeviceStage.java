package com.pelvanix.model.veriflow;

public enum SnapshotDeviceStage {
    DM_DONE,
    FAILED,
    NB_DONE
}
