/*
 * Describes a VTEP configuration fault. It holds references to the cluster, host, NSX manager and
 * VTEP involved, plus a fault kind drawn from the nested VtepFaultType enum.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: vtep configuration fault event.
 */
public class VtepConfigurationFaultEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VtepConfigurationFaultEvent";

    private Reference cluster;
    /**
     * Null until setFaultType is called, so readers must handle an event that has no kind set.
     */
    private VtepFaultType faultType;
    private Reference host;
    private Reference nsxManager;
    private Reference vtep;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public VtepFaultType getFaultType() {
        return faultType;
    }

    public void setFaultType(VtepFaultType faultType) {
        this.faultType = faultType;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getVtep() {
        return vtep;
    }

    public void setVtep(Reference vtep) {
        this.vtep = vtep;
    }

    /**
     * values() returns the two constants in declaration order, so reordering them changes the
     * ordinal() of each.
     */
    public enum VtepFaultType {
        NoDefaultGateway,
        LinkLocalAddress;

    }
}
