package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class FabricPathEp {
    private String cType;
    private String epDn;
    private String peerDn;

    public String getCType() {
        return cType;
    }

    public void setCType(String cType) {
        this.cType = cType;
    }

    public String getEpDn() {
        return epDn;
    }

    public void setEpDn(String epDn) {
        this.epDn = epDn;
    }

    public String getPeerDn() {
        return peerDn;
    }

    public void setPeerDn(String peerDn) {
        this.peerDn = peerDn;
    }
}
