package com.pelvanix.model.sdwan;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class SDWANEdge {
    private String enterprise;

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }
}
