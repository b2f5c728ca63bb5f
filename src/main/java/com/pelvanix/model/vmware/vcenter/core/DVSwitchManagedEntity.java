package com.pelvanix.model.vmware.vcenter.core;

public class DVSwitchManagedEntity {
    private String dvs;

    public String getDvs() {
        return dvs;
    }

    public void setDvs(String dvs) {
        this.dvs = dvs;
    }
}
