/*
 * Event recording a named metric's observed value and threshold for a server reference, kept as
 * independent properties. It extends BaseEvent directly, not ThresholdExceededBaseEvent, so it
 * declares its own metricName and threshold fields.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: threshold exceeded event.
 */
public class ThresholdExceededEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ThresholdExceededEvent";

    private String metricName;
    private double observed;
    private Reference server;
    private double threshold;

    public ThresholdExceededEvent() {
    }

    /** An event of the kind of the threshold rule (the rule's object type). */
    public ThresholdExceededEvent(ObjectType ruleSubObjectType) {
        // The rule's object type becomes the event's entity type, so events built from different
        // rules can carry different types under this one class.
        setEntityType(ruleSubObjectType);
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

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
}
