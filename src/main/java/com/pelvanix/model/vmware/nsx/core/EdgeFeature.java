package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical edge feature as the programs store it in the config store.
 */
public class EdgeFeature extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.EdgeFeature.config";
    private Reference device;
    private boolean enabled;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
