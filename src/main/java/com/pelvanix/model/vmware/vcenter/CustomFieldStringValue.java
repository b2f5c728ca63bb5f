package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter custom field string value object as the collector sends it, read from JSON.
 */
public class CustomFieldStringValue {
    private String keyName;
    private String value;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
