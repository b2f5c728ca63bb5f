package com.pelvanix.i18n.vip.exception;

/**
 * An unchecked exception whose message is a message key (or JSON key) to be localized by whoever
 * shows it.
 */
public class I18nRuntimeException extends RuntimeException {

    public I18nRuntimeException(String message) {
        super(message);
    }

    public I18nRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
