package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class AzureFlowContext extends BaseDataEntity {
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
