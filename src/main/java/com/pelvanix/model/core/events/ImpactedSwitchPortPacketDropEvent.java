/*
 * Event with the same metric, interface, observed, threshold and underlying-event fields as
 * ImpactedDevicePacketDropEvent, but keyed by an impacted switch-port reference where that class
 * has a device. The two classes share no parent besides BaseEvent, so a change to the common
 * fields must be made in both by hand.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: impacted switch port packet drop event.
 */
public class ImpactedSwitchPortPacketDropEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ImpactedSwitchPortPacketDropEvent";
    /**
     * Null until setImpactedSwitchPort is called; its accessors sit after those of every other
     * field.
     */
    private Reference impactedSwitchPort;

    private String metricName;
    private Reference networkInterface;
    /**
     * Both doubles start at 0.0, so an unset value cannot be told apart from a measured zero.
     */
    private double observed;
    private double threshold;
    /**
     * Holds the related event only as a Reference, not as the event object.
     */
    private Reference underlyingSwitchPortPacketDropEvent;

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

    public Reference getUnderlyingSwitchPortPacketDropEvent() {
        return underlyingSwitchPortPacketDropEvent;
    }

    public void setUnderlyingSwitchPortPacketDropEvent(Reference underlyingSwitchPortPacketDropEvent) {
        this.underlyingSwitchPortPacketDropEvent = underlyingSwitchPortPacketDropEvent;
    }

    public Reference getImpactedSwitchPort() {
        return impactedSwitchPort;
    }

    public void setImpactedSwitchPort(Reference impactedSwitchPort) {
        this.impactedSwitchPort = impactedSwitchPort;
    }
}
