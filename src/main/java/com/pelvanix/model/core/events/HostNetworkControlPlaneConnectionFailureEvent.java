/*
 * Event for a host that failed to connect to a control plane controller. It holds the host, one
 * controller reference and that controller's IpAddress, the nsxManager, and an ordered set of
 * layer 2 networks. The controller reference and controllerIp are set separately and never checked
 * against each other.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: host network control plane connection failure event.
 */
public class HostNetworkControlPlaneConnectionFailureEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostNetworkControlPlaneConnectionFailureEvent";

    private Reference controller;
    private IpAddress controllerIp;
    private Reference host;
    private Set<Reference> layer2Networks = new LinkedHashSet<>();
    private Reference nsxManager;

    public Reference getController() {
        return controller;
    }

    public void setController(Reference controller) {
        this.controller = controller;
    }

    public IpAddress getControllerIp() {
        return controllerIp;
    }

    public void setControllerIp(IpAddress controllerIp) {
        this.controllerIp = controllerIp;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(Set<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    /**
     * Adds through getLayer2Networks, so it writes into whatever set was last passed to
     * setLayer2Networks. A repeated Reference is dropped by the set, and a null set makes this
     * throw NullPointerException.
     */
    public void addLayer2Network(Reference value) {
        getLayer2Networks().add(value);
    }
}
