package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class ObjectGroup extends BaseDataEntity {
    private String objectGroups;

    public String getObjectGroups() {
        return objectGroups;
    }

    public void setObjectGroups(String objectGroups) {
        this.objectGroups = objectGroups;
    }
}
