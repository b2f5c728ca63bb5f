package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CloudManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudManager.config";
    private String secondaryId;

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }
}
