/*
 * Event for an interface that crossed a threshold. It adds to the base threshold event a long base
 * value and a reference to the device.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.events.ThresholdExceededBaseEvent;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: interface threshold exceeded event.
 */
public class InterfaceThresholdExceededEvent extends ThresholdExceededBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.InterfaceThresholdExceededEvent";

    /**
     * Leaves baseValue at 0 and device null until their setters run.
     */
    public InterfaceThresholdExceededEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public InterfaceThresholdExceededEvent(ObjectType eventObjectType) {
        super(eventObjectType);
    }

    /**
     * Defaults to 0 when never set.
     */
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
