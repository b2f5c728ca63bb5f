package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.cloud.core.CloudVirtualMachine;

/**
 * A canonical Azure object of the config store: the Azure kind of a cloud virtual machine.
 */
public class AzureVirtualMachine extends CloudVirtualMachine {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureVirtualMachine.config";
}
