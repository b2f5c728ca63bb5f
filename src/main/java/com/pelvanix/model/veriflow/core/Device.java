package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical path-verification object of the config store.
 */
public class Device extends BaseDataEntity {
    private List<Object> arpTableEntries = new ArrayList<>();
    private String compliance;
    private String details;
    private String id;
    private List<Interface> interfaces = new ArrayList<>();
    private List<String> logicalConsumeInterfaceses = new ArrayList<>();
    private List<Object> macTableEntries = new ArrayList<>();
    private String model;
    private String status;
    private String stpPathcostMethod;
    private String stpRoot;
    private String systemMacAddress;
    private String timestamp;
    private boolean unknown;
    private boolean wanCloudProviderDevice;

    public List<Object> getArpTableEntries() {
        return arpTableEntries;
    }

    public void setArpTableEntries(List<Object> arpTableEntries) {
        this.arpTableEntries = arpTableEntries;
    }

    public String getCompliance() {
        return compliance;
    }

    public void setCompliance(String compliance) {
        this.compliance = compliance;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Interface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<Interface> interfaces) {
        this.interfaces = interfaces;
    }

    public List<String> getLogicalConsumeInterfaceses() {
        return logicalConsumeInterfaceses;
    }

    public void setLogicalConsumeInterfaceses(List<String> logicalConsumeInterfaceses) {
        this.logicalConsumeInterfaceses = logicalConsumeInterfaceses;
    }

    public List<Object> getMacTableEntries() {
        return macTableEntries;
    }

    public void setMacTableEntries(List<Object> macTableEntries) {
        this.macTableEntries = macTableEntries;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStpPathcostMethod() {
        return stpPathcostMethod;
    }

    public void setStpPathcostMethod(String stpPathcostMethod) {
        this.stpPathcostMethod = stpPathcostMethod;
    }

    public String getStpRoot() {
        return stpRoot;
    }

    public void setStpRoot(String stpRoot) {
        this.stpRoot = stpRoot;
    }

    public String getSystemMacAddress() {
        return systemMacAddress;
    }

    public void setSystemMacAddress(String systemMacAddress) {
        this.systemMacAddress = systemMacAddress;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    public boolean isWanCloudProviderDevice() {
        return wanCloudProviderDevice;
    }

    public void setWanCloudProviderDevice(boolean wanCloudProviderDevice) {
        this.wanCloudProviderDevice = wanCloudProviderDevice;
    }

    public void addLogicalConsumeInterfaces(String value) {
        if (logicalConsumeInterfaceses == null) {
            logicalConsumeInterfaceses = new ArrayList<>();
        }
        logicalConsumeInterfaceses.add(value);
    }

    /** Orders devices by their id, the model key of the device. */
    public static final java.util.Comparator<Device> deviceMkComparator =
            java.util.Comparator.comparing(Device::getId, java.util.Comparator.nullsFirst(String::compareTo));

    /**
     * @return the interface of the given name, or null when the device has none of that name
     */
    public Interface findInterfaceByName(String name) {
        for (Interface intf : interfaces) {
            if (name != null && name.equals(intf.getName())) {
                return intf;
            }
        }
        return null;
    }

    /**
     * A UUID that is always the same for the same seed (a name-based UUID of the seed's bytes).
     */
    public static java.util.UUID generateDeterministicUuid(String seed) {
        return java.util.UUID.nameUUIDFromBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
