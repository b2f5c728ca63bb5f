/*
 * Event recording, for a device and one of its network interfaces, a named metric's observed value
 * against its threshold. Fields are plain properties with no cross-checks. The object-type
 * constructor stores its argument through setEntityType before any field is set.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.Reference;

/**
 * Event: switch port threshold event.
 */
public class SwitchPortThresholdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SwitchPortThresholdEvent";

    public SwitchPortThresholdEvent() {
    }

    /**
     * @param eventObjectType the kind of event this instance stands for
     */
    public SwitchPortThresholdEvent(ObjectType eventObjectType) {
        setEntityType(eventObjectType);
    }

    /**
     * The device and interface references are independent; nothing checks that the interface
     * belongs to the device.
     */
    private Reference device;
    private String metricName;
    private Reference networkInterface;
    /**
     * Primitive doubles default to 0.0, so an event built without setting them reports 0 for both
     * rather than a missing value.
     */
    private double observed;
    private double threshold;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public Reference getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(Reference networkInterface) {
        this.networkInterface = networkInterface;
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
