package com.pelvanix.model.vmware.vcenter;

public class VCManager {
    private String managerId;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
