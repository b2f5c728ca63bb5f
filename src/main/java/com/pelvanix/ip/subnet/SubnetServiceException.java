/*
 * Exception for subnet operations that passes its message up to I18nException and carries a subnet
 * error code; the code is set at construction and can be replaced later through its setter.
 */
package com.pelvanix.ip.subnet;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.i18n.vip.exception.I18nException;

public class SubnetServiceException extends I18nException {

    private ErrorCodes.SubnetErrorCode errorCode;

    /**
     * The constructor does not set this, so it stays null until setOverlapError is called, and
     * readers of getOverlapError must handle null.
     */
    private SubnetOverlap overlapError;

    public SubnetServiceException(String msg, ErrorCodes.SubnetErrorCode errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * @return the errorCode
     */
    public ErrorCodes.SubnetErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(ErrorCodes.SubnetErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the overlapError
     */
    public SubnetOverlap getOverlapError() {
        return this.overlapError;
    }

    /**
     * @param overlapError the overlapError to set
     */
    public void setOverlapError(SubnetOverlap overlapError) {
        this.overlapError = overlapError;
    }
}
