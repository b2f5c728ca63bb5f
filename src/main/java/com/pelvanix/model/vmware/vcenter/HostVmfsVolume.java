/*
 * Holds one VMFS volume's settings as plain properties with no logic beyond getters and setters.
 * The extent list starts empty, so a reader gets an empty list rather than null when nothing was
 * set.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter host vmfs volume object as the collector sends it, read from JSON.
 */
public class HostVmfsVolume {
    /**
     * Primitive int, so a value that was never set reads as 0 rather than null.
     */
    private int blockSizeMb;
    private List<HostScsiDiskPartition> extent = new ArrayList<>();
    /**
     * Boxed, as is ssd, so null stays distinct from false; a caller unboxing isLocal() into a
     * boolean throws on null.
     */
    private Boolean local;
    private Boolean ssd;
    private String type;
    private String uuid;
    private String version;

    public int getBlockSizeMb() {
        return blockSizeMb;
    }

    public void setBlockSizeMb(int blockSizeMb) {
        this.blockSizeMb = blockSizeMb;
    }

    public List<HostScsiDiskPartition> getExtent() {
        return extent;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show here, and passing null
     * replaces the empty default.
     */
    public void setExtent(List<HostScsiDiskPartition> extent) {
        this.extent = extent;
    }

    public Boolean isLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }

    public Boolean isSsd() {
        return ssd;
    }

    public void setSsd(Boolean ssd) {
        this.ssd = ssd;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
