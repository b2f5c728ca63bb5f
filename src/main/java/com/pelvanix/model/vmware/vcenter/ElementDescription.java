package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter element description object as the collector sends it, read from JSON.
 */
public class ElementDescription {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
