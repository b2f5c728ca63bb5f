/*
 * A base manager that also holds the application inventory as a set of references.
 */
package com.pelvanix.model.cmdb.servicenow;

import java.util.Set;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;

/**
 * A canonical CMDB (ServiceNow) object of the config store.
 */
public class ServiceNowManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowManager.config";
    /**
     * Not initialised, so getApplicationInventory returns null until setApplicationInventory is
     * called, and callers must check for null before iterating.
     */
    private Set<Reference> applicationInventory;

    public Set<Reference> getApplicationInventory() {
        return applicationInventory;
    }

    public void setApplicationInventory(Set<Reference> applicationInventory) {
        this.applicationInventory = applicationInventory;
    }

}
