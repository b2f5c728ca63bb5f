package com.pelvanix.model.core.events;

import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;


import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the events. Anchor entities are the entities the event is about; related entities are
 * the others involved.
 */
public abstract class BaseEvent extends BaseDataEntity implements IEvent {

    /** Prefix of the entity types of events; the rest is the event's object type name. */
    public static final String EVENT_ENTITY_TYPE_PREFIX = "com.pelvanix.model.event.";

    private ObjectType eventType;
    private long timestampInMs;
    private String sourceId;
    private Set<Reference> anchorEntities = new LinkedHashSet<>();
    private Set<Reference> relatedEntities = new LinkedHashSet<>();
    /** Object type of the event when one class serves several kinds of event. */
    private ObjectType eventObjectType;
    /** Entity type of the event when a class serves kinds that have no object type. */
    private String eventEntityType;
    private String message;
    private String description;
    private String definedBy;
    private Set<String> recommendations = new LinkedHashSet<>();
    private String eventImpactType;
    private String eventSeverity;
    private String adminState;
    private String vendorEventType;
    private Reference alertConfigRef;
    private boolean realTimeEvent;
    /** Who made the change the event reports, and when, where the source tells it. */
    private List<AuditLogEntity> auditLogInfo = new ArrayList<>();

    @Override
    public ObjectType getEventType() {
        return eventType;
    }

    public void setEventType(ObjectType eventType) {
        this.eventType = eventType;
    }

    @Override
    public long getTimestampInMs() {
        return timestampInMs;
    }

    public void setTimestampInMs(long timestampInMs) {
        this.timestampInMs = timestampInMs;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Set<Reference> getAnchorEntities() {
        return anchorEntities;
    }

    public void setAnchorEntities(Set<Reference> anchorEntities) {
        // kept in a set of its own, which the add methods add to (the given one may be immutable)
        this.anchorEntities = anchorEntities == null ? null : new LinkedHashSet<>(anchorEntities);
    }

    /**
     * Adds an anchor entity; a missing (null) reference adds none.
     */
    public void addAnchorEntity(Reference reference) {
        if (reference != null) {
            anchorEntities.add(reference);
        }
    }

    public Set<Reference> getRelatedEntities() {
        return relatedEntities;
    }

    /** Keeps a copy, to which addRelatedEntity adds (the change processors set an immutable set first). */
    public void setRelatedEntities(Set<Reference> relatedEntities) {
        this.relatedEntities = relatedEntities == null ? null : new LinkedHashSet<>(relatedEntities);
    }

    public void addRelatedEntities(Collection<Reference> references) {
        relatedEntities.addAll(references);
    }

    /**
     * Adds a related entity; a missing (null) reference adds none.
     */
    public void addRelatedEntity(Reference reference) {
        if (reference != null) {
            relatedEntities.add(reference);
        }
    }

    /**
     * Sets the object type of the event, for classes that serve several kinds of event; the
     * entity type then names that kind.
     */
    public void setEntityType(ObjectType eventObjectType) {
        this.eventObjectType = eventObjectType;
    }

    /**
     * Names the kind of event by its simple type ("StigAccountPasswdEvent") or its full entity
     * type, for kinds that have no object type.
     */
    @JsonIgnore
    public void setEntityType(String entityType) {
        this.eventEntityType = entityType.indexOf('.') < 0 ? EVENT_ENTITY_TYPE_PREFIX + entityType : entityType;
    }

    public ObjectType getEventObjectType() {
        return eventObjectType;
    }

    public void setEventObjectType(ObjectType eventObjectType) {
        this.eventObjectType = eventObjectType;
    }

    /**
     * @return the entity type of the kind set by {@link #setEntityType(ObjectType)}, else the one
     *         registered for the class
     */
    @Override
    @JsonIgnore
    public String getEntityType() {
        if (eventObjectType != null) {
            return EVENT_ENTITY_TYPE_PREFIX + eventObjectType.name();
        }
        if (eventEntityType != null) {
            return eventEntityType;
        }
        return ModelObjectMapper.getEntityTypeForClass(getClass());
    }

    /**
     * @return the last part of a dotted entity type, e.g. "DuplicateL3SwitchEvent" for
     *         "com.pelvanix.model.event.DuplicateL3SwitchEvent"
     */
    public static String getSimpleType(String entityType) {
        if (entityType == null) {
            return null;
        }
        return entityType.substring(entityType.lastIndexOf('.') + 1);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefinedBy() {
        return definedBy;
    }

    public void setDefinedBy(String definedBy) {
        this.definedBy = definedBy;
    }

    public Set<String> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(Set<String> recommendations) {
        this.recommendations = recommendations;
    }

    public String getEventImpactType() {
        return eventImpactType;
    }

    public void setEventImpactType(String eventImpactType) {
        this.eventImpactType = eventImpactType;
    }

    public String getEventSeverity() {
        return eventSeverity;
    }

    public void setEventSeverity(String eventSeverity) {
        this.eventSeverity = eventSeverity;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getVendorEventType() {
        return vendorEventType;
    }

    public void setVendorEventType(String vendorEventType) {
        this.vendorEventType = vendorEventType;
    }

    public Reference getAlertConfigRef() {
        return alertConfigRef;
    }

    public void setAlertConfigRef(Reference alertConfigRef) {
        this.alertConfigRef = alertConfigRef;
    }

    @Override
    public boolean isRealTimeEvent() {
        return realTimeEvent;
    }

    public void setRealTimeEvent(boolean realTimeEvent) {
        this.realTimeEvent = realTimeEvent;
    }

    public List<AuditLogEntity> getAuditLogInfo() {
        return auditLogInfo;
    }

    public void setAuditLogInfo(List<AuditLogEntity> auditLogInfo) {
        this.auditLogInfo = auditLogInfo;
    }
}
