/*
 * Control plane mismatch event for one layer 2 network. It holds the network reference, its int
 * networkId, the nsxManager, the primary controller, and a set of OneToManyAssociation entries
 * under controllerHosts.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.OneToManyAssociation;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: host network control plane mismatch event.
 */
public class HostNetworkControlPlaneMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostNetworkControlPlaneMismatchEvent";

    /**
     * The LinkedHashSet keeps entries in insertion order and drops an entry equal to one already
     * present, as decided by OneToManyAssociation's equals and hashCode.
     */
    private Set<OneToManyAssociation> controllerHosts = new LinkedHashSet<>();
    private Reference layer2Network;
    /**
     * networkId is kept beside the layer2Network reference rather than derived from it. It reads 0
     * when never set.
     */
    private int networkId;
    private Reference nsxManager;
    private Reference primaryController;

    public Set<OneToManyAssociation> getControllerHosts() {
        return controllerHosts;
    }

    public void setControllerHosts(Set<OneToManyAssociation> controllerHosts) {
        this.controllerHosts = controllerHosts;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getPrimaryController() {
        return primaryController;
    }

    public void setPrimaryController(Reference primaryController) {
        this.primaryController = primaryController;
    }
}
