package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EtherSwitchIntFIoPcEp {
    private String epDn;

    public String getEpDn() {
        return epDn;
    }

    public void setEpDn(String epDn) {
        this.epDn = epDn;
    }
}
