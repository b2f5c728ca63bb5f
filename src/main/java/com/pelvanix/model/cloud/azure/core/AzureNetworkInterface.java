package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.cloud.core.CloudNetworkInterface;

/**
 * A canonical Azure object of the config store: the Azure kind of a cloud network interface.
 */
public class AzureNetworkInterface extends CloudNetworkInterface {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureNetworkInterface.config";
}
