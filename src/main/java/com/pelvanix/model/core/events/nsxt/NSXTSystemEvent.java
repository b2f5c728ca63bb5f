/*
 * Event mirroring a record held on the manager side: a status string, two timestamps, and
 * references to the manager and to the source component. The fields are independent and are set
 * one by one through setters.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT system event.
 */
public class NSXTSystemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTSystemEvent";

    /**
     * Free-form text; nothing here limits it to a fixed set of values.
     */
    private String eventStatus;
    /**
     * Boxed Long, so an absent time stays null instead of reading as 0. Unboxing a null into a
     * long throws NullPointerException.
     */
    private Long createTime;
    /**
     * Nothing here keeps this value at or after createTime.
     */
    private Long lastModifiedTime;
    private Reference nsxtManager;
    private Reference sourceComp;

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public Reference getNsxtManager() {
        return nsxtManager;
    }

    public void setNsxtManager(Reference nsxtManager) {
        this.nsxtManager = nsxtManager;
    }

    public Reference getSourceComp() {
        return sourceComp;
    }

    public void setSourceComp(Reference sourceComp) {
        this.sourceComp = sourceComp;
    }

    /** @return when the manager raised the event, in epoch milliseconds */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /** @return when the manager last changed the event, in epoch milliseconds */
    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
