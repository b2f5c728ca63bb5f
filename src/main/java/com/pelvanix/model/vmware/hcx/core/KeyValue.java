package com.pelvanix.model.vmware.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical key value as the programs store it in the config store: one key of an hcx vendor
 * object's associated entities (e.g. "computeManagerUUID") with its value.
 */
public class KeyValue extends BaseDataEntity {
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
