package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter compute resource summary object as the collector sends it, read from JSON.
 */
public class ComputeResourceSummary {
    private short numCpuCores;
    private int totalCpu;
    private long totalMemory;

    public short getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(short numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public int getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(int totalCpu) {
        this.totalCpu = totalCpu;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }
}
