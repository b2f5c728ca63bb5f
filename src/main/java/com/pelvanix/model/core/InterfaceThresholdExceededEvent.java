package com.pelvanix.model.core;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: interface threshold exceeded event.
 */
public class InterfaceThresholdExceededEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.InterfaceThresholdExceededEvent";

    private long baseValue;
    private Reference device;

    public long getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(long baseValue) {
        this.baseValue = baseValue;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }
}
