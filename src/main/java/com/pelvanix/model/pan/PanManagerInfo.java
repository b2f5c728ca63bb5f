/*
 * A mutable holder for one manager's status and connection details. The device groups it covers
 * are PanReference values, and its service definition names are plain strings.
 * PanManagerInfoEntity wraps one instance, and the PanEntity part there carries its own managerId
 * beside the one here; nothing compares the two.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanManagerInfo {
    /**
     * deviceGroup and serviceDefName start as empty lists, and the setters store whatever list
     * they are given without copying it.
     */
    private List<PanReference> deviceGroup = new ArrayList<>();
    private String fqdn;
    private String ipAddress;
    /**
     * A boxed Long, so an absent value stays null; unboxing the getter's result into a long throws
     * NullPointerException when it was never set. This class does not fix its unit.
     */
    private Long lastSyncedTime;
    private String managerId;
    private String nsxIPAddress;
    private List<String> serviceDefName = new ArrayList<>();
    private String status;
    private String version;

    public List<PanReference> getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(List<PanReference> deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getLastSyncedTime() {
        return lastSyncedTime;
    }

    public void setLastSyncedTime(Long lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getNsxIPAddress() {
        return nsxIPAddress;
    }

    public void setNsxIPAddress(String nsxIPAddress) {
        this.nsxIPAddress = nsxIPAddress;
    }

    public List<String> getServiceDefName() {
        return serviceDefName;
    }

    public void setServiceDefName(List<String> serviceDefName) {
        this.serviceDefName = serviceDefName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
