package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Azure object of the config store.
 */
public class AzureNetworkSecurityGroup extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureNetworkSecurityGroup.config";
}
