package com.pelvanix.i18n.vip.exception;

/**
 * A checked exception whose message is a message key (or JSON key) to be localized by whoever
 * shows it.
 */
public class I18nException extends Exception {

    public I18nException(String message) {
        super(message);
    }

    public I18nException(String message, Throwable cause) {
        super(message, cause);
    }
}
