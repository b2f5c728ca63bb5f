package com.pelvanix.model.vmware.vcenter;

public class Description {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
