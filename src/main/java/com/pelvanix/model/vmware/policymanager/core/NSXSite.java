package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsx site as the programs store it in the config store.
 */
public class NSXSite extends BaseDataEntity {
    private Reference globalManager;
    private Reference localManager;

    public Reference getGlobalManager() {
        return globalManager;
    }

    public void setGlobalManager(Reference globalManager) {
        this.globalManager = globalManager;
    }

    public Reference getLocalManager() {
        return localManager;
    }

    public void setLocalManager(Reference localManager) {
        this.localManager = localManager;
    }
}
