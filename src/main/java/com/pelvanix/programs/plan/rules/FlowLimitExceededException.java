/*
 * Unchecked exception for exceeding a flow limit, pairing its message with a rules-export error
 * code read through getErrorCode.
 */
package com.pelvanix.programs.plan.rules;

import com.pelvanix.common.ErrorCodes;

public class FlowLimitExceededException extends RuntimeException {

    private final ErrorCodes.RulesExportErrorCode errorCode;

    public FlowLimitExceededException(String message, ErrorCodes.RulesExportErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodes.RulesExportErrorCode getErrorCode() {
        return errorCode;
    }
}
