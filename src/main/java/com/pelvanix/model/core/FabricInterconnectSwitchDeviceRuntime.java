/*
 * Stores runtime state for a fabric interconnect switch as an entity carrying a single MAC address
 * table, which stays null until it is set.
 */
package com.pelvanix.model.core;

/**
 * Entity: fabric interconnect switch device runtime.
 */
public class FabricInterconnectSwitchDeviceRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FabricInterconnectSwitchDeviceRuntime.config";

    private MacAddressTable macAddTable;

    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }
}
