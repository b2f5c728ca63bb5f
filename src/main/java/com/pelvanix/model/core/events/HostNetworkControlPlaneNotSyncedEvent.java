/*
 * Event for a host whose control plane is not synced. It holds the host, the nsxManager, a set of
 * controller references and a list of controller IpAddresses.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Event: host network control plane not synced event.
 */
public class HostNetworkControlPlaneNotSyncedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostNetworkControlPlaneNotSyncedEvent";

    /**
     * controllerIps is a list and keeps duplicates, while controllers is a set and drops them. The
     * two can therefore differ in size, and position i of one need not match position i of the
     * other.
     */
    private List<IpAddress> controllerIps = new ArrayList<>();
    private Set<Reference> controllers = new LinkedHashSet<>();
    private Reference host;
    private Reference nsxManager;

    public List<IpAddress> getControllerIps() {
        return controllerIps;
    }

    public void setControllerIps(List<IpAddress> controllerIps) {
        this.controllerIps = controllerIps;
    }

    public Set<Reference> getControllers() {
        return controllers;
    }

    public void setControllers(Set<Reference> controllers) {
        this.controllers = controllers;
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

    public void addController(Reference value) {
        getControllers().add(value);
    }

    /**
     * Appends without checking for an address already present, unlike addController, whose set
     * drops a repeat.
     */
    public void addControllerIp(IpAddress value) {
        getControllerIps().add(value);
    }
}
