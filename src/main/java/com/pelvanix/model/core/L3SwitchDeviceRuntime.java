package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A l3 switch device runtime, as part of the model.
 */
public class L3SwitchDeviceRuntime {
    private MacAddressTable macAddTable;
    private List<RemoteMacMetaData> remoteMacMetaDataList = new ArrayList<>();


    public MacAddressTable getMacAddTable() {
        return macAddTable;
    }

    public void setMacAddTable(MacAddressTable macAddTable) {
        this.macAddTable = macAddTable;
    }

    public List<RemoteMacMetaData> getRemoteMacMetaDataList() {
        return remoteMacMetaDataList;
    }

    public void setRemoteMacMetaDataList(List<RemoteMacMetaData> remoteMacMetaDataList) {
        this.remoteMacMetaDataList = remoteMacMetaDataList;
    }
}
