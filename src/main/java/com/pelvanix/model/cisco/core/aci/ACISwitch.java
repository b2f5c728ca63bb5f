package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class ACISwitch extends BaseDataEntity {
    private String fabricStatus;
    private String hostname;
    private String inbManagementAddress;
    private String infraIpAddress;
    private String model;
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private String nodeId;
    private String oobManagementAddress;
    private String role;
    private Reference routerDevice;
    private String serial;
    private Set<Reference> switchPorts = new HashSet<>();
    private String vendor;

    public String getFabricStatus() {
        return fabricStatus;
    }

    public void setFabricStatus(String fabricStatus) {
        this.fabricStatus = fabricStatus;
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

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
