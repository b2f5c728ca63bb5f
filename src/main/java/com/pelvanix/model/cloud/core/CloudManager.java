package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CloudManager extends BaseDataEntity {
    private String secondaryId;

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }
}
