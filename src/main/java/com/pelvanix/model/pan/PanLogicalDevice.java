/*
 * A mutable holder for one logical device and the devices, device groups, virtual routers and
 * virtual systems tied to it, each held as a list of PanReference values. PanLogicalDeviceEntity
 * wraps one instance with an entity id and a manager id. Accessors only read or write fields.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanLogicalDevice {
    /**
     * Every list starts empty, so getters return an empty list rather than null until a setter
     * assigns null. Setters store the given list uncopied.
     */
    private List<PanReference> device = new ArrayList<>();
    private List<PanReference> deviceGroups = new ArrayList<>();
    private String entityId;
    private String name;
    /**
     * A free string that is not checked against any set of values.
     */
    private String type;
    private List<PanReference> virtualRouters = new ArrayList<>();
    private List<PanReference> virtualSystems = new ArrayList<>();

    public List<PanReference> getDevice() {
        return device;
    }

    public void setDevice(List<PanReference> device) {
        this.device = device;
    }

    public List<PanReference> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(List<PanReference> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PanReference> getVirtualRouters() {
        return virtualRouters;
    }

    public void setVirtualRouters(List<PanReference> virtualRouters) {
        this.virtualRouters = virtualRouters;
    }

    public List<PanReference> getVirtualSystems() {
        return virtualSystems;
    }

    public void setVirtualSystems(List<PanReference> virtualSystems) {
        this.virtualSystems = virtualSystems;
    }
}
