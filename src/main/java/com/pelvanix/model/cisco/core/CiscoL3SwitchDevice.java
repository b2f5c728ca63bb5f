/*
 * Holds the canonical config-store state of one layer-3 switch or router. This covers identity and
 * software strings, references to related objects such as its switch, router, switch domain and
 * fabric, and sets of neighbors, peers, STP roots, VTEP mappings and switch ports. The sets start
 * empty, and each add method recreates its set if a setter left it null, so adding never fails on
 * a null set. Set membership, and so deduplication, follows the equals and hashCode of the element
 * type.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.DeviceCompliance;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A layer-3 switch or router.
 */
public class CiscoL3SwitchDevice extends BaseDataEntity implements ISwitchPortsParent, com.pelvanix.model.core.ILinkLayerNeighborDiscoverySupportingDevice {

    /**
     * Type key for this canonical object. Subclasses such as CiscoN2KDevice declare their own
     * constant of the same name, which hides this one rather than overriding it.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoL3SwitchDevice.config";
    private DeviceCompliance deviceCompliance;
    private Reference deviceSwitch;
    /**
     * A HashSet, so iteration order is not kept; adding a mapping equal to one already present
     * changes nothing.
     */
    private Set<HardwareVTEPMapping> hardwareVTEPMapping = new HashSet<>();
    private String hostname;
    private Reference fabric;
    /**
     * False until set, since a boolean field defaults to false.
     */
    private boolean logical;
    private String model;
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private String networkManagementStack;
    private String osFullName;
    /**
     * References to peer devices, deduplicated by Reference equality and kept in no order.
     */
    private Set<Reference> peerDevices = new HashSet<>();
    private String role;
    private Reference routerDevice;
    private String serial;
    private String stpPathcostMethod;
    /**
     * Root identifiers as plain strings; duplicates collapse into one entry and order is lost.
     */
    private Set<String> stpRoots = new HashSet<>();
    private Reference switchDomain;
    /**
     * The only LinkedHashSet among the device's sets, so ports come back in the order they were
     * first added; re-adding an equal reference keeps its first position.
     */
    private Set<Reference> switchPorts = new LinkedHashSet<>();
    private String systemMacAddress;
    private String vendor;
    private String vendorSubType;
    private VendorType vendorType;
    private String version;
    private String haState;

    public DeviceCompliance getDeviceCompliance() {
        return deviceCompliance;
    }

    public void setDeviceCompliance(DeviceCompliance deviceCompliance) {
        this.deviceCompliance = deviceCompliance;
    }

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public Set<HardwareVTEPMapping> getHardwareVTEPMapping() {
        return hardwareVTEPMapping;
    }

    public void setHardwareVTEPMapping(Set<HardwareVTEPMapping> hardwareVTEPMapping) {
        this.hardwareVTEPMapping = hardwareVTEPMapping;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /** @return the fabric the switch is a node of (ACI switches and EVPN fabric members) */
    public Reference getFabric() {
        return fabric;
    }

    public void setFabric(Reference fabric) {
        this.fabric = fabric;
    }

    public boolean isLogical() {
        return logical;
    }

    public void setLogical(boolean logical) {
        this.logical = logical;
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

    public String getNetworkManagementStack() {
        return networkManagementStack;
    }

    public void setNetworkManagementStack(String networkManagementStack) {
        this.networkManagementStack = networkManagementStack;
    }



    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public Set<Reference> getPeerDevices() {
        return peerDevices;
    }

    public void setPeerDevices(Set<Reference> peerDevices) {
        this.peerDevices = peerDevices;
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

    public String getStpPathcostMethod() {
        return stpPathcostMethod;
    }

    public void setStpPathcostMethod(String stpPathcostMethod) {
        this.stpPathcostMethod = stpPathcostMethod;
    }

    public Set<String> getStpRoots() {
        return stpRoots;
    }

    public void setStpRoots(Set<String> stpRoots) {
        this.stpRoots = stpRoots;
    }



    public Reference getSwitchDomain() {
        return switchDomain;
    }

    public void setSwitchDomain(Reference switchDomain) {
        this.switchDomain = switchDomain;
    }

    /**
     * Returns the live set, so a caller can add through it directly, which bypasses the null guard
     * in addSwitchPort but keeps the same ordering.
     */
    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public String getSystemMacAddress() {
        return systemMacAddress;
    }

    public void setSystemMacAddress(String systemMacAddress) {
        this.systemMacAddress = systemMacAddress;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorSubType() {
        return vendorSubType;
    }

    public void setVendorSubType(String vendorSubType) {
        this.vendorSubType = vendorSubType;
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

    public void addHardwareVTEPMapping(HardwareVTEPMapping value) {
        // Recreates the set when a setter stored null, so a mapping can always be added; the new
        // set is a HashSet, like the initial one.
        if (hardwareVTEPMapping == null) {
            hardwareVTEPMapping = new HashSet<>();
        }
        hardwareVTEPMapping.add(value);
    }

    public void addNeighbor(DeviceNeighborInfo value) {
        // Same null guard as above; the replacement is a HashSet, so neighbor order is not kept.
        if (neighbors == null) {
            neighbors = new HashSet<>();
        }
        neighbors.add(value);
    }

    /** @return whether the port was not a switch port of the device yet */
    public boolean addSwitchPort(Reference value) {
        // The replacement is a LinkedHashSet, not a HashSet, so port order is still kept after a
        // null reset.
        if (switchPorts == null) {
            switchPorts = new LinkedHashSet<>();
        }
        // Passes on the result of Set.add: true for a new port and false when an equal Reference
        // is already present. For example, adding the same port reference twice returns true and
        // then false, and leaves one entry.
        return switchPorts.add(value);
    }

    public String getHaState() {
        return haState;
    }

    public void setHaState(String haState) {
        this.haState = haState;
    }
}
