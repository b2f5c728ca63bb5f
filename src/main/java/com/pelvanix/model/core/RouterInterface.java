/*
 * Models a router interface as a numbered network interface holding plain bean state. It keeps
 * references to the router, router device, VRF, layer-3 and NAT domains, zone and switch port,
 * link attributes such as ifIndex, speed, duplex, MTU and VLAN, status enums, and load-balancing
 * details. Each property is a field read and written only through its getter and setter. There is
 * no validation and nothing is derived, so the class keeps no link between related fields.
 * Primitive fields default to 0 or false and object fields to null until set.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.routing.RoutingProtocolMapping;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: router interface.
 */
public class RouterInterface extends NumberedNetworkInterface implements ILayer3DomainAware {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.RouterInterface.config";
    /**
     * Kept as free text rather than an enum, so any mode string is stored as is. Its accessors,
     * getURPFMode and setURPFMode, sit near the end of the class.
     */
    private String uRPFMode;

    private AdministrativeStatus administrativeStatus;
    /**
     * Starts empty and keeps insertion order. Two references that differ only in name or guid
     * count once, since Reference equality compares model key and property group.
     */
    private Set<Reference> associatedInterfaces = new LinkedHashSet<>();
    /**
     * A plain name, not a Reference, so nothing here resolves it to an entity.
     */
    private String connectedToName;
    private Reference designateHost;
    private DuplexType duplex;
    private String edgeSubInterfaceConnectedDvpg;
    /**
     * Defaults to 0, so an unset index cannot be told apart from a reported 0.
     */
    private int ifIndex;
    /**
     * A long, unlike ifIndex and mtu, so speeds beyond the int range fit. It defaults to 0.
     */
    private long ifSpeed;
    /**
     * Kept apart from ifSpeed; setting one never changes the other.
     */
    private IfSpeedStatus ifSpeedStatus;
    private String interfaceName;
    private Reference internalVrf;
    private Reference layer3Domain;
    private InterfaceLoadBalanceState lbState;
    /**
     * The primary and secondary load-balanced addresses are separate fields, and either may be
     * null independently.
     */
    private IpAddress loadBalancedIpAddress;
    private LoadBalancedProtocol loadBalancedProtocol;
    private IpAddress loadBalancedSecondaryIpAddress;
    /**
     * Defaults to 0 until set.
     */
    private int mtu;
    private Reference natDomain;
    private String nicId;
    private OperationalStatus operationalStatus;
    /**
     * Router and routerDevice are separate references, and no code here keeps them consistent.
     */
    private Reference router;
    private Reference routerDevice;
    /**
     * Typed by an enum nested in IRouterInterface, while routerPortType below is free text.
     */
    private IRouterInterface.RouterInterfaceType routerInterfaceType;
    private String routerPortType;
    private RoutingProtocolMapping routingProtocolMapping;
    /**
     * False until set; both isSubInterface and getSubInterface read it.
     */
    private boolean subInterface;
    private Reference switchPortBase;
    /**
     * False until set, so an interface never marked as a tunnel endpoint reads as not one.
     */
    private boolean tep;
    private boolean uplink;
    /**
     * Embedded as a Vlan object rather than a Reference, so it travels with the interface itself.
     */
    private Vlan vlan;
    private Reference zone;

    public AdministrativeStatus getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(AdministrativeStatus administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public Set<Reference> getAssociatedInterfaces() {
        return associatedInterfaces;
    }

    public void setAssociatedInterfaces(Set<Reference> associatedInterfaces) {
        this.associatedInterfaces = associatedInterfaces;
    }

    public String getConnectedToName() {
        return connectedToName;
    }

    public void setConnectedToName(String connectedToName) {
        this.connectedToName = connectedToName;
    }

    public Reference getDesignateHost() {
        return designateHost;
    }

    public void setDesignateHost(Reference designateHost) {
        this.designateHost = designateHost;
    }

    public DuplexType getDuplex() {
        return duplex;
    }

    public void setDuplex(DuplexType duplex) {
        this.duplex = duplex;
    }

    public String getEdgeSubInterfaceConnectedDvpg() {
        return edgeSubInterfaceConnectedDvpg;
    }

    public void setEdgeSubInterfaceConnectedDvpg(String edgeSubInterfaceConnectedDvpg) {
        this.edgeSubInterfaceConnectedDvpg = edgeSubInterfaceConnectedDvpg;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    public long getIfSpeed() {
        return ifSpeed;
    }

    public void setIfSpeed(long ifSpeed) {
        this.ifSpeed = ifSpeed;
    }

    public IfSpeedStatus getIfSpeedStatus() {
        return ifSpeedStatus;
    }

    public void setIfSpeedStatus(IfSpeedStatus ifSpeedStatus) {
        this.ifSpeedStatus = ifSpeedStatus;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Reference getInternalVrf() {
        return internalVrf;
    }

    public void setInternalVrf(Reference internalVrf) {
        this.internalVrf = internalVrf;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public InterfaceLoadBalanceState getLbState() {
        return lbState;
    }

    public void setLbState(InterfaceLoadBalanceState lbState) {
        this.lbState = lbState;
    }

    public IpAddress getLoadBalancedIpAddress() {
        return loadBalancedIpAddress;
    }

    public void setLoadBalancedIpAddress(IpAddress loadBalancedIpAddress) {
        this.loadBalancedIpAddress = loadBalancedIpAddress;
    }

    public LoadBalancedProtocol getLoadBalancedProtocol() {
        return loadBalancedProtocol;
    }

    public void setLoadBalancedProtocol(LoadBalancedProtocol loadBalancedProtocol) {
        this.loadBalancedProtocol = loadBalancedProtocol;
    }

    public IpAddress getLoadBalancedSecondaryIpAddress() {
        return loadBalancedSecondaryIpAddress;
    }

    public void setLoadBalancedSecondaryIpAddress(IpAddress loadBalancedSecondaryIpAddress) {
        this.loadBalancedSecondaryIpAddress = loadBalancedSecondaryIpAddress;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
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

    public Reference getRouter() {
        return router;
    }

    public void setRouter(Reference router) {
        this.router = router;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public IRouterInterface.RouterInterfaceType getRouterInterfaceType() {
        return routerInterfaceType;
    }

    public void setRouterInterfaceType(IRouterInterface.RouterInterfaceType routerInterfaceType) {
        this.routerInterfaceType = routerInterfaceType;
    }

    public String getRouterPortType() {
        return routerPortType;
    }

    public void setRouterPortType(String routerPortType) {
        this.routerPortType = routerPortType;
    }

    public RoutingProtocolMapping getRoutingProtocolMapping() {
        return routingProtocolMapping;
    }

    public void setRoutingProtocolMapping(RoutingProtocolMapping routingProtocolMapping) {
        this.routingProtocolMapping = routingProtocolMapping;
    }

    public boolean isSubInterface() {
        return subInterface;
    }

    /**
     * Returns the same field as isSubInterface. If only one of the two getters were changed, they
     * could disagree.
     */
    public boolean getSubInterface() {
        return subInterface;
    }

    public void setSubInterface(boolean subInterface) {
        this.subInterface = subInterface;
    }

    public Reference getSwitchPortBase() {
        return switchPortBase;
    }

    public void setSwitchPortBase(Reference switchPortBase) {
        this.switchPortBase = switchPortBase;
    }

    public boolean isTep() {
        return tep;
    }

    public void setTep(boolean tep) {
        this.tep = tep;
    }

    public boolean isUplink() {
        return uplink;
    }

    /**
     * Mirrors isUplink on the same field, so both getter forms always return the same value.
     */
    public boolean getUplink() {
        return uplink;
    }

    public void setUplink(boolean uplink) {
        this.uplink = uplink;
    }

    public Vlan getVlan() {
        return vlan;
    }

    public void setVlan(Vlan vlan) {
        this.vlan = vlan;
    }

    public Reference getZone() {
        return zone;
    }

    public void setZone(Reference zone) {
        this.zone = zone;
    }

    /**
     * Within this class the simple name PropertyName means this enum, which has the single
     * constant _canonical. It is not the BaseCoreEntity.PropertyName that Reference uses.
     */
    public enum PropertyName {
        _canonical;

        /**
         * @return the constant's name
         */
        public String getName() {
            // For _canonical this returns the string "_canonical".
            return name();
        }
    }

    /**
     * Named after the field with its first letter capitalised, giving getURPFMode and setURPFMode.
     */
    public String getURPFMode() {
        return uRPFMode;
    }

    public void setURPFMode(String uRPFMode) {
        this.uRPFMode = uRPFMode;
    }

    /** The interface's own address as a generic device reports it. */
    private String selfIp;

    public String getSelfIp() {
        return selfIp;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;
    }

    /** Whether MAC synchronization is enabled on the interface, as the device reports it. */
    private boolean macSynchronizedEnable;

    public boolean isMacSynchronizedEnable() {
        return macSynchronizedEnable;
    }

    public void setMacSynchronizedEnable(boolean macSynchronizedEnable) {
        this.macSynchronizedEnable = macSynchronizedEnable;
    }
}
