package com.pelvanix.model.core;

/**
 * Values of host maintenance mode.
 */
public enum HostMaintenanceMode {
    INMAINTENANCEMODE,
    NOTINMAINTENANCEMODE;
}
