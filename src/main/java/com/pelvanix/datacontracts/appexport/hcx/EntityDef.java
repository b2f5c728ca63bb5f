package com.pelvanix.datacontracts.appexport.hcx;

import com.pelvanix.model.core.Reference;

/**
 * One entity to migrate: its id at its manager, its reference and its manager's reference.
 */
public class EntityDef {

    private String entityId;
    private Reference entityRef;
    private Reference managerRef;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Reference getEntityRef() {
        return entityRef;
    }

    public void setEntityRef(Reference entityRef) {
        this.entityRef = entityRef;
    }

    public Reference getManagerRef() {
        return managerRef;
    }

    public void setManagerRef(Reference managerRef) {
        this.managerRef = managerRef;
    }

}
