/*
 * Holds one BGP neighbour as reported: its IP address, session state, remote AS as text and as a
 * number, keep-alive and hold-down timers, and a weight.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX bgp neighbour object as the collector sends it, read from JSON.
 */
public class BgpNeighbour {
    private String bgpState;
    /**
     * The timers and the weight are boxed Integers, so a value the collector left out stays null
     * rather than reading as 0.
     */
    private Integer holdDownTimer;
    private String ipAddress;
    private Integer keepAliveTimer;
    /**
     * remoteAS and remoteASNumber are separate fields; nothing here derives one from the other or
     * checks that they match.
     */
    private String remoteAS;
    private Integer remoteASNumber;
    private Integer weight;

    public String getBgpState() {
        return bgpState;
    }

    public void setBgpState(String bgpState) {
        this.bgpState = bgpState;
    }

    public Integer getHoldDownTimer() {
        return holdDownTimer;
    }

    public void setHoldDownTimer(Integer holdDownTimer) {
        this.holdDownTimer = holdDownTimer;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public void setKeepAliveTimer(Integer keepAliveTimer) {
        this.keepAliveTimer = keepAliveTimer;
    }

    public String getRemoteAS() {
        return remoteAS;
    }

    public void setRemoteAS(String remoteAS) {
        this.remoteAS = remoteAS;
    }

    public Integer getRemoteASNumber() {
        return remoteASNumber;
    }

    public void setRemoteASNumber(Integer remoteASNumber) {
        this.remoteASNumber = remoteASNumber;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
