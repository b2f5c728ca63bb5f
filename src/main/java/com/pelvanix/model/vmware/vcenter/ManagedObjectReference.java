package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter managed object reference object as the collector sends it, read from JSON.
 */
public class ManagedObjectReference {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
