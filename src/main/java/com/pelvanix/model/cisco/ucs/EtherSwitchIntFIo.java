/*
 * Holds one interface record with dn, mode, admin and operational state and peer dn, all as
 * strings. Its fields match EtherPIo exactly, though the classes share no type.
 */
package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EtherSwitchIntFIo {
    private String adminState;
    private String dn;
    private String mode;
    private String operState;
    /**
     * The peer dn is stored as text only; this class holds no reference to the peer object itself.
     */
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

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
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
