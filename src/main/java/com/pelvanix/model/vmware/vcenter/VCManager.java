/*
 * Describes one vCenter instance: how to reach it (fqdn, ipAddress), its ids (instanceUUID,
 * managerId) and its SDDC flags. It only stores them.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter vc manager object as the collector sends it, read from JSON.
 */
public class VCManager {
    private String fqdn;
    private String instanceUUID;
    private String ipAddress;
    /**
     * ManagedEntity has a field of the same name, which lets a caller tie an entity to this
     * manager by matching strings; nothing here does that matching.
     */
    private String managerId;
    private String sddcType;
    /**
     * Primitive, so a value that was never set reads as false, while sddcType beside it is a
     * String that can be null.
     */
    private boolean vmc;

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getInstanceUUID() {
        return instanceUUID;
    }

    public void setInstanceUUID(String instanceUUID) {
        this.instanceUUID = instanceUUID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getSddcType() {
        return sddcType;
    }

    public void setSddcType(String sddcType) {
        this.sddcType = sddcType;
    }

    public boolean isVmc() {
        return vmc;
    }

    public void setVmc(boolean vmc) {
        this.vmc = vmc;
    }
}
