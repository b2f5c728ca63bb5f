package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical physical switch object of the config store.
 */
public class L3SwitchManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.L3SwitchManager.config";
    private Set<Reference> inventorySet = new HashSet<>();
    private String ipAddress;
    private String managerId;

    public Set<Reference> getInventorySet() {
        return inventorySet;
    }

    public void setInventorySet(Set<Reference> inventorySet) {
        this.inventorySet = inventorySet;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
