/*
 * Holds one fabric node. Its admin, fabric, health and operational states, three IP address
 * strings, model, node id, role, serial and vendor are all kept as unparsed strings. It also holds
 * a link to its fabric, a list of neighbor entries, and links to its physical interfaces and port
 * channels. It inherits id, manager id and name from ACIBase. No method checks or converts a
 * value, and each setter stores what it is given.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACINode extends ACIBase {
    /**
     * The state fields are plain strings with no fixed set of allowed values in this class, so any
     * text, an empty string or null is stored as given.
     */
    private String adminState;
    private ACIReference fabric;
    private String fabricState;
    private String healthState;
    /**
     * The three address fields are separate strings, and none is checked for form, so a malformed
     * address passes through unchanged.
     */
    private String inbMgmtIpaddress;
    private String infraIpaddress;
    private String model;
    /**
     * Neighbors are embedded as ACINodeNeighbor objects, while the interfaces and port channels
     * below are ACIReference links. All three start as empty lists, not null.
     */
    private List<ACINodeNeighbor> neighbors = new ArrayList<>();
    /**
     * This field is separate from the id inherited from ACIBase. The two are stored independently,
     * and nothing here keeps them in step.
     */
    private String nodeId;
    private String oobMgmtIpaddress;
    private String operationalState;
    private Collection<ACIReference> physicalInterfaces = new ArrayList<>();
    private Collection<ACIReference> portChannels = new ArrayList<>();
    private String role;
    private String serial;
    private String vendor;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public ACIReference getFabric() {
        return fabric;
    }

    public void setFabric(ACIReference fabric) {
        this.fabric = fabric;
    }

    public String getFabricState() {
        return fabricState;
    }

    public void setFabricState(String fabricState) {
        this.fabricState = fabricState;
    }

    public String getHealthState() {
        return healthState;
    }

    public void setHealthState(String healthState) {
        this.healthState = healthState;
    }

    public String getInbMgmtIpaddress() {
        return inbMgmtIpaddress;
    }

    public void setInbMgmtIpaddress(String inbMgmtIpaddress) {
        this.inbMgmtIpaddress = inbMgmtIpaddress;
    }

    public String getInfraIpaddress() {
        return infraIpaddress;
    }

    public void setInfraIpaddress(String infraIpaddress) {
        this.infraIpaddress = infraIpaddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<ACINodeNeighbor> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(List<ACINodeNeighbor> neighbors) {
        this.neighbors = neighbors;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getOobMgmtIpaddress() {
        return oobMgmtIpaddress;
    }

    public void setOobMgmtIpaddress(String oobMgmtIpaddress) {
        this.oobMgmtIpaddress = oobMgmtIpaddress;
    }

    public String getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(String operationalState) {
        this.operationalState = operationalState;
    }

    public Collection<ACIReference> getPhysicalInterfaces() {
        return physicalInterfaces;
    }

    public void setPhysicalInterfaces(Collection<ACIReference> physicalInterfaces) {
        this.physicalInterfaces = physicalInterfaces;
    }

    public Collection<ACIReference> getPortChannels() {
        return portChannels;
    }

    public void setPortChannels(Collection<ACIReference> portChannels) {
        this.portChannels = portChannels;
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
