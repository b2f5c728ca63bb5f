/*
 * Describes one management interface through five fields with plain accessors; bandwidth stays a
 * String while mtu is a primitive int.
 */
package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class ManagementInterfaceInfo {
    private String bandwidth;
    private String duplex;
    /**
     * The field has a trailing underscore because interface is a Java keyword; the accessors are
     * getInterface and setInterface.
     */
    private String interface_;
    /**
     * The MTU reads 0 when never set, so a missing MTU looks the same as an MTU of 0.
     */
    private int mtu;
    private String state;

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getInterface() {
        return interface_;
    }

    public void setInterface(String interface_) {
        this.interface_ = interface_;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
