package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical fabric agent appliance as the programs store it in the config store.
 */
public class FabricAgentAppliance extends BaseDataEntity {
    private Reference device;
    private Reference role;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getRole() {
        return role;
    }

    public void setRole(Reference role) {
        this.role = role;
    }
}
