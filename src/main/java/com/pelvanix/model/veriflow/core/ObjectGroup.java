package com.pelvanix.model.veriflow.core;

public class ObjectGroup {
    private String objectGroups;

    public String getObjectGroups() {
        return objectGroups;
    }

    public void setObjectGroups(String objectGroups) {
        this.objectGroups = objectGroups;
    }
}
