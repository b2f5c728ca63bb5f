package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host disk object as the collector sends it, read from JSON.
 */
public class HostDisk extends ManagedEntity {
    private HostScsiDisk disk;

    public HostScsiDisk getDisk() {
        return disk;
    }

    public void setDisk(HostScsiDisk disk) {
        this.disk = disk;
    }
}
