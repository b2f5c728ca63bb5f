package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CiscoN5KDevice extends BaseDataEntity {
    private Reference fabric;
    private String hostname;
    private String model;
    private Set<Reference> n2kDevices = new HashSet<>();
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private ObjectType[] objectSubTypesEnum;
    private String osFullName;
    private String role;
    private String serial;
    private List<Reference> switchPorts = new ArrayList<>();
    private String vendor;
    private VendorType vendorType;
    private String version;

    public Reference getFabric() {
        return fabric;
    }

    public void setFabric(Reference fabric) {
        this.fabric = fabric;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Set<Reference> getN2kDevices() {
        return n2kDevices;
    }

    public void setN2kDevices(Set<Reference> n2kDevices) {
        this.n2kDevices = n2kDevices;
    }

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
    }

    public ObjectType[] getObjectSubTypesEnum() {
        return objectSubTypesEnum;
    }

    public void setObjectSubTypesEnum(ObjectType[] objectSubTypesEnum) {
        this.objectSubTypesEnum = objectSubTypesEnum;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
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

    public List<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(List<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void addSwitchPort(Reference value) {
        if (switchPorts == null) {
            switchPorts = new ArrayList<>();
        }
        switchPorts.add(value);
    }
}
