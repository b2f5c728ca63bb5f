package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Azure object of the config store.
 */
public class AzureFlowContext extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureFlowContext.config";
    private Reference cloudNetwork;
    private char uniqueIdentity;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public char getUniqueIdentity() {
        return uniqueIdentity;
    }

    public void setUniqueIdentity(char uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
    }
}
