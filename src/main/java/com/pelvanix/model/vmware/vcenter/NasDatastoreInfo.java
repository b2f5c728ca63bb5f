package com.pelvanix.model.vmware.vcenter;

public class NasDatastoreInfo {
    private boolean nas;

    public boolean getNas() {
        return nas;
    }

    public void setNas(boolean nas) {
        this.nas = nas;
    }
}
