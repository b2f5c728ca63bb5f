package com.pelvanix.model.vmware.vcenter.core;

public class DistributedVirtualPortgroup extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup, DistributedVirtualPortgroupData> {
    private boolean config;
    private String key;
    private String managerId;
    private String mor;

    public boolean getConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }
}
