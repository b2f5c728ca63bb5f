package com.pelvanix.modelnew.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
/**
 * A canonical vendor object of the config store.
 */
public class NSXRedirectRuleData extends BaseDataEntity {
    private String serviceProfileName;

    public String getServiceProfileName() {
        return serviceProfileName;
    }

    public void setServiceProfileName(String serviceProfileName) {
        this.serviceProfileName = serviceProfileName;
    }
}
