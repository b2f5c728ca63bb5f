package com.pelvanix.model.veriflow;

/**
 * The values of SnapshotErrorType of the path-verification model.
 */
public enum SnapshotErrorType {
    DEVICE_COUNT_BOUND_EXCEEDED,
    DEVICE_PIPELINE_ERROR,
    DEVICE_RULE_COUNT_BOUND_EXCEEDED,
    ENTITY_COUNT_BOUND_EXCEEDED,
    NETWORK_RULE_COUNT_BOUND_EXCEEDED,
    SNAPSHOT_TIMED_OUT,
    TI_PIPELINE_ERROR
}
