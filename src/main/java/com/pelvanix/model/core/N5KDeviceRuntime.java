package com.pelvanix.model.core;

/**
 * Entity: N5 k device runtime.
 */
public class N5KDeviceRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.N5KDeviceRuntime.config";

    private MacAddressTable macAddTable;

    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }
}
