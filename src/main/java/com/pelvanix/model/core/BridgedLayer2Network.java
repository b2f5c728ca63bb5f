/*
 * Adds to a layer-2 network a reference to the vendor bridge and the set of networks it joins;
 * both are plain bean properties that callers fill.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: bridged layer2 network, a layer-2 network made of the networks a vendor bridge joins.
 */
public class BridgedLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BridgedLayer2Network.config";

    private Reference associatedVendorBridge;
    /**
     * Starts as an empty set rather than null and keeps insertion order, so each constituent
     * network appears once, in the order added.
     */
    private Set<Reference> constituentNetworks = new LinkedHashSet<>();

    public Reference getAssociatedVendorBridge() {
        return associatedVendorBridge;
    }

    public void setAssociatedVendorBridge(Reference associatedVendorBridge) {
        this.associatedVendorBridge = associatedVendorBridge;
    }

    public Set<Reference> getConstituentNetworks() {
        return constituentNetworks;
    }

    public void setConstituentNetworks(Set<Reference> constituentNetworks) {
        this.constituentNetworks = constituentNetworks;
    }
}
