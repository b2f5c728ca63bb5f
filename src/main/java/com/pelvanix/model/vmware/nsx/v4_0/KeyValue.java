package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX key value object as the collector sends it, read from JSON.
 */
public class KeyValue {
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
