package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsx virtual distributed switch as the programs store it in the config store.
 */
public class NSXVirtualDistributedSwitch extends BaseDataEntity {
    private NVDSMode mode;

    public NVDSMode getMode() {
        return mode;
    }

    public void setMode(NVDSMode mode) {
        this.mode = mode;
    }
}
