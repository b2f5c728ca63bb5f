/*
 * Holds what was collected for one network: device collections, devices, hosts, spanning-tree
 * domains and a pipeline status. A new instance starts with empty lists and a status with no
 * failed stages, so isSuccessful is true until a stage is added. Getters return the held objects
 * themselves, and setters replace them without copying.
 */
package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class Network {
    private Collection<DeviceCollection> deviceCollections = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    private List<DenormSerializable> hosts = new ArrayList<>();
    /**
     * Starts with no failed stages, so a new network reads as successful.
     */
    private PipelineStatus status = new PipelineStatus();
    private List<DenormSerializable> stpDomainList = new ArrayList<>();

    public Collection<DeviceCollection> getDeviceCollections() {
        return deviceCollections;
    }

    public void setDeviceCollections(Collection<DeviceCollection> deviceCollections) {
        this.deviceCollections = deviceCollections;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Keeps the caller's list; a null here makes sortDevicesById throw NullPointerException.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public List<DenormSerializable> getHosts() {
        return hosts;
    }

    public void setHosts(List<DenormSerializable> hosts) {
        this.hosts = hosts;
    }

    public PipelineStatus getStatus() {
        return status;
    }

    public void setStatus(PipelineStatus status) {
        this.status = status;
    }

    public List<DenormSerializable> getStpDomainList() {
        return stpDomainList;
    }

    public void setStpDomainList(List<DenormSerializable> stpDomainList) {
        this.stpDomainList = stpDomainList;
    }

    /**
     * Sorts the devices of the network with the given order.
     */
    public void sortDevicesById(java.util.Comparator<Device> order) {
        // Sorts in place and stably, so devices the order ranks equal keep their relative order;
        // an unmodifiable list throws UnsupportedOperationException.
        devices.sort(order);
    }
}
