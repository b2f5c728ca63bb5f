/*
 * Exception raised by the application export services. It pairs a message with an
 * AppExportErrorCode that callers can read; unlike the message, the code can be replaced later
 * through the setter.
 */
package com.pelvanix.appexport;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.i18n.vip.exception.I18nException;

public class AppExportServiceException extends I18nException
{

    private ErrorCodes.AppExportErrorCode errorCode;

    public AppExportServiceException(String message, ErrorCodes.AppExportErrorCode errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodes.AppExportErrorCode getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(ErrorCodes.AppExportErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }
}
