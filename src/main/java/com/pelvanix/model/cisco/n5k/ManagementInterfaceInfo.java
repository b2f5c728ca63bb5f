package com.pelvanix.model.cisco.n5k;

import com.pelvanix.model.core.DuplexType;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class ManagementInterfaceInfo {
    private String bandwidth;
    private DuplexType duplex;
    private String interface_;
    private String mtu;
    private String state;

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public DuplexType getDuplex() {
        return duplex;
    }

    public void setDuplex(DuplexType duplex) {
        this.duplex = duplex;
    }

    public String getInterface() {
        return interface_;
    }

    public void setInterface(String interface_) {
        this.interface_ = interface_;
    }

    public String getMtu() {
        return mtu;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
