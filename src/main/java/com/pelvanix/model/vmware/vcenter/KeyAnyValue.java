package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter key any value object as the collector sends it, read from JSON.
 */
public class KeyAnyValue {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
