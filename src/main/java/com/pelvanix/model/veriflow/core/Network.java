package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class Network {
    private Collection<DeviceCollection> deviceCollections;
    private List<Device> devices = new ArrayList<>();
    private String hosts;
    private String status;
    private String stpDomainList;

    public Collection<DeviceCollection> getDeviceCollections() {
        return deviceCollections;
    }

    public void setDeviceCollections(Collection<DeviceCollection> deviceCollections) {
        this.deviceCollections = deviceCollections;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public String getHosts() {
        return hosts;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStpDomainList() {
        return stpDomainList;
    }

    public void setStpDomainList(String stpDomainList) {
        this.stpDomainList = stpDomainList;
    }

    /**
     * Sorts the devices of the network with the given order.
     */
    public void sortDevicesById(java.util.Comparator<Device> order) {
        devices.sort(order);
    }
}
