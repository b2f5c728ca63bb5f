package com.pelvanix.model.vmware.vcenter;

public class DistributedVirtualPortgroup extends ManagedEntity {
    private boolean config;
    private String key;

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
}
