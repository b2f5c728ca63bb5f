package com.pelvanix.model.core.system.applet;

/**
 * Values of time selection.
 */
public enum TimeSelection {
    CUSTOM_SELECTION;
}
