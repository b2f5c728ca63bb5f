package com.pelvanix.model.veriflow;

/**
 * One error a snapshot or a device of it ran into, of a kind, with its description.
 */
public class SnapshotError {
    private SnapshotErrorType errorType;
    private String description;

    public SnapshotError() {
    }

    public SnapshotError(SnapshotErrorType errorType, String description) {
        this.errorType = errorType;
        this.description = description;
    }

    public SnapshotErrorType getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }
}
