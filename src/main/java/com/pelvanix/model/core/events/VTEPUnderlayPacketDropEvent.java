package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VTEP underlay packet drop event.
 */
public class VTEPUnderlayPacketDropEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VTEPUnderlayPacketDropEvent";

    private String metricName;
    private Reference networkInterface;
    private double observed;
    private double threshold;
    private Reference underlayPacketDropEvent;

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

    public Reference getUnderlayPacketDropEvent() {
        return underlayPacketDropEvent;
    }

    public void setUnderlayPacketDropEvent(Reference underlayPacketDropEvent) {
        this.underlayPacketDropEvent = underlayPacketDropEvent;
    }
}
