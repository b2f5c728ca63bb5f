package com.pelvanix.model.vmware.vcenter;

public class HostDisk {
    private HostDisk disk;
    private ManagedObjectReference mor;

    public HostDisk getDisk() {
        return disk;
    }

    public void setDisk(HostDisk disk) {
        this.disk = disk;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }
}
