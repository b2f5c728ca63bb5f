/*
 * Holds the scheduler settings of one QoS direction: bandwidth, capped bandwidth percentage,
 * burst, latency, priority and queue length. PolicyQoS holds one for receive and one for transmit.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.Priority;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyScheduler {
    /**
     * Each number here is an int that defaults to 0, so a missing value and 0 look the same; only
     * priority, an enum, is null when missing.
     */
    private int bandwidth;
    /**
     * Nothing here bounds this percentage to the range 0 to 100.
     */
    private int bandwidthWithCapPCT;
    private int burst;
    private int latency;
    private Priority priority;
    private int queueLength;

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBandwidthWithCapPCT() {
        return bandwidthWithCapPCT;
    }

    public void setBandwidthWithCapPCT(int bandwidthWithCapPCT) {
        this.bandwidthWithCapPCT = bandwidthWithCapPCT;
    }

    public int getBurst() {
        return burst;
    }

    public void setBurst(int burst) {
        this.burst = burst;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }
}
