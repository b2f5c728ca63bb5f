package com.pelvanix.model.core;

/**
 * Values of native vlan tagging modes.
 */
public enum NativeVlanTaggingModes {
    ENABLED,
    DISABLED;
}
