package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter vmfs datastore info object as the collector sends it, read from JSON.
 */
public class VmfsDatastoreInfo extends DatastoreInfo {
    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsVolume vmfs) {
        this.vmfs = vmfs;
    }
}
