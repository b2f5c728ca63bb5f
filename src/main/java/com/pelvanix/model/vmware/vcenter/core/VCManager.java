package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vc manager as the programs store it in the config store.
 */
public class VCManager extends BaseManager {
    private Set<Reference> associatedManagers = new HashSet<>();
    private String fqdn;
    private String instanceUUID;
    private String ipAddress;
    private Reference managementDomain;
    private Reference nsxManager;
    private Reference sddc;
    private VCenterSddcType sddcType;
    private boolean vMC;
    private Reference vm;

    public Set<Reference> getAssociatedManagers() {
        return associatedManagers;
    }

    public void setAssociatedManagers(Set<Reference> associatedManagers) {
        this.associatedManagers = associatedManagers;
    }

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

    public Reference getManagementDomain() {
        return managementDomain;
    }

    public void setManagementDomain(Reference managementDomain) {
        this.managementDomain = managementDomain;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getSddc() {
        return sddc;
    }

    public void setSddc(Reference sddc) {
        this.sddc = sddc;
    }

    public VCenterSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(VCenterSddcType sddcType) {
        this.sddcType = sddcType;
    }

    public boolean isVMC() {
        return vMC;
    }

    public void setVMC(boolean vMC) {
        this.vMC = vMC;
    }

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }

    public void addAssociatedManager(Reference value) {
        getAssociatedManagers().add(value);
    }
}
