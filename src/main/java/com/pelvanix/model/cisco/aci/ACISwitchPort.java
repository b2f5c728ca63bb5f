/*
 * Holds one switch port as JSON-bound state on top of the shared ACIBase fields. Every value the
 * collector sends is kept as text, so speed, MTU, learnt addresses and statuses are not parsed or
 * checked here, and the owning node is kept only as an ACIReference. Each setter stores what it is
 * given, null included, and each getter returns it unchanged.
 */
package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACISwitchPort extends ACIBase {
    private String administrativeStatus;
    /**
     * Kept as a string, so a consumer must parse it; a missing or non-numeric value is not caught
     * here.
     */
    private String ifSpeed;
    private String learntIPs;
    private String learntMacs;
    private String mode;
    private String mtu;
    /**
     * A reference to the node the port sits on, not the node object itself; it is null until set.
     */
    private ACIReference node;
    private String operationalStatus;
    private String physicalAddress;

    public String getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(String administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public String getIfSpeed() {
        return ifSpeed;
    }

    public void setIfSpeed(String ifSpeed) {
        this.ifSpeed = ifSpeed;
    }

    public String getLearntIPs() {
        return learntIPs;
    }

    public void setLearntIPs(String learntIPs) {
        this.learntIPs = learntIPs;
    }

    public String getLearntMacs() {
        return learntMacs;
    }

    public void setLearntMacs(String learntMacs) {
        this.learntMacs = learntMacs;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMtu() {
        return mtu;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public ACIReference getNode() {
        return node;
    }

    public void setNode(ACIReference node) {
        this.node = node;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }
}
