/*
 * Holds the SLA limits of a policy action: loss percentage, and jitter and latency in
 * milliseconds.
 */
package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicySLA {
    /**
     * Loss is a long while jitter and latency are ints; each defaults to 0 when absent.
     */
    private long lossPCT;
    private int jitterInMS;
    private int latencyInMS;

    public long getLossPCT() {
        return lossPCT;
    }

    public void setLossPCT(long lossPCT) {
        this.lossPCT = lossPCT;
    }

    public int getJitterInMS() {
        return jitterInMS;
    }

    public void setJitterInMS(int jitterInMS) {
        this.jitterInMS = jitterInMS;
    }

    public int getLatencyInMS() {
        return latencyInMS;
    }

    public void setLatencyInMS(int latencyInMS) {
        this.latencyInMS = latencyInMS;
    }
}
