/*
 * Change event carrying only a reference to the entity whose discovery changed. The reference is
 * null until setEntity is called.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: entity discovery change event.
 */
public class EntityDiscoveryChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EntityDiscoveryChangeEvent";

    private Reference entity;

    public Reference getEntity() {
        return entity;
    }

    public void setEntity(Reference entity) {
        this.entity = entity;
    }
}
