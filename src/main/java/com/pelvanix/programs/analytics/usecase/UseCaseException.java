/*
 * Exception type extending I18nRuntimeException that pairs a message with an AnalyticsErrorCode,
 * which callers read back through getErrorCode to branch on the code.
 */
package com.pelvanix.programs.analytics.usecase;

import com.pelvanix.i18n.vip.exception.I18nRuntimeException;
import com.pelvanix.model.denormalized.AnalyticsErrorCode;

public class UseCaseException extends I18nRuntimeException  {

    private final AnalyticsErrorCode errorCode;

    public UseCaseException(String message, AnalyticsErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public AnalyticsErrorCode getErrorCode() {
        return errorCode;
    }
}
