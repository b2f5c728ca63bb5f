/*
 * Holds a Panorama virtual system as references to a device group and a logical device, plus sets
 * of VRF and zone references.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANVirtualSystem extends BaseDataEntity {
    private Reference deviceGroup;
    private Reference logicalDevice;
    /**
     * Both sets start empty, and the getters hand out the live sets, so callers fill them in
     * place; setters replace them and may store null.
     */
    private Set<Reference> vrfs = new HashSet<>();
    /**
     * PANSecurityZone points back through its virtualSystem reference; nothing here keeps the two
     * sides consistent.
     */
    private Set<Reference> zones = new HashSet<>();

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public Reference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(Reference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public Set<Reference> getVrfs() {
        return vrfs;
    }

    public void setVrfs(Set<Reference> vrfs) {
        this.vrfs = vrfs;
    }

    public Set<Reference> getZones() {
        return zones;
    }

    public void setZones(Set<Reference> zones) {
        this.zones = zones;
    }
}
