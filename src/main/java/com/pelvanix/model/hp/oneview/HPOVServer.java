/*
 * Carries a server as read from JSON: model, name, serial, memory, MAC addresses, its switch ports
 * and two string-keyed maps of port data. The maps hold plain strings, not references.
 * HPInterconnect.addUplinkPortMap takes a similar downlink-to-uplink mapping, but with Reference
 * sets.
 */
package com.pelvanix.model.hp.oneview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A HP (c7000, Virtual Connect, OneView) object as the collector sends it (read from JSON).
 */
public class HPOVServer {
    /**
     * Maps a downlink port string to a set of uplink port strings. It starts null, so callers must
     * check it before iterating.
     */
    private Map<String, Set<String>> dportToUplinkPortMap;
    /**
     * Starts null; nothing here checks the format of the addresses.
     */
    private Collection<String> macAddresses;
    private String model;
    private String name;
    /**
     * Maps a port string to a set of VLAN strings; it is also null until set.
     */
    private Map<String, Set<String>> portVlanMap;
    private String serial;
    /**
     * Unlike the two maps, this starts as an empty list.
     */
    private List<HPOVSwitchPort> switchPorts = new ArrayList<>();
    /**
     * This is a primitive, so a value that was never set reads 0.
     */
    private long totalMemory;

    public Map<String, Set<String>> getDportToUplinkPortMap() {
        return dportToUplinkPortMap;
    }

    public void setDportToUplinkPortMap(Map<String, Set<String>> dportToUplinkPortMap) {
        this.dportToUplinkPortMap = dportToUplinkPortMap;
    }

    public Collection<String> getMacAddresses() {
        return macAddresses;
    }

    public void setMacAddresses(Collection<String> macAddresses) {
        this.macAddresses = macAddresses;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Set<String>> getPortVlanMap() {
        return portVlanMap;
    }

    public void setPortVlanMap(Map<String, Set<String>> portVlanMap) {
        this.portVlanMap = portVlanMap;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public List<HPOVSwitchPort> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(List<HPOVSwitchPort> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }
}
