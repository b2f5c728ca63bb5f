/*
 * Holds a public-cloud network interface as CloudUtils.getCloudNetworkInterface reads it from
 * JSON. Its addresses sit in nested CloudIPConfigExtended entries, while the subnet, vm and vnet
 * it belongs to are plain strings.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.List;
import java.util.ArrayList;
/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudNetworkInterfaceExtended {
    private String id;
    /**
     * Holds one entry per IP configuration. CloudIPConfigExtended.hasPublicIp is false for a null
     * or empty public address, so an entry may hold a private address only.
     */
    private List<CloudIPConfigExtended> ipConfigsList = new ArrayList<>();
    private String macAddress;
    private String name;
    private String region;
    private String state;
    private String subnet;
    /**
     * Has the same tag shape as the other cloud objects; getMapfromProtoEntries makes a map of it
     * in which a repeated key keeps its last value.
     */
    private List<KeyValue> tagsList = new ArrayList<>();
    private String vm;
    private String vnet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, so changes a caller makes to it show on this interface.
     */
    public List<CloudIPConfigExtended> getIpConfigsList() {
        return ipConfigsList;
    }

    public void setIpConfigsList(List<CloudIPConfigExtended> ipConfigsList) {
        this.ipConfigsList = ipConfigsList;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubnet() {
        return subnet;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public List<KeyValue> getTagsList() {
        return tagsList;
    }

    public void setTagsList(List<KeyValue> tagsList) {
        this.tagsList = tagsList;
    }

    public String getVm() {
        return vm;
    }

    public void setVm(String vm) {
        this.vm = vm;
    }

    public String getVnet() {
        return vnet;
    }

    public void setVnet(String vnet) {
        this.vnet = vnet;
    }
}
