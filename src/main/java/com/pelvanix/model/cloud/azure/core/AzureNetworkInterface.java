package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Azure object of the config store.
 */
public class AzureNetworkInterface extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureNetworkInterface.config";
    private String cloudNetwork;

    public String getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(String cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }
}
