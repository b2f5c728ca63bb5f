package com.pelvanix.model.vmware.nsxt.core;

/**
 * The nsxt entity creator values the programs name.
 */
public enum NSXTEntityCreator {
    SYSTEM,
    USER;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
