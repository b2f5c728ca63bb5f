/*
 * Holds one system event as a plain bean, not a BaseDataEntity, with getters and setters and no
 * logic.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX system event object as the collector sends it, read from JSON.
 */
public class SystemEvent {
    /**
     * All numeric fields are boxed, so a missing eventCode, eventId or timestamp reads null.
     * Unboxing such a value into an int or long then throws NullPointerException.
     */
    private Integer eventCode;
    private Integer eventId;
    /**
     * Kept as the nested object it was read as; what it contains is defined by EventMetadata.
     */
    private EventMetadata eventMetadata;
    private String eventSource;
    private String message;
    private String module;
    private String objectId;
    /**
     * Severity is free text here, not an enum, so any value is stored as given.
     */
    private String severity;
    /**
     * Kept as a Long, so values beyond the int range fit.
     */
    private Long timestamp;

    public Integer getEventCode() {
        return eventCode;
    }

    public void setEventCode(Integer eventCode) {
        this.eventCode = eventCode;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public EventMetadata getEventMetadata() {
        return eventMetadata;
    }

    public void setEventMetadata(EventMetadata eventMetadata) {
        this.eventMetadata = eventMetadata;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
