package com.pelvanix.common.taskprogress;

/** A failed task progress operation, with its error code. */
public class TaskProgressException extends RuntimeException {

    private final TaskProgressErrorCode errorCode;

    public TaskProgressException(TaskProgressErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public TaskProgressErrorCode getErrorCode() {
        return errorCode;
    }
}
