/*
 * A mutable holder for one switch-port interface. It covers the PanInterface link fields and adds
 * a device reference, a virtual-wire string and two string lists. It shares no supertype with
 * PanInterface, so neither type can stand in for the other. PanInterfaceSwitchPortEntity wraps one
 * instance with an entity id and a manager id.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanInterfaceSwitchPort {
    /**
     * aeMembers and vlanPorts start as empty ArrayLists, so their getters return an empty list,
     * not null, until a setter passes null.
     */
    private List<String> aeMembers = new ArrayList<>();
    /**
     * Both device and logicalDevice are PanReference values, and either may be null independently
     * of the other.
     */
    private PanReference device;
    /**
     * Duplex, speed, state and tag are kept as raw strings, without parsing.
     */
    private String duplex;
    private String entityId;
    private String ipCidr;
    private PanReference logicalDevice;
    private String mac;
    private String name;
    private String speed;
    private String state;
    private String tag;
    private String virtualWire;
    private List<String> vlanPorts = new ArrayList<>();

    public List<String> getAeMembers() {
        return aeMembers;
    }

    /**
     * Setters keep the given list itself, not a copy, and getters return that same list, so edits
     * made through either side change this port.
     */
    public void setAeMembers(List<String> aeMembers) {
        this.aeMembers = aeMembers;
    }

    public PanReference getDevice() {
        return device;
    }

    public void setDevice(PanReference device) {
        this.device = device;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIpCidr() {
        return ipCidr;
    }

    public void setIpCidr(String ipCidr) {
        this.ipCidr = ipCidr;
    }

    public PanReference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(PanReference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getVirtualWire() {
        return virtualWire;
    }

    public void setVirtualWire(String virtualWire) {
        this.virtualWire = virtualWire;
    }

    public List<String> getVlanPorts() {
        return vlanPorts;
    }

    public void setVlanPorts(List<String> vlanPorts) {
        this.vlanPorts = vlanPorts;
    }
}
