package com.pelvanix.model;

/**
 * One key with its value, e.g. a parameter of a command run on a host (VMKNIC_NAME=vmk0) or a
 * status with its message.
 */
public class KeyValue {

    private String key;
    private String value;

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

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

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
