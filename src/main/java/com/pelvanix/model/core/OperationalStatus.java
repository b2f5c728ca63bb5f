package com.pelvanix.model.core;

/**
 * The operational status of an interface or device (cross-part: the values the switch helpers use).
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
