/*
 * Problem event about one entity, stored both as a reference and as a separate type string. The
 * two are set apart and never checked against each other.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;

/**
 * Event: generic NSX system event.
 */
public class GenericNSXSystemEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.GenericNSXSystemEvent";

    public GenericNSXSystemEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public GenericNSXSystemEvent(ObjectType objectType) {
        // Hands the kind to the inherited setEntityType. eventEntityType is a different field and
        // is not filled from it.
        setEntityType(objectType);
    }

    private Reference eventEntity;
    private String eventEntityType;

    public Reference getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(Reference eventEntity) {
        this.eventEntity = eventEntity;
    }

    public String getEventEntityType() {
        return eventEntityType;
    }

    public void setEventEntityType(String eventEntityType) {
        this.eventEntityType = eventEntityType;
    }
}
