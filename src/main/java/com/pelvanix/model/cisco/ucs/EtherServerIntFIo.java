/*
 * Holds one interface record with dn, mac, mode, admin and operational state and peer dn, all as
 * strings passed through plain accessors. Its fields are those of EtherPIo plus a mac field.
 */
package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EtherServerIntFIo {
    private String adminState;
    private String dn;
    /**
     * The MAC is kept as text in whatever form it arrives, and nothing normalises its case or
     * separators, so equal addresses written differently compare unequal as Strings.
     */
    private String mac;
    private String mode;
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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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
