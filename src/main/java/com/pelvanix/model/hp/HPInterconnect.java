package com.pelvanix.model.hp;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import java.util.HashSet;
import java.util.Set;

public class HPInterconnect {
    private String hostname;
    private String model;
    private ModelKey modelKey;
    private String name;
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private String objectGuid;
    private String serial;
    private String switchPorts;
    private String vendorId;
    private VendorType vendorType;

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

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(String switchPorts) {
        this.switchPorts = switchPorts;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }
}
