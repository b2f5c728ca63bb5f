package com.pelvanix.model.core.events;

/**
 * Event: protection event. A limit that protects the system (time, memory, counts of an entity)
 * was reached for an entity, so the entity was partly or not processed.
 */
public class ProtectionEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProtectionEvent";

    private ProtectionLimitType protectionLimitType;
    /** The limit that was reached, when known. */
    private String limit;
    /** The value observed against the limit, when known. */
    private String observed;
    private String details;

    public ProtectionLimitType getProtectionLimitType() {
        return protectionLimitType;
    }

    public void setProtectionLimitType(ProtectionLimitType protectionLimitType) {
        this.protectionLimitType = protectionLimitType;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getObserved() {
        return observed;
    }

    public void setObserved(String observed) {
        this.observed = observed;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
