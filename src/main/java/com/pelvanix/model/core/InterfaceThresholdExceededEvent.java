package com.pelvanix.model.core;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: interface threshold exceeded event.
 */
public class InterfaceThresholdExceededEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.InterfaceThresholdExceededEvent";
    private long baseValue;
    private String device;


    public long getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(long baseValue) {
        this.baseValue = baseValue;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
