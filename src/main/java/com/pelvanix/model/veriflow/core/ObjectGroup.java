package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class ObjectGroup {
    private String objectGroups;

    public String getObjectGroups() {
        return objectGroups;
    }

    public void setObjectGroups(String objectGroups) {
        this.objectGroups = objectGroups;
    }
}
