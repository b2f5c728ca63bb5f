package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.underlay.UnderlayHealth;

/**
 * The canonical nsx manager runtime as the programs store it in the config store.
 */
public class NSXManagerRuntime extends BaseDataEntity {
    private UnderlayHealth underlayHealth;

    public UnderlayHealth getUnderlayHealth() {
        return underlayHealth;
    }

    public void setUnderlayHealth(UnderlayHealth underlayHealth) {
        this.underlayHealth = underlayHealth;
    }
}
