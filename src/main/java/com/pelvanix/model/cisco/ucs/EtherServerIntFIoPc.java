/*
 * Holds one record with a dn, an operational state and a peer dn, plus a list of
 * EtherServerIntFIoPcEp children that each carry their own dn and epDn.
 */
package com.pelvanix.model.cisco.ucs;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EtherServerIntFIoPc {
    private String dn;
    /**
     * The list starts as an empty ArrayList, so a new instance returns an empty list rather than
     * null. The getter hands out the live list, and the setter swaps the reference, null included.
     */
    private List<EtherServerIntFIoPcEp> etherServerIntFIoPcEp = new ArrayList<>();
    private String operState;
    private String peerDn;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public List<EtherServerIntFIoPcEp> getEtherServerIntFIoPcEp() {
        return etherServerIntFIoPcEp;
    }

    public void setEtherServerIntFIoPcEp(List<EtherServerIntFIoPcEp> etherServerIntFIoPcEp) {
        this.etherServerIntFIoPcEp = etherServerIntFIoPcEp;
    }

    public String getOperState() {
        return operState;
    }

    public void setOperState(String operState) {
        this.operState = operState;
    }

    public String getPeerDn() {
        return peerDn;
    }

    public void setPeerDn(String peerDn) {
        this.peerDn = peerDn;
    }
}
