package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class AdaptorVlan {
    private String dn;
    private String id;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
