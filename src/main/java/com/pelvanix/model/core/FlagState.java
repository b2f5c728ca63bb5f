package com.pelvanix.model.core;

/**
 * Values of flag state.
 */
public enum FlagState {
    Enabled,
    Disabled,
    Unknown;
}
