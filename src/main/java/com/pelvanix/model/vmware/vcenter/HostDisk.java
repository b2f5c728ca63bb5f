package com.pelvanix.model.vmware.vcenter;

public class HostDisk {
    private HostDisk disk;
    private String mor;

    public HostDisk getDisk() {
        return disk;
    }

    public void setDisk(HostDisk disk) {
        this.disk = disk;
    }

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }
}
