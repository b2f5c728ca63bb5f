package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical CMDB (ServiceNow) object of the config store.
 */
public class ServiceNowManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowManager.config";
    private String applicationInventory;
    private String managerId;

    public String getApplicationInventory() {
        return applicationInventory;
    }

    public void setApplicationInventory(String applicationInventory) {
        this.applicationInventory = applicationInventory;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
