package com.pelvanix.model.common;

/**
 * One key with its value as a vendor object carries it, e.g. an associated entity kind with the
 * comma-separated ids of those entities.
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
