package com.pelvanix.model.vmware.nsxt.core;

/**
 * Who created an NSX-T entity. The value is the create user that marks it (compared ignoring
 * case): the constant's own name, so a create user "system" marks a system-created entity.
 */
public enum NSXTEntityCreator {
    SYSTEM,
    USER;
    private String value = name();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
