package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AWSFirewallRuntime extends BaseDataEntity {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
