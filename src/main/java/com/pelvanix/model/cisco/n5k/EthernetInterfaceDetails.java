/*
 * Flat carrier for one Ethernet interface: addresses, bandwidth, duplex, mode, MTU, members, state
 * and the reason text for that state. Every field is set and read as is, with no parsing or
 * checks.
 */
package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class EthernetInterfaceDetails {
    private String ethBiaAddr;
    /**
     * A primitive int, so an interface with no bandwidth given reads 0; the mask is an Integer
     * instead, so a missing mask stays null and can be told apart from 0.
     */
    private int ethBw;
    private String ethDuplex;
    private String ethHwAddr;
    private String ethIpAddr;
    private Integer ethIpMask;
    private String ethMembers;
    private String ethMode;
    /**
     * The MTU is a string while bandwidth is an int, so any numeric use of the MTU needs parsing
     * first.
     */
    private String ethMtu;
    /**
     * The trailing underscore is there because interface is a Java keyword; the accessors drop it,
     * so under bean naming the property is called interface.
     */
    private String interface_;
    private String state;
    private String stateRsnDesc;

    public String getEthBiaAddr() {
        return ethBiaAddr;
    }

    public void setEthBiaAddr(String ethBiaAddr) {
        this.ethBiaAddr = ethBiaAddr;
    }

    public int getEthBw() {
        return ethBw;
    }

    public void setEthBw(int ethBw) {
        this.ethBw = ethBw;
    }

    public String getEthDuplex() {
        return ethDuplex;
    }

    public void setEthDuplex(String ethDuplex) {
        this.ethDuplex = ethDuplex;
    }

    public String getEthHwAddr() {
        return ethHwAddr;
    }

    public void setEthHwAddr(String ethHwAddr) {
        this.ethHwAddr = ethHwAddr;
    }

    public String getEthIpAddr() {
        return ethIpAddr;
    }

    public void setEthIpAddr(String ethIpAddr) {
        this.ethIpAddr = ethIpAddr;
    }

    public Integer getEthIpMask() {
        return ethIpMask;
    }

    public void setEthIpMask(Integer ethIpMask) {
        this.ethIpMask = ethIpMask;
    }

    public String getEthMembers() {
        return ethMembers;
    }

    public void setEthMembers(String ethMembers) {
        this.ethMembers = ethMembers;
    }

    public String getEthMode() {
        return ethMode;
    }

    public void setEthMode(String ethMode) {
        this.ethMode = ethMode;
    }

    public String getEthMtu() {
        return ethMtu;
    }

    public void setEthMtu(String ethMtu) {
        this.ethMtu = ethMtu;
    }

    public String getInterface() {
        return interface_;
    }

    public void setInterface(String interface_) {
        this.interface_ = interface_;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateRsnDesc() {
        return stateRsnDesc;
    }

    public void setStateRsnDesc(String stateRsnDesc) {
        this.stateRsnDesc = stateRsnDesc;
    }
}
