/*
 * Event for a device CPU metric measured against a threshold, holding the metric name and the
 * observed and threshold values. The ObjectType constructor lets this one class stand for several
 * kinds of event.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: device cpu event.
 */
public class DeviceCpuEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DeviceCpuEvent";

    public DeviceCpuEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public DeviceCpuEvent(ObjectType eventObjectType) {
        // getEntityType then returns the event prefix plus the object type's name instead of the
        // class's registered type.
        setEntityType(eventObjectType);
    }

    private String metricName;
    private double observed;
    private double threshold;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public double getObserved() {
        return observed;
    }

    public void setObserved(double observed) {
        this.observed = observed;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
}
