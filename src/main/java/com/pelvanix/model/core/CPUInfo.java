/*
 * Holds core and socket counts as two ints; both read 0 until set, and nothing checks cores
 * against sockets.
 */
package com.pelvanix.model.core;

/**
 * A CPU info, as part of the model.
 */
public class CPUInfo {
    private int cpuCores;
    private int cpuSockets;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public int getCpuSockets() {
        return cpuSockets;
    }

    public void setCpuSockets(int cpuSockets) {
        this.cpuSockets = cpuSockets;
    }
}
