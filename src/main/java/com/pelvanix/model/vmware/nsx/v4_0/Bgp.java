/*
 * Holds the BGP settings the collector reports: the enabled, graceful-restart and
 * default-originate flags, the local AS both as text and as a number, the neighbours and the
 * redistribution settings.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX bgp object as the collector sends it, read from JSON.
 */
public class Bgp {
    private BgpNeighbours bgpNeighbours;
    /**
     * The three flags are primitive booleans, so a flag absent from the JSON reads as false.
     */
    private boolean defaultOriginate;
    private boolean enabled;
    private boolean gracefulRestart;
    /**
     * localAS and localASNumber are stored independently; setting one does not update the other,
     * so the two can disagree.
     */
    private String localAS;
    /**
     * Boxed, so it stays null when the collector does not send it.
     */
    private Integer localASNumber;
    private Redistribution redistribution;

    public BgpNeighbours getBgpNeighbours() {
        return bgpNeighbours;
    }

    public void setBgpNeighbours(BgpNeighbours bgpNeighbours) {
        this.bgpNeighbours = bgpNeighbours;
    }

    public boolean isDefaultOriginate() {
        return defaultOriginate;
    }

    public void setDefaultOriginate(boolean defaultOriginate) {
        this.defaultOriginate = defaultOriginate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGracefulRestart() {
        return gracefulRestart;
    }

    public void setGracefulRestart(boolean gracefulRestart) {
        this.gracefulRestart = gracefulRestart;
    }

    public String getLocalAS() {
        return localAS;
    }

    public void setLocalAS(String localAS) {
        this.localAS = localAS;
    }

    public Integer getLocalASNumber() {
        return localASNumber;
    }

    public void setLocalASNumber(Integer localASNumber) {
        this.localASNumber = localASNumber;
    }

    public Redistribution getRedistribution() {
        return redistribution;
    }

    public void setRedistribution(Redistribution redistribution) {
        this.redistribution = redistribution;
    }
}
