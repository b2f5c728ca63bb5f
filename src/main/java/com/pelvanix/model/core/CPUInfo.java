package com.pelvanix.model.core;

/**
 * The processors of a host or VM (cross-part: only the type, as the vendor models' fields use it).
 */
public class CPUInfo {

    private int cpuCores;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }
}
