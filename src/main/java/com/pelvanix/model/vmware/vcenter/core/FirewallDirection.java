package com.pelvanix.model.vmware.vcenter.core;

public enum FirewallDirection {
    IN,
    INOUT,
    OUT;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
