package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter physical nic link info object as the collector sends it, read from JSON.
 */
public class PhysicalNicLinkInfo {
    private Integer speedMb;

    public Integer getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(Integer speedMb) {
        this.speedMb = speedMb;
    }
}
