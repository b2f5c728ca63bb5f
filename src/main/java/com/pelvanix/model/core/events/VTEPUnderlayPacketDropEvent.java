/*
 * Carries a packet-drop reading tied to a VTEP. It holds references to the VTEP, its host,
 * distributed virtual switch and network interface, and to a related underlay packet drop event.
 * It also holds a metric name with its observed value and threshold. Every field is plain storage
 * set and read by accessors, and no link between the fields is enforced.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: VTEP underlay packet drop event.
 */
public class VTEPUnderlayPacketDropEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VTEPUnderlayPacketDropEvent";
    private Reference vtep;
    private Reference host;
    private Reference distributedVirtualSwitch;

    private String metricName;
    private Reference networkInterface;
    /**
     * Observed and threshold are doubles that default to 0.0, and nothing here compares them; a
     * reading of 12.5 against a threshold of 10.0 is stored exactly as given.
     */
    private double observed;
    private double threshold;
    /**
     * A reference to another event, kept apart from this object's own identity.
     */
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

    public Reference getDistributedVirtualSwitch() {
        return distributedVirtualSwitch;
    }

    public void setDistributedVirtualSwitch(Reference distributedVirtualSwitch) {
        this.distributedVirtualSwitch = distributedVirtualSwitch;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getVtep() {
        return vtep;
    }

    public void setVtep(Reference vtep) {
        this.vtep = vtep;
    }
}
