/*
 * Event for a fabric agent not found on a host, holding references to the host, its cluster and
 * the manager involved, each set through its own setter.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: checkpoint nsx fabric agent not found on host event.
 */
public class CheckpointNsxFabricAgentNotFoundOnHostEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.CheckpointNsxFabricAgentNotFoundOnHostEvent";

    /**
     * Each reference is null until it is set, and the three are stored independently of one
     * another.
     */
    private Reference checkpointManager;
    private Reference cluster;
    private Reference host;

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

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
