package com.pelvanix.model.core.events;

/**
 * Values of severity.
 */
public enum Severity {
    INFO,
    MEDIUM,
    CRITICAL,
    MAJOR,
    HIGH;
}
