package com.pelvanix.model.sdwan;

import com.pelvanix.model.core.Reference;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class SDWANEdge {
    private Reference enterprise;

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }
}
