/*
 * Runtime state of a layer-3 switch device: its MAC address table and a list of remote MAC
 * metadata entries.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity: L3 switch device runtime.
 */
public class L3SwitchDeviceRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.L3SwitchDeviceRuntime.config";

    /**
     * Null until set, unlike the metadata list, which starts empty.
     */
    private MacAddressTable macAddTable;
    /**
     * A list, so the same entry can appear more than once and order is kept.
     */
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
