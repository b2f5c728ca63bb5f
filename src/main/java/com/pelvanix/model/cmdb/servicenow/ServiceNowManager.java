package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.core.BaseManager;

/**
 * A canonical CMDB (ServiceNow) object of the config store.
 */
public class ServiceNowManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowManager.config";
    private String applicationInventory;

    public String getApplicationInventory() {
        return applicationInventory;
    }

    public void setApplicationInventory(String applicationInventory) {
        this.applicationInventory = applicationInventory;
    }

}
