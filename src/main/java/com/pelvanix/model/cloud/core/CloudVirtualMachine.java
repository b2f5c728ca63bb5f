/*
 * Adds to the common virtual machine data the cloud network a VM runs in, its instance type, and
 * its provisioned state and region; AzureVirtualMachine extends it without adding fields.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.Reference;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudVirtualMachine extends VirtualMachineData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudVirtualMachine.config";
    private Reference cloudNetwork;
    /**
     * Free text with no check on its value.
     */
    private String instanceType;
    private String provisionedState;
    /**
     * A VM has a single region, whereas a CloudNetwork can span several.
     */
    private String region;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
