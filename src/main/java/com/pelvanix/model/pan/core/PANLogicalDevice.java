/*
 * Canonical logical device linking the physical devices, device groups and virtual systems it
 * spans, plus one router device. Each set starts as an empty HashSet, unordered and without
 * repeats.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.pan.PanReference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANLogicalDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANLogicalDevice.config";
    /**
     * Typed as the vendor PanReference, while every other link here is a canonical Reference, so
     * code reading this field must handle the vendor type.
     */
    private PanReference deviceGroup;
    /**
     * Holds device groups as a set alongside the single deviceGroup above; nothing here keeps the
     * two in step.
     */
    private Set<Reference> deviceGroups = new HashSet<>();
    private Set<Reference> devices = new HashSet<>();
    private Set<Reference> virtualSystems = new HashSet<>();
    private Reference routerDevice;

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public Set<Reference> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(Set<Reference> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public Set<Reference> getDevices() {
        return devices;
    }

    public void setDevices(Set<Reference> devices) {
        this.devices = devices;
    }

    public Set<Reference> getVirtualSystems() {
        return virtualSystems;
    }

    public void setVirtualSystems(Set<Reference> virtualSystems) {
        this.virtualSystems = virtualSystems;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }
}
