package com.pelvanix.model.cisco.n5k.core;

import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.core.BaseCoreEntity;

/**
 * A Cisco Nexus vendor object as its store program receives it, with the canonical object built from it.
 */
public class N5KEntity extends BaseCoreEntity<com.pelvanix.model.cisco.n5k.N5KEntity, N5KEntityData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cisco.n5k.core.N5KEntity.inventory";
    private String entityData;
    private String entityId;
    private String managerId;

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

    /**
     * The guid of the object: the switch guid of its entity id within the manager, so that the
     * mappers' lookups by id (CiscoUtils.getObjectGuid) find it.
     */
    @Override
    public String getObjectGuid() {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = getVendorObject();
        return CiscoUtils.getObjectGuid(vendorObject.getManagerId(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
