package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AzureVirtualMachine extends BaseDataEntity {
    private String cloudNetwork;

    public String getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(String cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }
}
