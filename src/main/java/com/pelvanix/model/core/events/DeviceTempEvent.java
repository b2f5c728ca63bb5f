/*
 * Event for a device temperature metric measured against a threshold, adding a reference named dp
 * to the metric name, observed and threshold fields. Like the other device events, its ObjectType
 * constructor picks the kind of event.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.Reference;

/**
 * Event: device temp event.
 */
public class DeviceTempEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DeviceTempEvent";

    public DeviceTempEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public DeviceTempEvent(ObjectType eventObjectType) {
        // Sets the object type, so the entity type becomes "com.pelvanix.model.event." plus that
        // type's name rather than the registered one.
        setEntityType(eventObjectType);
    }

    private Reference dp;
    private String metricName;
    private double observed;
    private double threshold;

    public Reference getDp() {
        return dp;
    }

    public void setDp(Reference dp) {
        this.dp = dp;
    }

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
