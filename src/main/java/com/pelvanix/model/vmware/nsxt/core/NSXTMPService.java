package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxtmp service as the programs store it in the config store.
 */
public class NSXTMPService extends BaseDataEntity {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
