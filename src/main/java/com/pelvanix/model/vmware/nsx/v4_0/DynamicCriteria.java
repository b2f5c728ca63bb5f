package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX dynamic criteria object as the collector sends it, read from JSON.
 */
public class DynamicCriteria {
    private DynamicCriteria criteria;
    private String key;
    private String value;

    public DynamicCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(DynamicCriteria criteria) {
        this.criteria = criteria;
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
}
