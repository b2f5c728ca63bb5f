package com.pelvanix.common;

/**
 * A failed operation on applications, tiers and other user entities, with its error code; the
 * message is the code's message (key) for the user.
 */
public class ArkinEntityException extends RuntimeException {

    private final ErrorCodes.ArkinEntityErrorCode errorCode;

    public ArkinEntityException(ErrorCodes.ArkinEntityErrorCode errorCode) {
        this(errorCode.getErrorTemplate(), errorCode);
    }

    public ArkinEntityException(String message, ErrorCodes.ArkinEntityErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodes.ArkinEntityErrorCode getErrorCode() {
        return errorCode;
    }
}
