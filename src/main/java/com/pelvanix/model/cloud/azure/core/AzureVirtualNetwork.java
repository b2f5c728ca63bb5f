package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.cloud.core.CloudNetwork;

/**
 * A canonical Azure virtual network of the config store: a cloud network (address spaces,
 * peered networks, ...) of Azure.
 */
public class AzureVirtualNetwork extends CloudNetwork {
}
