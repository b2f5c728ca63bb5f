package com.pelvanix.model.core;

/**
 * A fabric interconnect switch device runtime, as part of the model.
 */
public class FabricInterconnectSwitchDeviceRuntime {
    private MacAddressTable macAddTable;


    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }
}
