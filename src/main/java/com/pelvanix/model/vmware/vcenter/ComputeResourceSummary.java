package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter compute resource summary object as the collector sends it, read from JSON.
 */
public class ComputeResourceSummary {
    private String numCpuCores;
    private String totalCpu;
    private String totalMemory;

    public String getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(String numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public String getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(String totalCpu) {
        this.totalCpu = totalCpu;
    }

    public String getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }
}
