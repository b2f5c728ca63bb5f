/*
 * Holds an SDDC's stored state: references to its org, vCenter, NSX manager and default T0
 * gateway, plus plain copies of the org's id and name, the host count, the region and the
 * addresses of its vCenter and NSX manager. Every property is a plain field read and written
 * through its getter and setter, with no checks. The nested FieldsEnum ties constants to the names
 * under which two of these properties appear in a diff.
 */
package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The canonical sddc as the programs store it in the config store.
 */
public class Sddc extends BaseDataEntity {
    private Reference defaultT0Gateway;
    private String group;
    private Reference nsxManager;
    /**
     * The org is held twice, as this reference and as the orgId and orgName strings below; nothing
     * in this class keeps the three in step.
     */
    private Reference org;
    private String orgId;
    private String orgName;
    private Reference vCenter;
    private String nsxMgrFqdn;
    private IpAddress nsxMgrPrivateIp;
    /**
     * Starts at 0, so an SDDC whose host count was never set reads the same as one with no hosts.
     */
    private int numHosts;
    private String region;
    private String vcFqdn;
    /**
     * The vCenter has both a private and a public address, the NSX manager only a private one;
     * each stays null until set.
     */
    private IpAddress vcPrivateIp;
    private IpAddress vcPublicIp;

    public Reference getDefaultT0Gateway() {
        return defaultT0Gateway;
    }

    public void setDefaultT0Gateway(Reference defaultT0Gateway) {
        this.defaultT0Gateway = defaultT0Gateway;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getOrg() {
        return org;
    }

    public void setOrg(Reference org) {
        this.org = org;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Reference getVCenter() {
        return vCenter;
    }

    public void setVCenter(Reference vCenter) {
        this.vCenter = vCenter;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * Each string must equal the field name exactly (defaultT0Gateway, group), so renaming
         * either field calls for the same change here.
         */
        DEFAULTT0GATEWAY("defaultT0Gateway"),
        GROUP("group");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public String getNsxMgrFqdn() {
        return nsxMgrFqdn;
    }

    public void setNsxMgrFqdn(String nsxMgrFqdn) {
        this.nsxMgrFqdn = nsxMgrFqdn;
    }

    public IpAddress getNsxMgrPrivateIp() {
        return nsxMgrPrivateIp;
    }

    public void setNsxMgrPrivateIp(IpAddress nsxMgrPrivateIp) {
        this.nsxMgrPrivateIp = nsxMgrPrivateIp;
    }

    public int getNumHosts() {
        return numHosts;
    }

    public void setNumHosts(int numHosts) {
        this.numHosts = numHosts;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getVcFqdn() {
        return vcFqdn;
    }

    public void setVcFqdn(String vcFqdn) {
        this.vcFqdn = vcFqdn;
    }

    public IpAddress getVcPrivateIp() {
        return vcPrivateIp;
    }

    public void setVcPrivateIp(IpAddress vcPrivateIp) {
        this.vcPrivateIp = vcPrivateIp;
    }

    public IpAddress getVcPublicIp() {
        return vcPublicIp;
    }

    public void setVcPublicIp(IpAddress vcPublicIp) {
        this.vcPublicIp = vcPublicIp;
    }
}
