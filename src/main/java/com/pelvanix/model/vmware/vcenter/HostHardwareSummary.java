/*
 * Holds a host's hardware counts, memory size, vendor and model strings, and a list of
 * identification entries, each pairing a type description with a value; nothing is computed or
 * checked.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host hardware summary object as the collector sends it, read from JSON.
 */
public class HostHardwareSummary {
    /**
     * A short holds only -32768 to 32767, so a larger count cannot be stored; like the other
     * numbers it reads 0 until set, which looks the same as a real zero.
     */
    private short numCpuCores;
    private short numCpuPkgs;
    private long memorySize;
    /**
     * Empty until replaced; the setter stores the caller's list itself, so later changes the
     * caller makes to that list show here.
     */
    private List<HostSystemIdentificationInfo> otherIdentifyingInfo = new ArrayList<>();
    private String vendor;
    private String model;

    public short getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(short numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public short getNumCpuPkgs() {
        return numCpuPkgs;
    }

    public void setNumCpuPkgs(short numCpuPkgs) {
        this.numCpuPkgs = numCpuPkgs;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public List<HostSystemIdentificationInfo> getOtherIdentifyingInfo() {
        return otherIdentifyingInfo;
    }

    public void setOtherIdentifyingInfo(List<HostSystemIdentificationInfo> otherIdentifyingInfo) {
        this.otherIdentifyingInfo = otherIdentifyingInfo;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
