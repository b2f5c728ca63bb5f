package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter description object as the collector sends it, read from JSON.
 */
public class Description {
    private String label;
    private String summary;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
