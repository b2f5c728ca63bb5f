package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Azure object of the config store.
 */
public class AzureNetworkInterface extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureNetworkInterface.config";
    private Reference cloudNetwork;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }
}
