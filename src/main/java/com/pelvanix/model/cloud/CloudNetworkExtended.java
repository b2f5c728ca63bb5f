/*
 * Holds a public-cloud network as CloudUtils.getCloudNetwork reads it from JSON. Route tables,
 * subnets and tags are nested as objects, while peer networks, regions and virtual machines stay
 * plain strings. That reader ignores keys this class does not declare, and every list starts
 * empty, so an absent key gives an empty list.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.ArrayList;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudNetworkExtended {
    private List<String> addressSpacesList = new ArrayList<>();
    private String id;
    private String name;
    private List<String> peerNetworksList = new ArrayList<>();
    private List<String> regionsList = new ArrayList<>();
    /**
     * Each route table carries its own routes, so the network's routes are reached through these
     * tables.
     */
    private List<CloudRouteTableExtended> routeTablesList = new ArrayList<>();
    private String state;
    /**
     * Each subnet refers to a route table only by id, in CloudSubnetExtended.routeTableId.
     */
    private List<CloudSubnetExtended> subnetsList = new ArrayList<>();
    /**
     * CloudUtils.getMapfromProtoEntries turns these into an ordered map in which a repeated key
     * keeps its last value.
     */
    private List<KeyValue> tagsList = new ArrayList<>();
    private List<String> virtualMachinesList = new ArrayList<>();

    public List<String> getAddressSpacesList() {
        return addressSpacesList;
    }

    public void setAddressSpacesList(List<String> addressSpacesList) {
        this.addressSpacesList = addressSpacesList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * CloudUtils.getVRFName appends "-vrf" to a network name, e.g. "vnet1" gives "vnet1-vrf".
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPeerNetworksList() {
        return peerNetworksList;
    }

    public void setPeerNetworksList(List<String> peerNetworksList) {
        this.peerNetworksList = peerNetworksList;
    }

    public List<String> getRegionsList() {
        return regionsList;
    }

    public void setRegionsList(List<String> regionsList) {
        this.regionsList = regionsList;
    }

    public List<CloudRouteTableExtended> getRouteTablesList() {
        return routeTablesList;
    }

    public void setRouteTablesList(List<CloudRouteTableExtended> routeTablesList) {
        this.routeTablesList = routeTablesList;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<CloudSubnetExtended> getSubnetsList() {
        return subnetsList;
    }

    public void setSubnetsList(List<CloudSubnetExtended> subnetsList) {
        this.subnetsList = subnetsList;
    }

    public List<KeyValue> getTagsList() {
        return tagsList;
    }

    public void setTagsList(List<KeyValue> tagsList) {
        this.tagsList = tagsList;
    }

    public List<String> getVirtualMachinesList() {
        return virtualMachinesList;
    }

    public void setVirtualMachinesList(List<String> virtualMachinesList) {
        this.virtualMachinesList = virtualMachinesList;
    }
}
