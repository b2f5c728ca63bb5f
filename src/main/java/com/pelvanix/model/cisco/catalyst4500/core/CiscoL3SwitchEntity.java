package com.pelvanix.model.cisco.catalyst4500.core;

import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Cisco Catalyst vendor object as its store program receives it, with the canonical object built from it.
 */
public class CiscoL3SwitchEntity extends BaseCoreEntity<com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity, CiscoL3SwitchEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity.inventory";
    private String entityData;
    private String entityId;
    private String managerId;
    private String managerType;

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getManagerType() {
        return managerType;
    }

    public void setManagerType(String managerType) {
        this.managerType = managerType;
    }

    /**
     * The guid of the object: the switch guid of its entity id within the manager, so that the
     * mappers' lookups by id (CiscoUtils.getObjectGuid) find it.
     */
    @Override
    public String getObjectGuid() {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = getVendorObject();
        return CiscoUtils.getObjectGuid(vendorObject.getManagerId(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
