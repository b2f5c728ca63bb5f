package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host disk object as the collector sends it, read from JSON.
 */
public class HostDisk {
    private HostScsiDisk disk;
    private ManagedObjectReference mor;

    public HostScsiDisk getDisk() {
        return disk;
    }

    public void setDisk(HostScsiDisk disk) {
        this.disk = disk;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }
}
