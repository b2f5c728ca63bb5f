/*
 * Holds the runtime of one ACI switch, which here is only its MAC address table; that table is
 * null until set.
 */
package com.pelvanix.model.core;

/**
 * Entity: ACI switch runtime.
 */
public class ACISwitchRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACISwitchRuntime.config";

    private MacAddressTable macAddTable;

    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }
}
