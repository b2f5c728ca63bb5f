/*
 * Event that records a set of service appliance references together with the host, cluster, fabric
 * agent, manager and device they relate to. Every field is a plain property with no validation or
 * derived value, and the five single references start null.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * Event: pan nsx service appliance view mismatch event.
 */
public class PanNsxServiceApplianceViewMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxServiceApplianceViewMismatchEvent";
    /**
     * Starts empty rather than null; because it is a HashSet, its iteration order is unspecified,
     * unlike the insertion-ordered sets in the other events here.
     */
    private Set<Reference> serviceAppliances = new HashSet<>();
    private Reference host;

    private Reference cluster;
    private Reference nsxFabricAgent;
    private Reference nsxManager;
    private Reference panDevice;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getNsxFabricAgent() {
        return nsxFabricAgent;
    }

    public void setNsxFabricAgent(Reference nsxFabricAgent) {
        this.nsxFabricAgent = nsxFabricAgent;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getServiceAppliances() {
        return serviceAppliances;
    }

    /**
     * Keeps the caller's set itself, so later changes to that set alter the event, and a null
     * argument makes the getter return null.
     */
    public void setServiceAppliances(Set<Reference> serviceAppliances) {
        this.serviceAppliances = serviceAppliances;
    }
}
