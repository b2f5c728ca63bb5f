package com.pelvanix.model.vmware.vcenter;

public class HostPortGroup {
    private boolean computedPolicy;
    private String key;
    private boolean spec;

    public boolean getComputedPolicy() {
        return computedPolicy;
    }

    public void setComputedPolicy(boolean computedPolicy) {
        this.computedPolicy = computedPolicy;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getSpec() {
        return spec;
    }

    public void setSpec(boolean spec) {
        this.spec = spec;
    }
}
