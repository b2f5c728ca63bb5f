package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ManagedEntity;

public class DVSwitchManagedEntity extends ManagedEntity {
    private String dvs;

    public String getDvs() {
        return dvs;
    }

    public void setDvs(String dvs) {
        this.dvs = dvs;
    }
}
