/*
 * Holds one blade server's inventory: identity strings (dn, model, serial, vendor), the counts and
 * available memory as text, and total memory as a primitive long. The accessors store and return
 * values unchanged.
 */
package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class ComputeBlade {
    private String availableMemory;
    private String dn;
    private String model;
    /**
     * These five count fields are Strings and carry no numeric check, so "2" and "two" are both
     * accepted. Arithmetic needs parsing: Integer.parseInt on "16" gives 16, but it throws
     * NumberFormatException on null.
     */
    private String numOfAdaptors;
    private String numOfCores;
    private String numOfCoresEnabled;
    private String numOfCpus;
    private String numOfEthHostIfs;
    private String serial;
    /**
     * Total memory is a primitive long that reads 0 when never set, so an absent total cannot be
     * told apart from a zero total. It is also typed differently from availableMemory, which stays
     * text.
     */
    private long totalMemory;
    private String vendor;

    public String getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(String availableMemory) {
        this.availableMemory = availableMemory;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNumOfAdaptors() {
        return numOfAdaptors;
    }

    public void setNumOfAdaptors(String numOfAdaptors) {
        this.numOfAdaptors = numOfAdaptors;
    }

    public String getNumOfCores() {
        return numOfCores;
    }

    public void setNumOfCores(String numOfCores) {
        this.numOfCores = numOfCores;
    }

    public String getNumOfCoresEnabled() {
        return numOfCoresEnabled;
    }

    public void setNumOfCoresEnabled(String numOfCoresEnabled) {
        this.numOfCoresEnabled = numOfCoresEnabled;
    }

    public String getNumOfCpus() {
        return numOfCpus;
    }

    public void setNumOfCpus(String numOfCpus) {
        this.numOfCpus = numOfCpus;
    }

    public String getNumOfEthHostIfs() {
        return numOfEthHostIfs;
    }

    public void setNumOfEthHostIfs(String numOfEthHostIfs) {
        this.numOfEthHostIfs = numOfEthHostIfs;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
