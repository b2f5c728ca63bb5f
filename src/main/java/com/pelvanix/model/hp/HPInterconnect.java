package com.pelvanix.model.hp;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A canonical HP (c7000, Virtual Connect, OneView) object of the config store.
 */
public class HPInterconnect extends BaseDataEntity implements com.pelvanix.model.cisco.core.ISwitchPortsParent, com.pelvanix.model.core.ILinkLayerNeighborDiscoverySupportingDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HPInterconnect.config";
    private String hostname;
    private String model;
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private String serial;
    private Set<Reference> switchPorts = new HashSet<>();
    private Map<String, Set<Reference>> uplinkPortMap;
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

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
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

    /** @return how many switch ports the device holds */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public int getNumOfSwitchPorts() {
        return switchPorts == null ? 0 : switchPorts.size();
    }

    public Map<String, Set<Reference>> getUplinkPortMap() {
        return uplinkPortMap;
    }

    public void setUplinkPortMap(Map<String, Set<Reference>> uplinkPortMap) {
        this.uplinkPortMap = uplinkPortMap;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    /**
     * Records the uplink ports a downlink (server) port's traffic leaves through, keyed by the
     * model key of the downlink port.
     */
    public void addUplinkPortMap(String downlinkPortKey, Set<Reference> uplinkPorts) {
        if (uplinkPortMap == null) {
            uplinkPortMap = new java.util.HashMap<>();
        }
        uplinkPortMap.put(downlinkPortKey, uplinkPorts);
    }

    /**
     * @return the uplink ports of a downlink port, none when no map entry names it
     */
    public Set<Reference> getUplinkPorts(ModelKey downlinkPort) {
        if (uplinkPortMap == null || downlinkPort == null) {
            return new HashSet<>();
        }
        return uplinkPortMap.getOrDefault(downlinkPort.getKey(), new HashSet<>());
    }

    /** Adds a switch port of the interconnect; one already there is not added again. */
    public void addSwitchport(Reference switchPort) {
        if (switchPorts == null) {
            switchPorts = new HashSet<>();
        }
        switchPorts.add(switchPort);
    }
}
