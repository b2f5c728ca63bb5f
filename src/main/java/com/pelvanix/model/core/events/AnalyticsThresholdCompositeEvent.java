package com.pelvanix.model.core.events;

/**
 * Event: analytics threshold composite event.
 */
public class AnalyticsThresholdCompositeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AnalyticsThresholdCompositeEvent";
}
