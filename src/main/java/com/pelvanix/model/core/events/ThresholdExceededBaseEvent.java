/*
 * Base event holding a metric name and its threshold, with a constructor that records the event's
 * object type through setEntityType. ThresholdExceededMetricEvent extends it and passes its own
 * object type up through super.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: threshold exceeded base event.
 */
public class ThresholdExceededBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ThresholdExceededBaseEvent";

    public ThresholdExceededBaseEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public ThresholdExceededBaseEvent(ObjectType eventObjectType) {
        setEntityType(eventObjectType);
    }
    /**
     * Defaults to 0.0 when never set; only the limit is kept here, and no observed value is stored
     * beside it.
     */
    private double threshold;

    private String metricName;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
}
