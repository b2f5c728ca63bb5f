package com.pelvanix.model.core.events;

/**
 * Event: analytics threshold event.
 */
public class AnalyticsThresholdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AnalyticsThresholdEvent";

    private String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
