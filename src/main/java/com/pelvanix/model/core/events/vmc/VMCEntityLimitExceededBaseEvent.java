/*
 * Extends EntityLimitExceededBaseEvent with three identifiers (sddcId, orgId and eventId), a
 * protobuf ObjectType, a count and two protobuf string lists. Every field is a plain holder with a
 * getter and a setter. No value is derived or checked, so a negative entityCount, for example, is
 * stored as given.
 */
package com.pelvanix.model.core.events.vmc;

import com.pelvanix.model.protobufs.ObjectType;
import com.google.protobuf.ProtocolStringList;
import com.pelvanix.model.core.events.EntityLimitExceededBaseEvent;

/**
 * Event: VMC entity limit exceeded base event.
 */
public class VMCEntityLimitExceededBaseEvent extends EntityLimitExceededBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMCEntityLimitExceededBaseEvent";
    private String sddcId;
    private String orgId;
    private ObjectType objectType;
    private String eventId;
    /**
     * A primitive long, so it reads 0 until set and cannot express "unknown" the way a null
     * reference can.
     */
    private long entityCount;
    /**
     * Holds whatever ProtocolStringList the caller passes, by reference. It stays null until set,
     * unlike the list fields of the other events, which start empty.
     */
    private ProtocolStringList descriptionRef;
    private ProtocolStringList additionalInfo;

    public ProtocolStringList getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(ProtocolStringList additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public ProtocolStringList getDescriptionRef() {
        return descriptionRef;
    }

    public void setDescriptionRef(ProtocolStringList descriptionRef) {
        this.descriptionRef = descriptionRef;
    }

    public long getEntityCount() {
        return entityCount;
    }

    public void setEntityCount(long entityCount) {
        this.entityCount = entityCount;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getSddcId() {
        return sddcId;
    }

    public void setSddcId(String sddcId) {
        this.sddcId = sddcId;
    }
}
