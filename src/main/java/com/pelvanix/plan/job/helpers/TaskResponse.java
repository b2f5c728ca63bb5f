package com.pelvanix.plan.job.helpers;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.datacontracts.application.ApplicationUpdate;

/**
 * The outcome of one application's task in a bulk job (save, update or delete): the application's
 * model key and name, the error code of a failure (null on success) and, for an update, what was
 * applied.
 */
public class TaskResponse {
    final String key;
    final String name;
    final ErrorCodes.ArkinEntityErrorCode errorCode;
    final ApplicationUpdate updateDetails;

    public TaskResponse(String key, String name, ErrorCodes.ArkinEntityErrorCode errorCode) {
        this(key, name, errorCode, null);
    }

    public TaskResponse(String key, String name, ErrorCodes.ArkinEntityErrorCode errorCode,
                        ApplicationUpdate updateDetails) {
        this.key = key;
        this.name = name;
        this.errorCode = errorCode;
        this.updateDetails = updateDetails;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ErrorCodes.ArkinEntityErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return key + " " + name + " " + errorCode;
    }
}
