package com.pelvanix.model.vmware.vcenter;

public class VmfsDatastoreInfo {
    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsVolume vmfs) {
        this.vmfs = vmfs;
    }
}
