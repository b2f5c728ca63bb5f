package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.core.Reference;

public class ServiceNowManager {
    private String applicationInventory;
    private Reference manager;
    private String managerId;
    private String modelKey;
    private String name;
    private String objectGuid;
    private String vendorId;

    public String getApplicationInventory() {
        return applicationInventory;
    }

    public void setApplicationInventory(String applicationInventory) {
        this.applicationInventory = applicationInventory;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
