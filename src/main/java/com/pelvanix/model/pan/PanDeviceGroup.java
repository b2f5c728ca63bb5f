package com.pelvanix.model.pan;

import com.pelvanix.model.firewall.Ref;
import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanDeviceGroup {
    private String ancestorDeviceGroups;
    private String childDeviceGroups;
    private boolean containsVMSeries;
    private String descendantDeviceGroups;
    private List<PanReference> devices = new ArrayList<>();
    private String entityId;
    private Ref firewall;
    private String name;
    private PanReference parentDeviceGroup;
    private String serviceDefName;

    public String getAncestorDeviceGroups() {
        return ancestorDeviceGroups;
    }

    public void setAncestorDeviceGroups(String ancestorDeviceGroups) {
        this.ancestorDeviceGroups = ancestorDeviceGroups;
    }

    public String getChildDeviceGroups() {
        return childDeviceGroups;
    }

    public void setChildDeviceGroups(String childDeviceGroups) {
        this.childDeviceGroups = childDeviceGroups;
    }

    public boolean isContainsVMSeries() {
        return containsVMSeries;
    }

    public void setContainsVMSeries(boolean containsVMSeries) {
        this.containsVMSeries = containsVMSeries;
    }

    public String getDescendantDeviceGroups() {
        return descendantDeviceGroups;
    }

    public void setDescendantDeviceGroups(String descendantDeviceGroups) {
        this.descendantDeviceGroups = descendantDeviceGroups;
    }

    public List<PanReference> getDevices() {
        return devices;
    }

    public void setDevices(List<PanReference> devices) {
        this.devices = devices;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Ref getFirewall() {
        return firewall;
    }

    public void setFirewall(Ref firewall) {
        this.firewall = firewall;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PanReference getParentDeviceGroup() {
        return parentDeviceGroup;
    }

    public void setParentDeviceGroup(PanReference parentDeviceGroup) {
        this.parentDeviceGroup = parentDeviceGroup;
    }

    public String getServiceDefName() {
        return serviceDefName;
    }

    public void setServiceDefName(String serviceDefName) {
        this.serviceDefName = serviceDefName;
    }
}
