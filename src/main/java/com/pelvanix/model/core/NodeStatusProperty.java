/*
 * Value object, not a stored entity, giving a node's CPU core count and its memory and swap
 * totals.
 */
package com.pelvanix.model.core;

/**
 * A node status property, as part of the model.
 */
public class NodeStatusProperty {
    /**
     * Longs that start at 0; no units are set or checked here.
     */
    private long cpuCores;
    private long memTotal;
    private long swapTotal;

    public long getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(long cpuCores) {
        this.cpuCores = cpuCores;
    }

    public long getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(long memTotal) {
        this.memTotal = memTotal;
    }

    public long getSwapTotal() {
        return swapTotal;
    }

    public void setSwapTotal(long swapTotal) {
        this.swapTotal = swapTotal;
    }
}
