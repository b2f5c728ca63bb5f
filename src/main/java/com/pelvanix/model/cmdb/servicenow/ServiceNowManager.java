package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical CMDB (ServiceNow) object of the config store: the ServiceNow instance, with the
 * applications of its application inventory.
 */
public class ServiceNowManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowManager.config";
    private Set<Reference> applicationInventory = new HashSet<>();

    public Set<Reference> getApplicationInventory() {
        return applicationInventory;
    }

    public void setApplicationInventory(Set<Reference> applicationInventory) {
        this.applicationInventory = applicationInventory;
    }

}
