package com.pelvanix.model.core;

/**
 * A n5 kdevice runtime, as part of the model.
 */
public class N5KDeviceRuntime {
    private MacAddressTable macAddTable;


    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }
}
