package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {
    private List<VirtualDevice> device = new ArrayList<>();
    private int memoryMB;
    private int numCPU;

    public List<VirtualDevice> getDevice() {
        return device;
    }

    public void setDevice(List<VirtualDevice> device) {
        this.device = device;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public int getNumCPU() {
        return numCPU;
    }

    public void setNumCPU(int numCPU) {
        this.numCPU = numCPU;
    }
}
