package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSFirewallRuntime extends BaseDataEntity {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
