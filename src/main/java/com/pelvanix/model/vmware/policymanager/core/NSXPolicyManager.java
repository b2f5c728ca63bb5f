/*
 * Models one policy manager, on top of what BaseManager keeps: its address (IP and FQDN), its SDDC
 * and site links, its SDDC type, federation id and vendor info, and the enforcement points,
 * firewalls and vCenters it links to. The nested FieldsEnum maps diff paths for fqdn and sddc back
 * to properties. Getters return the reference sets themselves.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx policy manager as the programs store it in the config store.
 */
public class NSXPolicyManager extends BaseManager {
    private Set<Reference> enforcementPoints = new HashSet<>();
    private String federationId;
    /**
     * firewall, a String, and firewalls, a set of references, are separate fields; setting one
     * does not change the other.
     */
    private String firewall;
    /**
     * Typed as HashSet and, unlike the other sets, has no initial value, so it is null until set
     * and callers must check for null before reading it or adding to it.
     */
    private HashSet<Reference> firewalls;
    private IpAddress ipAddress;
    private Reference sddc;
    private PolicyManagerSddcType sddcType;
    private Reference site;
    private String fqdn;
    private VendorInfo managerInfo;
    /**
     * Starts empty like enforcementPoints, and getVCenters returns this live set.
     */
    private Set<Reference> vCenters = new HashSet<>();

    public Set<Reference> getEnforcementPoints() {
        return enforcementPoints;
    }

    public void setEnforcementPoints(Set<Reference> enforcementPoints) {
        this.enforcementPoints = enforcementPoints;
    }

    public String getFederationId() {
        return federationId;
    }

    public void setFederationId(String federationId) {
        this.federationId = federationId;
    }

    public String getFirewall() {
        return firewall;
    }

    public void setFirewall(String firewall) {
        this.firewall = firewall;
    }

    public HashSet<Reference> getFirewalls() {
        return firewalls;
    }

    public void setFirewalls(HashSet<Reference> firewalls) {
        this.firewalls = firewalls;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getSddc() {
        return sddc;
    }

    public void setSddc(Reference sddc) {
        this.sddc = sddc;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }

    public Reference getSite() {
        return site;
    }

    public void setSite(Reference site) {
        this.site = site;
    }

    public Set<Reference> getVCenters() {
        return vCenters;
    }

    public void setVCenters(Set<Reference> vCenters) {
        this.vCenters = vCenters;
    }

    /**
     * Only passes the value on to BaseManager.addAssociatedManager, so its effect is whatever the
     * base method does.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * Each constant's string equals a field name here, so getFieldName maps a diff on fqdn
         * back to FQDN and a diff on sddc back to SDDC.
         */
        FQDN("fqdn"),
        SDDC("sddc");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }
}
