package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Azure object of the config store.
 */
public class AzureVirtualMachine extends VirtualMachineData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureVirtualMachine.config";
    private Reference cloudNetwork;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }
}
