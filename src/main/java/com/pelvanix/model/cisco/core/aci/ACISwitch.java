/*
 * Adds ACI fabric fields to the L3 switch model: a fabric status string, the node id, and inband,
 * out-of-band and infra addresses. These reuse the field names of ACIControllerDevice but are
 * separate values, not shared or synced with any controller record.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACISwitch extends CiscoL3SwitchDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACISwitch.config";
    /**
     * Free text; no set of allowed status values is enforced, so checks must compare the exact
     * string.
     */
    private String fabricStatus;
    private String inbManagementAddress;
    private String infraIpAddress;
    private String nodeId;
    private String oobManagementAddress;

    public String getFabricStatus() {
        return fabricStatus;
    }

    public void setFabricStatus(String fabricStatus) {
        this.fabricStatus = fabricStatus;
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
}
