package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;

/**
 * The canonical nsx controller runtime as the programs store it in the config store.
 */
public class NSXControllerRuntime extends BaseDataEntity {
    private HashSet<HostVtepRecord> hostVtepRecords = new HashSet<>();

    public HashSet<HostVtepRecord> getHostVtepRecords() {
        return hostVtepRecords;
    }

    public void setHostVtepRecords(HashSet<HostVtepRecord> hostVtepRecords) {
        this.hostVtepRecords = hostVtepRecords;
    }
}
