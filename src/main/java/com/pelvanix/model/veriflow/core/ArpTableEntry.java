package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a device's ARP table in a VRF: the IP address resolves to the MAC address out of
 * the interface on the VLAN ("local" when the address belongs to the device's own endpoints).
 */
public class ArpTableEntry {
    private String networkAddress;
    private String hardwareAddress;
    private String interfaceName;
    private int vlan;
    private boolean local;
    private boolean stale;
    private String nextHopDeviceId;
    private String nextHopInterfaceId;
    private int priority;
    private String vrfName;
    private boolean forceL2Forward;
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private ArpTableEntry() {
    }

    public ArpTableEntry(String networkAddress, String hardwareAddress, String interfaceName, int vlan,
                         boolean local, boolean stale, String nextHopDeviceId, String nextHopInterfaceId,
                         int priority, String vrfName) {
        this.networkAddress = networkAddress;
        this.hardwareAddress = hardwareAddress;
        this.interfaceName = interfaceName;
        this.vlan = vlan;
        this.local = local;
        this.stale = stale;
        this.nextHopDeviceId = nextHopDeviceId;
        this.nextHopInterfaceId = nextHopInterfaceId;
        this.priority = priority;
        this.vrfName = vrfName;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public int getVlan() {
        return vlan;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isStale() {
        return stale;
    }

    public String getNextHopDeviceId() {
        return nextHopDeviceId;
    }

    public String getNextHopInterfaceId() {
        return nextHopInterfaceId;
    }

    public int getPriority() {
        return priority;
    }

    public String getVrfName() {
        return vrfName;
    }

    /** Whether frames to the address are switched on layer 2 even when the device could route them. */
    public boolean isForceL2Forward() {
        return forceL2Forward;
    }

    public void setForceL2Forward(boolean forceL2Forward) {
        this.forceL2Forward = forceL2Forward;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
