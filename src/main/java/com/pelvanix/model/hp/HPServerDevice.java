/*
 * Holds the stored record of a server blade: references to the chassis it sits in and to a host,
 * plus model, serial, vendor and capacity figures. All members are plain accessors with no checks.
 */
package com.pelvanix.model.hp;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;

/**
 * A canonical HP (c7000, Virtual Connect, OneView) object of the config store.
 */
public class HPServerDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HPServerDevice.config";
    /**
     * This is a Reference rather than an HPChassis object, so the record points at the chassis
     * without embedding it.
     */
    private Reference chassis;
    private Reference host;
    private String model;
    /**
     * This is a boxed Integer, so null can stand for an unknown core count. numOfCpus and
     * totalMemory are primitives and read 0 when never set.
     */
    private Integer numOfCores;
    /**
     * A short holds at most 32767. A caller with an int count must cast it, and a larger value
     * wraps: 32768 cast to short becomes -32768.
     */
    private short numOfCpus;
    private String serial;
    private long totalMemory;
    private VendorType vendorType;

    public Reference getChassis() {
        return chassis;
    }

    public void setChassis(Reference chassis) {
        this.chassis = chassis;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getNumOfCores() {
        return numOfCores;
    }

    public void setNumOfCores(Integer numOfCores) {
        this.numOfCores = numOfCores;
    }

    public short getNumOfCpus() {
        return numOfCpus;
    }

    public void setNumOfCpus(short numOfCpus) {
        this.numOfCpus = numOfCpus;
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

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }
}
