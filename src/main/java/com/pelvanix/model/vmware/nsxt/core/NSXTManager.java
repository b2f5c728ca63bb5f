/*
 * Describes one NSX-T manager on top of BaseManager: its compute managers, federation id, firewall
 * and site links, two addresses, versions, cluster statuses, API service and backup settings, and
 * vendor info. Only computeManagers starts non-null; the other fields are plain properties stored
 * as passed. addComputeManager adds to this class's own set, while addAssociatedManager passes
 * straight to BaseManager, so associated managers live in the parent's state.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.ApiServiceConfig;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NSXTBackupConfig;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.vmware.policymanager.core.NSXSite;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt manager as the programs store it in the config store.
 */
public class NSXTManager extends BaseManager {

    /**
     * Fixed entity type string for manager records, in the same package.Class.config form as the
     * constant on NSXTFederationL2ExtensionAdminDomain.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTManager.config";
    private Set<Reference> computeManagers = new HashSet<>();
    private String federationId;
    private Reference firewall;
    /**
     * The manager's address as a plain String, while vip below is an IpAddress object, so the two
     * are read and compared in different ways.
     */
    private String ipAddress;
    private Reference site;
    private String version;
    private IpAddress vip;
    private ApiServiceConfig apiServiceConfig;
    private String controllerClusterStatus;
    private String kernelVersion;
    private VendorInfo managerInfo;
    private String mgmtClusterStatus;
    private NSXTBackupConfig nsxtBackupConfig;

    public Set<Reference> getComputeManagers() {
        return computeManagers;
    }

    public void setComputeManagers(Set<Reference> computeManagers) {
        this.computeManagers = computeManagers;
    }

    public String getFederationId() {
        return federationId;
    }

    public void setFederationId(String federationId) {
        this.federationId = federationId;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getSite() {
        return site;
    }

    public void setSite(Reference site) {
        this.site = site;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public IpAddress getVip() {
        return vip;
    }

    public void setVip(IpAddress vip) {
        this.vip = vip;
    }

    /**
     * Adds through the getter into the current computeManagers set. A Reference equal to one
     * already present is not added twice, and a null set from setComputeManagers makes this throw
     * NullPointerException.
     */
    public void addComputeManager(Reference value) {
        getComputeManagers().add(value);
    }

    /**
     * Only delegates to BaseManager's method and adds nothing, so duplicate and null handling are
     * whatever the parent does.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }

    public ApiServiceConfig getApiServiceConfig() {
        return apiServiceConfig;
    }

    public void setApiServiceConfig(ApiServiceConfig apiServiceConfig) {
        this.apiServiceConfig = apiServiceConfig;
    }

    public String getControllerClusterStatus() {
        return controllerClusterStatus;
    }

    public void setControllerClusterStatus(String controllerClusterStatus) {
        this.controllerClusterStatus = controllerClusterStatus;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }

    public String getMgmtClusterStatus() {
        return mgmtClusterStatus;
    }

    public void setMgmtClusterStatus(String mgmtClusterStatus) {
        this.mgmtClusterStatus = mgmtClusterStatus;
    }

    public NSXTBackupConfig getNsxtBackupConfig() {
        return nsxtBackupConfig;
    }

    public void setNsxtBackupConfig(NSXTBackupConfig nsxtBackupConfig) {
        this.nsxtBackupConfig = nsxtBackupConfig;
    }
}
