package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsx edge appliance as the programs store it in the config store.
 */
public class NSXEdgeAppliance extends BaseDataEntity {
    private Reference device;
    private HAState haState;
    private Reference role;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public HAState getHaState() {
        return haState;
    }

    public void setHaState(HAState haState) {
        this.haState = haState;
    }

    public Reference getRole() {
        return role;
    }

    public void setRole(Reference role) {
        this.role = role;
    }

    /**
     * The ha state values the programs name.
     */
    public static enum HAState {
        ACTIVE,
        PASSIVE;
    }
}
