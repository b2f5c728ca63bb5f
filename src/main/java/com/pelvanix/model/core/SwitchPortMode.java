package com.pelvanix.model.core;

/**
 * Values of switch port mode.
 */
public enum SwitchPortMode {
    ACCESS,
    TRUNK,
    OTHER,
    FEX_FABRIC,
    NOT_AVAILABLE;
}
