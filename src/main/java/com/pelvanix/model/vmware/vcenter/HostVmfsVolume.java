package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host vmfs volume object as the collector sends it, read from JSON.
 */
public class HostVmfsVolume {
    private String blockSizeMb;
    private String extent;
    private Boolean local;
    private Boolean ssd;
    private String type;
    private String uuid;
    private String version;

    public String getBlockSizeMb() {
        return blockSizeMb;
    }

    public void setBlockSizeMb(String blockSizeMb) {
        this.blockSizeMb = blockSizeMb;
    }

    public String getExtent() {
        return extent;
    }

    public void setExtent(String extent) {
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
