/*
 * Mutable holder for one virtual system as mapped from JSON. It links by reference to a device
 * group, a logical device, its zones and its virtual routers; only the name is held directly.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanVirtualSystem {
    private PanReference deviceGroup;
    private PanReference logicalDevice;
    private String name;
    /**
     * The zone and router lists start empty, so a system without either yields empty lists. The
     * getters return the live lists, and the setters replace them as given.
     */
    private List<PanReference> panZones = new ArrayList<>();
    private List<PanReference> virtualRouters = new ArrayList<>();

    public PanReference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(PanReference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public PanReference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(PanReference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PanReference> getPanZones() {
        return panZones;
    }

    public void setPanZones(List<PanReference> panZones) {
        this.panZones = panZones;
    }

    public List<PanReference> getVirtualRouters() {
        return virtualRouters;
    }

    public void setVirtualRouters(List<PanReference> virtualRouters) {
        this.virtualRouters = virtualRouters;
    }
}
