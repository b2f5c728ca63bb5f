package com.pelvanix.model.core.events;

/**
 * Event: threshold exceeded metric event.
 */
public class ThresholdExceededMetricEvent extends ThresholdExceededBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ThresholdExceededMetricEvent";

    private long baseValue;

    public long getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(long baseValue) {
        this.baseValue = baseValue;
    }
}
