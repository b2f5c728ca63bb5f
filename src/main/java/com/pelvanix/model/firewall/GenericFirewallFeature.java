package com.pelvanix.model.firewall;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class GenericFirewallFeature {
    private String key;
    private String valueList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValueList() {
        return valueList;
    }

    public void setValueList(String valueList) {
        this.valueList = valueList;
    }
}
