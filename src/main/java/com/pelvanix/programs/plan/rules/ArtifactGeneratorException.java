/*
 * Unchecked exception for artifact generation that pairs its message with a rules-export error
 * code, read back through getErrorCode.
 */
package com.pelvanix.programs.plan.rules;

import com.pelvanix.common.ErrorCodes;

public class ArtifactGeneratorException extends RuntimeException {

    private final ErrorCodes.RulesExportErrorCode errorCode;

    public ArtifactGeneratorException(String message, ErrorCodes.RulesExportErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodes.RulesExportErrorCode getErrorCode() {
        return errorCode;
    }
}
