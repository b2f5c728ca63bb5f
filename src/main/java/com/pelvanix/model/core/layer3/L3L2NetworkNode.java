/*
 * Layer-3 graph node for a layer-2 network: a reference to that network plus the addresses it
 * holds, keyed by the inherited L3Node key.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: L3 L2 network node.
 */
public class L3L2NetworkNode extends L3Node {
    private Reference layer2Network;
    /**
     * Starts empty and keeps insertion order; the setter swaps in the caller's set itself.
     */
    private Set<IpAddress> networkAddresses = new LinkedHashSet<>();

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Set<IpAddress> getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(Set<IpAddress> networkAddresses) {
        this.networkAddresses = networkAddresses;
    }
}
