package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.VirtualMachineData;

/**
 * A canonical Azure object of the config store.
 */
public class AzureVirtualMachine extends VirtualMachineData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureVirtualMachine.config";
    private String cloudNetwork;

    public String getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(String cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }
}
