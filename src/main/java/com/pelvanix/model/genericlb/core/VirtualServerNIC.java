/*
 * A network interface carrying all that NumberedNetworkInterface holds, plus one reference, vsRef,
 * and its own config-store entity type.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;

/**
 * A canonical load-balancer object of the config store.
 */
public class VirtualServerNIC extends NumberedNetworkInterface {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualServerNIC.config";
    private Reference vsRef;

    public Reference getVsRef() {
        return vsRef;
    }

    public void setVsRef(Reference vsRef) {
        this.vsRef = vsRef;
    }
}
