package com.pelvanix.model.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudNetworkExtended {
    private List<Object> addressSpacesList = new ArrayList<>();
    private String id;
    private String name;
    private List<String> peerNetworksList = new ArrayList<>();
    private String regionsList;
    private List<CloudRouteTableExtended> routeTablesList = new ArrayList<>();
    private String state;
    private List<CloudSubnetExtended> subnetsList = new ArrayList<>();
    private String tagsList;
    private List<String> virtualMachinesList = new ArrayList<>();

    public List<Object> getAddressSpacesList() {
        return addressSpacesList;
    }

    public void setAddressSpacesList(List<Object> addressSpacesList) {
        this.addressSpacesList = addressSpacesList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getRegionsList() {
        return regionsList;
    }

    public void setRegionsList(String regionsList) {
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

    public String getTagsList() {
        return tagsList;
    }

    public void setTagsList(String tagsList) {
        this.tagsList = tagsList;
    }

    public List<String> getVirtualMachinesList() {
        return virtualMachinesList;
    }

    public void setVirtualMachinesList(List<String> virtualMachinesList) {
        this.virtualMachinesList = virtualMachinesList;
    }
}
