/*
 * Describes one SCSI disk: its vendor, model, device path, canonical name, LUN type, queue depth,
 * capacity and block size. It also keeps the set of host references and the set of ScsiLunState
 * values. Hosts are edited through addHost and removeHost, whose boolean results report whether
 * the set changed.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: host scsi disk.
 */
public class HostScsiDisk extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostScsiDisk.config";
    private String vendor;
    /**
     * Capacity and block size are boxed as Long and Integer, so null stands for a value that was
     * never set, distinct from 0.
     */
    private Long capacityInBytes;
    private ScsiLunType scsiLunType;
    /**
     * Queue depth is kept as the raw string, and nothing here parses it as a number.
     */
    private String queueDepth;
    private String model;
    private String devicePath;
    private Integer blockSizeInBytes;

    private String canonicalName;
    /**
     * Both sets start empty and insertion-ordered, and each holds equal elements only once.
     */
    private Set<Reference> hosts = new LinkedHashSet<>();
    private Set<ScsiLunState> operationalStates = new LinkedHashSet<>();

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        // Keeps the given set itself, so addHost and removeHost then change the caller's set too.
        // A null argument makes both of them throw NullPointerException.
        this.hosts = hosts;
    }

    public Set<ScsiLunState> getOperationalStates() {
        return operationalStates;
    }

    public void setOperationalStates(Set<ScsiLunState> operationalStates) {
        this.operationalStates = operationalStates;
    }

    public boolean addHost(Reference value) {
        // Returns false and leaves the set unchanged when an equal reference is already there.
        return getHosts().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeHost(Reference value) {
        return getHosts().remove(value);
    }

    public Integer getBlockSizeInBytes() {
        return blockSizeInBytes;
    }

    public void setBlockSizeInBytes(Integer blockSizeInBytes) {
        this.blockSizeInBytes = blockSizeInBytes;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getQueueDepth() {
        return queueDepth;
    }

    public void setQueueDepth(String queueDepth) {
        this.queueDepth = queueDepth;
    }

    public ScsiLunType getScsiLunType() {
        return scsiLunType;
    }

    public void setScsiLunType(ScsiLunType scsiLunType) {
        this.scsiLunType = scsiLunType;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Long getCapacityInBytes() {
        return capacityInBytes;
    }

    public void setCapacityInBytes(Long capacityInBytes) {
        this.capacityInBytes = capacityInBytes;
    }
}
