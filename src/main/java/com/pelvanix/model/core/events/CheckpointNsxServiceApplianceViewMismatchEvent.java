/*
 * Event for a mismatch in the view of service appliances on a host. It holds the set of appliance
 * references plus references to the host, cluster, gateway, fabric agent and two managers. The
 * appliance set is a HashSet, so unlike the ordered sets of other events its iteration order is
 * not insertion order, and it starts empty rather than null.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * Event: checkpoint nsx service appliance view mismatch event.
 */
public class CheckpointNsxServiceApplianceViewMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.CheckpointNsxServiceApplianceViewMismatchEvent";
    /**
     * Duplicate references collapse to one entry, as judged by Reference's own equals and
     * hashCode.
     */
    private Set<Reference> serviceAppliances = new HashSet<>();
    private Reference host;

    private Reference checkpointManager;
    private Reference cluster;
    private Reference gateway;
    private Reference nsxFabricAgent;
    private Reference nsxManager;

    public Reference getCheckpointManager() {
        return checkpointManager;
    }

    public void setCheckpointManager(Reference checkpointManager) {
        this.checkpointManager = checkpointManager;
    }

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getGateway() {
        return gateway;
    }

    public void setGateway(Reference gateway) {
        this.gateway = gateway;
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
     * Keeps the caller's set object as is, so after this call the field may be null or a Set of
     * another kind.
     */
    public void setServiceAppliances(Set<Reference> serviceAppliances) {
        this.serviceAppliances = serviceAppliances;
    }
}
