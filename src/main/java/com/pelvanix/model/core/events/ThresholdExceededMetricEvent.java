package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: threshold exceeded metric event.
 */
public class ThresholdExceededMetricEvent extends ThresholdExceededBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ThresholdExceededMetricEvent";

    public ThresholdExceededMetricEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public ThresholdExceededMetricEvent(ObjectType eventObjectType) {
        super(eventObjectType);
    }

    private long baseValue;

    public long getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(long baseValue) {
        this.baseValue = baseValue;
    }
}
