package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.Reference;

public class HcxRemoteSite {
    private Reference remoteManager;

    public Reference getRemoteManager() {
        return remoteManager;
    }

    public void setRemoteManager(Reference remoteManager) {
        this.remoteManager = remoteManager;
    }
}
