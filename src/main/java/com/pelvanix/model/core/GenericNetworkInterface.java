/*
 * Describes a network interface as an entity: the device it belongs to, what it connects to, its
 * layer-2 network, its addresses, its identifiers and its status values. All state sits in plain
 * fields with getters and setters. Nothing is derived or validated, so each field holds whatever
 * the last setter wrote.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: generic network interface.
 */
public class GenericNetworkInterface extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericNetworkInterface.config";
    /**
     * A primitive int, so an MTU that was never set reads as 0 rather than null, and callers
     * cannot tell an unset value from zero.
     */
    private int mtu;
    private String interfaceType;
    private AdministrativeStatus administrativeStatus;

    private Reference connectedTo;
    private Reference device;
    private String interfaceName;
    /**
     * Starts empty, and the getter returns the live set, so callers add addresses to it directly;
     * duplicates are dropped according to IpAddress equality.
     */
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    /**
     * A boolean named isUplink with accessors getIsUplink/setIsUplink, so bean mappers derive the
     * property name isUplink, not uplink.
     */
    private boolean isUplink;
    private Reference layer2Network;
    private String nicId;
    /**
     * Enum-typed, unlike interfaceType, which is free text; both status fields stay null until
     * they are set.
     */
    private OperationalStatus operationalStatus;
    private String physicalAddress;

    public Reference getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(Reference connectedTo) {
        this.connectedTo = connectedTo;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public boolean getIsUplink() {
        return isUplink;
    }

    public void setIsUplink(boolean isUplink) {
        this.isUplink = isUplink;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public String getNicId() {
        return nicId;
    }

    public void setNicId(String nicId) {
        this.nicId = nicId;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public AdministrativeStatus getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(AdministrativeStatus administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }
}
