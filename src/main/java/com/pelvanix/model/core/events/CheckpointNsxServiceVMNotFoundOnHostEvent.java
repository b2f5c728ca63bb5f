/*
 * Event for a service VM not found on a host, holding references to the host, its cluster, the
 * gateway, the fabric agent and the manager. Each field is a single reference with a plain getter
 * and setter.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: checkpoint nsx service VM not found on host event.
 */
public class CheckpointNsxServiceVMNotFoundOnHostEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.CheckpointNsxServiceVMNotFoundOnHostEvent";

    /**
     * All five references start as null, and no code here ties one to another.
     */
    private Reference checkpointManager;
    private Reference cluster;
    private Reference gateway;
    private Reference host;
    private Reference nsxFabricAgent;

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

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getNsxFabricAgent() {
        return nsxFabricAgent;
    }

    public void setNsxFabricAgent(Reference nsxFabricAgent) {
        this.nsxFabricAgent = nsxFabricAgent;
    }
}
