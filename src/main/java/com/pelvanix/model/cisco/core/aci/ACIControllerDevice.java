/*
 * Holds one ACI controller's attributes as plain strings: identity (hostname, node id, serial,
 * model, vendor, role), three addresses and three states. It has no ENTITY_TYPE constant, no
 * References and no collections, so by itself it links to no other record. Every field is null
 * until its setter runs, and no setter checks or normalises its value.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACIControllerDevice extends BaseDataEntity {
    /**
     * The admin, health and operational states are free strings with no enum or check behind them,
     * so comparisons must match the exact text stored.
     */
    private String adminState;
    private String healthState;
    private String hostname;
    /**
     * The inband and out-of-band management addresses and the infra address are three separate
     * strings; none is derived from another, and each may be null on its own.
     */
    private String inbManagementAddress;
    private String infraIpAddress;
    private String model;
    /**
     * nodeId is a string, so ordering by it is lexical: "101" sorts before "99".
     */
    private String nodeId;
    private String oobManagementAddress;
    private String operationalState;
    private String role;
    private String serial;
    private String vendor;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getHealthState() {
        return healthState;
    }

    public void setHealthState(String healthState) {
        this.healthState = healthState;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getInbManagementAddress() {
        return inbManagementAddress;
    }

    public void setInbManagementAddress(String inbManagementAddress) {
        this.inbManagementAddress = inbManagementAddress;
    }

    public String getInfraIpAddress() {
        return infraIpAddress;
    }

    public void setInfraIpAddress(String infraIpAddress) {
        this.infraIpAddress = infraIpAddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getOobManagementAddress() {
        return oobManagementAddress;
    }

    public void setOobManagementAddress(String oobManagementAddress) {
        this.oobManagementAddress = oobManagementAddress;
    }

    public String getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(String operationalState) {
        this.operationalState = operationalState;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
