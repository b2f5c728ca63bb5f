/*
 * Records the entity whose properties changed and the list of PropertyChange items describing each
 * change. The list is an ArrayList, so it keeps call order and also keeps duplicates.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: entity properties change event.
 */
public class EntityPropertiesChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EntityPropertiesChangeEvent";

    private List<PropertyChange> changedProperties = new ArrayList<>();
    private Reference entity;

    public List<PropertyChange> getChangedProperties() {
        return changedProperties;
    }

    public void setChangedProperties(List<PropertyChange> changedProperties) {
        this.changedProperties = changedProperties;
    }

    public Reference getEntity() {
        return entity;
    }

    public void setEntity(Reference entity) {
        this.entity = entity;
    }

    /**
     * Appends through the getter, so after setChangedProperties the item goes into the caller's
     * list.
     */
    public void addChangedProperty(PropertyChange value) {
        getChangedProperties().add(value);
    }
}
