package com.pelvanix.model.core;

/**
 * The mode of a switch port (cross-part: the values the switch helpers use).
 */
public enum SwitchPortMode {
    ACCESS,
    TRUNK,
    OTHER,
    FEX_FABRIC,
    NOT_AVAILABLE;
}
