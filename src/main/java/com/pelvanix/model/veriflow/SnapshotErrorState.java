package com.pelvanix.model.veriflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors a snapshot or a device of it ran into; none means not errored.
 */
public class SnapshotErrorState {
    private List<SnapshotError> errors = new ArrayList<>();

    public boolean isErrored() {
        return !errors.isEmpty();
    }

    public List<SnapshotError> getErrors() {
        return errors;
    }

    public void setErrors(List<SnapshotError> errors) {
        this.errors = errors;
    }

    public void addError(SnapshotErrorType errorType, String description) {
        errors.add(new SnapshotError(errorType, description));
    }
}
