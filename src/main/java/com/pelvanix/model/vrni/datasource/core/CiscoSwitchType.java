package com.pelvanix.model.vrni.datasource.core;

/**
 * Kinds of Cisco switch and router data sources.
 */
public enum CiscoSwitchType {
    CISCOASRISR
}
