/*
 * Adds to the vCenter NSX rule data one text property, the service profile name, kept in a plain
 * field with a getter and setter.
 */
package com.pelvanix.modelnew.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
/**
 * A canonical vendor object of the config store.
 */
public class NSXRedirectRuleData extends com.pelvanix.model.vmware.vcenter.core.NSXRuleData {
    private String serviceProfileName;

    public String getServiceProfileName() {
        return serviceProfileName;
    }

    public void setServiceProfileName(String serviceProfileName) {
        this.serviceProfileName = serviceProfileName;
    }
}
