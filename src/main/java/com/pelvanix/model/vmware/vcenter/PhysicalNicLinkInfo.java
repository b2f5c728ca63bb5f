package com.pelvanix.model.vmware.vcenter;

public class PhysicalNicLinkInfo {
    private Integer speedMb;

    public Integer getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(Integer speedMb) {
        this.speedMb = speedMb;
    }
}
