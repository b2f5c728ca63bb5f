package com.pelvanix.model.core;

/**
 * Values of operational status.
 */
public enum OperationalStatus {
    UP,
    ACTIVE,
    DOWN,
    NOT_PRESENT,
    ENABLED,
    PASSIVE,
    OTHER,
    UNKNOWN;
}
