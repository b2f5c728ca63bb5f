/*
 * Marker event for analytics outliers that only fixes its entity type string.
 */
package com.pelvanix.model.core.events;

/**
 * Event: analytics outlier event.
 */
public class AnalyticsOutlierEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AnalyticsOutlierEvent";
}
