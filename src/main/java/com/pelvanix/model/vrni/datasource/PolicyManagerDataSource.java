package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * An NSX policy manager data source, with the cloud it runs in where it is a cloud SDDC's manager
 * (null for one on premises).
 */
public class PolicyManagerDataSource extends BaseDataSource implements IVMCNSXManagerDataSource {
    private CloudProviderType cloudProviderType;

    public CloudProviderType getCloudProviderType() {
        return cloudProviderType;
    }

    public void setCloudProviderType(CloudProviderType cloudProviderType) {
        this.cloudProviderType = cloudProviderType;
    }
}
