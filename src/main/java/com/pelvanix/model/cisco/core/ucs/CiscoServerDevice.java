/*
 * Records one UCS server: a Reference to its chassis, identity strings (model, serial, vendor),
 * counts and memory figures, and a set of switch-port References. It has a getSwitchPorts but does
 * not implement ISwitchPortsParent, so code that works through that interface won't see these
 * ports. All state is plain fields with no derived values.
 */
package com.pelvanix.model.cisco.core.ucs;

import java.util.HashSet;
import java.util.Set;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Cisco UCS object of the config store.
 */
public class CiscoServerDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoServerDevice.config";
    /**
     * Memory is split across types: availableMemory is a string while totalMemory is a long, so
     * "4096" must be parsed to 4096 before it can be compared with or subtracted from totalMemory.
     */
    private String availableMemory;
    private Reference chassis;
    private String dn;
    private String model;
    /**
     * Every count here (adaptors, cores, enabled cores, CPUs, eth host interfaces) is a string, so
     * "16" sorts before "8" as text; parse before doing arithmetic or numeric ordering.
     */
    private String numOfAdaptors;
    private String numOfCores;
    private String numOfCoresEnabled;
    private String numOfCpus;
    private String numOfEthHostIfs;
    private String serial;
    private Set<Reference> switchPorts = new HashSet<>();
    /**
     * A primitive long: left unset it reads 0, the same as a real value of 0.
     */
    private long totalMemory;
    private String vendor;

    public String getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(String availableMemory) {
        this.availableMemory = availableMemory;
    }

    public Reference getChassis() {
        return chassis;
    }

    public void setChassis(Reference chassis) {
        this.chassis = chassis;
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

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    /** Adds a switch port of the server (e.g. a bundled port of its NICs); one already there is not added again. */
    public void addSwitchPort(Reference switchPort) {
        // Assumes switchPorts is non-null; after setSwitchPorts(null) this throws
        // NullPointerException.
        switchPorts.add(switchPort);
    }
}
