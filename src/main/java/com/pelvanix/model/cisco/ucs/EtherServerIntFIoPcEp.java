package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EtherServerIntFIoPcEp {
    private String dn;
    private String epDn;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getEpDn() {
        return epDn;
    }

    public void setEpDn(String epDn) {
        this.epDn = epDn;
    }
}
