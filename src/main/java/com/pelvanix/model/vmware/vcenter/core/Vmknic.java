/*
 * Extends VirtualNic with the addressing, status and placement details of a host kernel interface:
 * gateway, MTU, interface name and index, kernel nic type, server reference, and the virtual and
 * underlay ports it uses. Every member is an independent field with plain accessors, so any
 * consistency between fields, such as between mtu and mtuSet, depends on whoever fills the object.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualPort;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vmknic as the programs store it in the config store.
 */
public class Vmknic extends VirtualNic {
    private IpAddress defaultGateway;
    private Integer ifIndex;
    private String interfaceName;
    /**
     * The field name already starts with "is", so the accessor pair is isIsUplink/setIsUplink.
     * JavaBeans introspection derives the property name isUplink from isIsUplink.
     */
    private boolean isUplink;
    /**
     * Boxed, so a missing MTU reads as null. mtuSet is a separate primitive flag that defaults to
     * false, and setMtu does not update it, so both must be set by the caller.
     */
    private Integer mtu;
    private boolean mtuSet;
    private String nicId;
    /**
     * Holds MANAGEMENT, RTEP or VTEP, or null when unset.
     */
    private VmknicType nicType;
    private OperationalStatus operationalStatus;
    private Reference server;
    /**
     * Declared as HashSet rather than Set, unlike the other collections, and left null until
     * setSubTypes is called, so getSubTypes can return null.
     */
    private HashSet<Integer> subTypes;
    private VirtualPort virtualPort;
    private AdministrativeStatus administrativeStatus;
    private NetworkInterfaceType ifType;
    /**
     * A Reference to a switch port, kept apart from virtualPort, which is held inline as a
     * VirtualPort value rather than as a Reference.
     */
    private Reference underlaySwitchPort;

    public IpAddress getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(IpAddress defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(Integer ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public boolean isIsUplink() {
        return isUplink;
    }

    public void setIsUplink(boolean isUplink) {
        this.isUplink = isUplink;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }

    public boolean isMtuSet() {
        return mtuSet;
    }

    public void setMtuSet(boolean mtuSet) {
        this.mtuSet = mtuSet;
    }

    public String getNicId() {
        return nicId;
    }

    public void setNicId(String nicId) {
        this.nicId = nicId;
    }

    public VmknicType getNicType() {
        return nicType;
    }

    public void setNicType(VmknicType nicType) {
        this.nicType = nicType;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public HashSet<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(HashSet<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    public VirtualPort getVirtualPort() {
        return virtualPort;
    }

    public void setVirtualPort(VirtualPort virtualPort) {
        this.virtualPort = virtualPort;
    }

    public AdministrativeStatus getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(AdministrativeStatus administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public NetworkInterfaceType getIfType() {
        return ifType;
    }

    public void setIfType(NetworkInterfaceType ifType) {
        this.ifType = ifType;
    }

    public Reference getUnderlaySwitchPort() {
        return underlaySwitchPort;
    }

    public void setUnderlaySwitchPort(Reference underlaySwitchPort) {
        this.underlaySwitchPort = underlaySwitchPort;
    }
}
