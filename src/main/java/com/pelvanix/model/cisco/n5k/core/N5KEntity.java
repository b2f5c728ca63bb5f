package com.pelvanix.model.cisco.n5k.core;

import com.google.common.base.Joiner;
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
     * The guid of the object: the manager id, the vendor entity type and the entity id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getManagerId(), vendorObject.getEntityType(), vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
