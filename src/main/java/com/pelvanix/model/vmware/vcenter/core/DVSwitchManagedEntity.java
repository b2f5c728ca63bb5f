package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.vmware.vcenter.ManagedEntity;

/**
 * The canonical dv switch managed entity as the programs store it in the config store.
 */
public class DVSwitchManagedEntity extends ManagedEntity {
    private DVSwitch dvs;

    public DVSwitch getDvs() {
        return dvs;
    }

    public void setDvs(DVSwitch dvs) {
        this.dvs = dvs;
    }
}
