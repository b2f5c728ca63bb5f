package com.pelvanix.model.core;

/**
 * How an interface's speed was given (cross-part: the values the switch models use).
 */
public enum IfSpeedStatus {
    SET,
    AUTO,
    UNLIMITED,
    OTHER,
    INHERIT,
    NOT_SET;

    public String getValue() {
        return name();
    }
}
