package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: NI infra event: an event about the product's own infrastructure; the object type names
 * the kind (e.g. SnapshotNotBuildingEvent).
 */
public class NIInfraEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NIInfraEvent";

    public NIInfraEvent() {
    }

    public NIInfraEvent(ObjectType eventObjectType) {
        setEntityType(eventObjectType);
    }
}
