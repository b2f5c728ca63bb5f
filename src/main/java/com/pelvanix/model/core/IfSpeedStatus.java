package com.pelvanix.model.core;

/**
 * Values of if speed status.
 */
public enum IfSpeedStatus {
    SET,
    AUTO,
    UNLIMITED,
    OTHER,
    INHERIT,
    NOT_SET;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }
}
