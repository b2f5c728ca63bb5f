/*
 * Holds one record with dn, admin and operational state and peer dn as strings, plus a list of
 * FabricEthLanPcEp children that each hold an epDn.
 */
package com.pelvanix.model.cisco.ucs;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class FabricEthLanPc {
    private String adminState;
    private String dn;
    /**
     * The list starts as an empty ArrayList, so a new instance returns an empty list, not null.
     * The getter exposes the live list, and the setter replaces it, null included.
     */
    private List<FabricEthLanPcEp> fabricEthLanPcEp = new ArrayList<>();
    private String operState;
    private String peerDn;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public List<FabricEthLanPcEp> getFabricEthLanPcEp() {
        return fabricEthLanPcEp;
    }

    public void setFabricEthLanPcEp(List<FabricEthLanPcEp> fabricEthLanPcEp) {
        this.fabricEthLanPcEp = fabricEthLanPcEp;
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
