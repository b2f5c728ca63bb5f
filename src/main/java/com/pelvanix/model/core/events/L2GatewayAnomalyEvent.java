/*
 * Event that names an L2 network, the gateways found on it as strings, and a gateway count.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: L2 gateway anomaly event.
 */
public class L2GatewayAnomalyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.L2GatewayAnomalyEvent";

    /**
     * Starts empty and keeps insertion order; a string that is added twice is kept once.
     */
    private Set<String> gateways = new LinkedHashSet<>();
    private Reference l2Network;
    /**
     * Stored on its own rather than taken from gateways.size(), so the two agree only if the
     * caller sets both. For example, storing three gateways leaves this at 0 until
     * setNumGateways(3) is called.
     */
    private int numGateways;

    public Set<String> getGateways() {
        return gateways;
    }

    public void setGateways(Set<String> gateways) {
        this.gateways = gateways;
    }

    public Reference getL2Network() {
        return l2Network;
    }

    public void setL2Network(Reference l2Network) {
        this.l2Network = l2Network;
    }

    public int getNumGateways() {
        return numGateways;
    }

    public void setNumGateways(int numGateways) {
        this.numGateways = numGateways;
    }
}
