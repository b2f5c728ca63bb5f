/*
 * Event that pairs an L2 network reference with the set of network addresses seen on it and a
 * separate address count.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: L2 network address anomaly event.
 */
public class L2NetworkAddressAnomalyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.L2NetworkAddressAnomalyEvent";

    private Reference l2Network;
    /**
     * Starts as an empty LinkedHashSet: insertion order is kept, and an IpAddress equal to one
     * already present is not added again.
     */
    private Set<IpAddress> networkAddresses = new LinkedHashSet<>();
    /**
     * Independent of networkAddresses. An int field defaults to 0, so adding two addresses leaves
     * this at 0 until setNumAddresses(2) is called.
     */
    private int numAddresses;

    public Reference getL2Network() {
        return l2Network;
    }

    public void setL2Network(Reference l2Network) {
        this.l2Network = l2Network;
    }

    public Set<IpAddress> getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(Set<IpAddress> networkAddresses) {
        this.networkAddresses = networkAddresses;
    }

    public int getNumAddresses() {
        return numAddresses;
    }

    public void setNumAddresses(int numAddresses) {
        this.numAddresses = numAddresses;
    }
}
