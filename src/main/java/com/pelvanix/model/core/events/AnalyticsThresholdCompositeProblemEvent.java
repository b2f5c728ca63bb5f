package com.pelvanix.model.core.events;

/**
 * Event: analytics threshold composite problem event.
 */
public class AnalyticsThresholdCompositeProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AnalyticsThresholdCompositeProblemEvent";
}
