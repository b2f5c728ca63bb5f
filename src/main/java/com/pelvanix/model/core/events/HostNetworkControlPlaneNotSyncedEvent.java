package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: host network control plane not synced event.
 */
public class HostNetworkControlPlaneNotSyncedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostNetworkControlPlaneNotSyncedEvent";
    private Reference host;
    private Reference nsxManager;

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
}
