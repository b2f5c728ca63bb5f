package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ManagedEntity;

/**
 * The canonical dv switch managed entity as the programs store it in the config store.
 */
public class DVSwitchManagedEntity extends ManagedEntity {
    private String dvs;

    public String getDvs() {
        return dvs;
    }

    public void setDvs(String dvs) {
        this.dvs = dvs;
    }
}
