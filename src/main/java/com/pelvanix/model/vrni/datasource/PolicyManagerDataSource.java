package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * An NSX policy manager data source, with the cloud it runs in where it is a cloud SDDC's manager
 * (a CloudProviderType name).
 */
public class PolicyManagerDataSource extends BaseDataSource implements IVMCNSXManagerDataSource {
    private String cloudProviderType;

    public String getCloudProviderType() {
        return cloudProviderType;
    }

    public void setCloudProviderType(String cloudProviderType) {
        this.cloudProviderType = cloudProviderType;
    }
}
