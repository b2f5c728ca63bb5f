package com.pelvanix.i18n.vip.exception;

public class I18nRuntimeException extends RuntimeException {
}
