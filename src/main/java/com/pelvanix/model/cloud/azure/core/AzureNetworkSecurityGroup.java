package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AzureNetworkSecurityGroup extends BaseDataEntity {
}
