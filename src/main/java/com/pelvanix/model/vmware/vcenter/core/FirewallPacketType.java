package com.pelvanix.model.vmware.vcenter.core;

public enum FirewallPacketType {
    ANY;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
