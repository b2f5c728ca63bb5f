package com.pelvanix.model.core;

/**
 * The processors of a host or VM (cross-part: only the type, as the vendor models' fields use it).
 */
public class CPUInfo {

    private int numCpuCores;

    public int getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(int numCpuCores) {
        this.numCpuCores = numCpuCores;
    }
}
