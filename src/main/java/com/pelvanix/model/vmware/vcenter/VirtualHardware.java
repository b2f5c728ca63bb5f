/*
 * Holds a VM's hardware as read from JSON: its device list, memoryMB and numCPU. The two Integers
 * stay null when the payload leaves them out.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter virtual hardware object as the collector sends it, read from JSON.
 */
public class VirtualHardware {
    /**
     * Starts as an empty list, so callers can iterate without a null check until setDevice
     * replaces it. getDevice returns this same list, so adding to it changes this hardware object.
     */
    private List<VirtualDevice> device = new ArrayList<>();
    private Integer memoryMB;
    private Integer numCPU;

    public List<VirtualDevice> getDevice() {
        return device;
    }

    public void setDevice(List<VirtualDevice> device) {
        this.device = device;
    }

    public Integer getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(Integer memoryMB) {
        this.memoryMB = memoryMB;
    }

    public Integer getNumCPU() {
        return numCPU;
    }

    public void setNumCPU(Integer numCPU) {
        this.numCPU = numCPU;
    }
}
