package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX rule type object as the collector sends it, read from JSON.
 */
public class RuleType {
    private String action;
    private FromType from;
    private String id;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public FromType getFrom() {
        return from;
    }

    public void setFrom(FromType from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
