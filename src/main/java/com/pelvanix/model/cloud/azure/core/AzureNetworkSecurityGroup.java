package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.cloud.core.CloudSecurityGroup;

/**
 * A canonical Azure object of the config store: the Azure kind of a cloud security group.
 */
public class AzureNetworkSecurityGroup extends CloudSecurityGroup {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureNetworkSecurityGroup.config";
}
