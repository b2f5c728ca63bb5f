package com.pelvanix.model.firewall;

import java.util.ArrayList;
import java.util.List;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class GenericFirewallAssociation {
    private String key;
    private List<Ref> valueList = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Ref> getValueList() {
        return valueList;
    }

    public void setValueList(List<Ref> valueList) {
        this.valueList = valueList;
    }
}
