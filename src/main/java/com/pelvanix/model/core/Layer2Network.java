/*
 * Layer-2 network entity holding references to its switches, bridges, domains and interfaces, and
 * its addresses in discovered, user-defined and general sets. Interfaces of every kind are stored
 * once in numberedNetworkInterfaces. The VM NIC, VMkernel NIC and gateway router interface getters
 * each build a fresh set that joins the explicitly set references with the numbered interfaces
 * whose model key has the matching object type. Those getters are hidden from JSON while the
 * fields carry the JSON names. Other collections start empty and are returned live, so the add and
 * remove methods change them in place.
 */
package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity: layer2 network.
 */
public class Layer2Network extends BaseDataEntity implements ILayer2Network, ILayer3DomainAware, IExtendedL3DomainAware {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer2Network.config";

    private VlanBackingNetwork backingNetwork;
    private ILayer2Network.BackingNetworkType backingNetworkType;
    private Set<Reference> bridgedNetworks = new LinkedHashSet<>();
    private Set<Reference> deviceL2Switches = new LinkedHashSet<>();
    private Set<IpAddress> discoveredNetworkAddresses = new LinkedHashSet<>();
    private Reference extendedL3Domain;
    /**
     * A list of strings separate from the gateways set; addGateway writes only to gateways.
     */
    private List<String> gatewaies = new ArrayList<>();
    private Set<Reference> gatewayEntities = new LinkedHashSet<>();
    /** Only those set explicitly: the stored form must not keep the numbered interfaces a second time. */
    @JsonProperty("gatewayRouterNetworkInterfaces")
    private Set<Reference> gatewayRouterNetworkInterfaces = new LinkedHashSet<>();
    /**
     * Insertion-ordered; adding a gateway string already present keeps one copy.
     */
    private Set<String> gateways = new LinkedHashSet<>();
    private Set<Reference> l2Bridges = new LinkedHashSet<>();
    private Set<NetworkEntityDiscoverySource> l2NetworkDiscoverySource = new LinkedHashSet<>();
    private Set<Reference> layer2ManagementDomains = new LinkedHashSet<>();
    private Reference layer3Domain;
    private Reference natDomain;
    /**
     * addNetworkAddress returns false when an address with the same address and prefix length is
     * already here.
     */
    private Set<IpAddress> networkAddresses = new LinkedHashSet<>();
    /**
     * The one store of the network's interfaces; the vnic, vmknic and gateway router interface
     * views filter it by object type on each call.
     */
    private Set<Reference> numberedNetworkInterfaces = new LinkedHashSet<>();
    private Set<IpAddress> userDefinedNetworkAddresses = new LinkedHashSet<>();
    private Set<Reference> userDefinedSubnets = new LinkedHashSet<>();
    private Set<Reference> virtualNics = new LinkedHashSet<>();
    /** Only those set explicitly: the stored form must not keep the numbered interfaces a second time. */
    @JsonProperty("vmknics")
    private Set<Reference> vmknics = new LinkedHashSet<>();
    private Set<Reference> vmwareDeviceL2Switches = new LinkedHashSet<>();
    /** Only those set explicitly: the stored form must not keep the numbered interfaces a second time. */
    @JsonProperty("vnics")
    private Set<Reference> vnics = new LinkedHashSet<>();

    public VlanBackingNetwork getBackingNetwork() {
        return backingNetwork;
    }

    public void setBackingNetwork(VlanBackingNetwork backingNetwork) {
        this.backingNetwork = backingNetwork;
    }

    public ILayer2Network.BackingNetworkType getBackingNetworkType() {
        return backingNetworkType;
    }

    public void setBackingNetworkType(ILayer2Network.BackingNetworkType backingNetworkType) {
        this.backingNetworkType = backingNetworkType;
    }

    public Set<Reference> getBridgedNetworks() {
        return bridgedNetworks;
    }

    public void setBridgedNetworks(Set<Reference> bridgedNetworks) {
        this.bridgedNetworks = bridgedNetworks;
    }

    /**
     * The device l2 switches of the given object type.
     */
    public Set<Reference> getDeviceL2Switches(ObjectType objectType) {
        // Builds a new set on each call, so changes to the result do not reach the network. Null
        // references and references without a model key are skipped. The key's stored object type
        // number is compared with the enum's protobuf number. objectType is only read once a
        // reference with a model key is met, so a null objectType throws only then.
        Set<Reference> result = new LinkedHashSet<>();
        for (Reference ref : getDeviceL2Switches()) {
            if (ref != null && ref.getModelKey() != null
                    && ref.getModelKey().getObjectType() == objectType.getNumber()) {
                result.add(ref);
            }
        }
        return result;
    }

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public Set<IpAddress> getDiscoveredNetworkAddresses() {
        return discoveredNetworkAddresses;
    }

    public void setDiscoveredNetworkAddresses(Set<IpAddress> discoveredNetworkAddresses) {
        this.discoveredNetworkAddresses = discoveredNetworkAddresses;
    }

    public Reference getExtendedL3Domain() {
        return extendedL3Domain;
    }

    public void setExtendedL3Domain(Reference extendedL3Domain) {
        this.extendedL3Domain = extendedL3Domain;
    }

    public List<String> getGatewaies() {
        return gatewaies;
    }

    public void setGatewaies(List<String> gatewaies) {
        this.gatewaies = gatewaies;
    }

    public Set<Reference> getGatewayEntities() {
        return gatewayEntities;
    }

    public void setGatewayEntities(Set<Reference> gatewayEntities) {
        this.gatewayEntities = gatewayEntities;
    }

    /** The router interfaces among its numbered interfaces, with those set explicitly. */
    @JsonIgnore
    public Set<Reference> getGatewayRouterNetworkInterfaces() {
        // Returns a copy: adding to it changes neither field. Use the setter or
        // addNumberedNetworkInterface to change what it yields.
        return withInterfacesOfType(gatewayRouterNetworkInterfaces, ObjectType.ROUTER_INTERFACE);
    }

    public void setGatewayRouterNetworkInterfaces(Set<Reference> gatewayRouterNetworkInterfaces) {
        this.gatewayRouterNetworkInterfaces = gatewayRouterNetworkInterfaces;
    }

    public Set<String> getGateways() {
        return gateways;
    }

    public void setGateways(Set<String> gateways) {
        this.gateways = gateways;
    }

    public Set<Reference> getL2Bridges() {
        return l2Bridges;
    }

    public void setL2Bridges(Set<Reference> l2Bridges) {
        this.l2Bridges = l2Bridges;
    }

    public Set<NetworkEntityDiscoverySource> getL2NetworkDiscoverySource() {
        return l2NetworkDiscoverySource;
    }

    public void setL2NetworkDiscoverySource(Set<NetworkEntityDiscoverySource> l2NetworkDiscoverySource) {
        this.l2NetworkDiscoverySource = l2NetworkDiscoverySource;
    }

    public Set<Reference> getLayer2ManagementDomains() {
        return layer2ManagementDomains;
    }

    public void setLayer2ManagementDomains(Set<Reference> layer2ManagementDomains) {
        this.layer2ManagementDomains = layer2ManagementDomains;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
    }

    public Set<IpAddress> getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(Set<IpAddress> networkAddresses) {
        this.networkAddresses = networkAddresses;
    }

    public Set<Reference> getNumberedNetworkInterfaces() {
        return numberedNetworkInterfaces;
    }

    public void setNumberedNetworkInterfaces(Set<Reference> numberedNetworkInterfaces) {
        this.numberedNetworkInterfaces = numberedNetworkInterfaces;
    }

    public Set<IpAddress> getUserDefinedNetworkAddresses() {
        return userDefinedNetworkAddresses;
    }

    public void setUserDefinedNetworkAddresses(Set<IpAddress> userDefinedNetworkAddresses) {
        this.userDefinedNetworkAddresses = userDefinedNetworkAddresses;
    }

    public Set<Reference> getUserDefinedSubnets() {
        return userDefinedSubnets;
    }

    public void setUserDefinedSubnets(Set<Reference> userDefinedSubnets) {
        this.userDefinedSubnets = userDefinedSubnets;
    }

    public Set<Reference> getVirtualNics() {
        return virtualNics;
    }

    public void setVirtualNics(Set<Reference> virtualNics) {
        this.virtualNics = virtualNics;
    }

    /** The VMkernel NICs among its numbered interfaces, with those set explicitly. */
    @JsonIgnore
    public Set<Reference> getVmknics() {
        // Returns a new set on each call; changes to it are lost.
        return withInterfacesOfType(vmknics, ObjectType.VMKNIC);
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public Set<Reference> getVmwareDeviceL2Switches() {
        return vmwareDeviceL2Switches;
    }

    public void setVmwareDeviceL2Switches(Set<Reference> vmwareDeviceL2Switches) {
        this.vmwareDeviceL2Switches = vmwareDeviceL2Switches;
    }

    /** The VM NICs among its numbered interfaces, with those set explicitly. */
    @JsonIgnore
    public Set<Reference> getVnics() {
        return withInterfacesOfType(vnics, ObjectType.VNIC);
    }

    /**
     * A new set of the given references and the numbered interfaces of the type: the interfaces
     * of the network are kept in one set, the kinds of them are views of it.
     */
    private Set<Reference> withInterfacesOfType(Set<Reference> set, ObjectType type) {
        // Copies first so the explicit field is not changed by the added interfaces; a null
        // explicit set counts as empty.
        Set<Reference> result = set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
        Set<Reference> numbered = getNumberedNetworkInterfaces();
        // A null numbered set counts as empty, and null references or ones without a model key are
        // skipped. Explicit references come first, then matching numbered ones. For example, vnics
        // {A} and numbered {A (VNIC), B (VNIC), C (VMKNIC)} give {A, B} for VNIC, with A kept once
        // when the references are equal.
        for (Reference ref : numbered == null ? new LinkedHashSet<Reference>() : numbered) {
            if (ref != null && ref.getModelKey() != null && ref.getModelKey().getObjectType() == type.getNumber()) {
                result.add(ref);
            }
        }
        return result;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    /**
     * This and the add and remove methods below work on the live set through its getter, so a null
     * given to a setter makes them throw NullPointerException.
     */
    public void addBridgedNetwork(Reference value) {
        getBridgedNetworks().add(value);
    }

    public void addDeviceL2Switch(Reference value) {
        getDeviceL2Switches().add(value);
    }

    public void addGateway(String value) {
        getGateways().add(value);
    }

    public void addL2Bridge(Reference value) {
        getL2Bridges().add(value);
    }

    /**
     * @return true if the address was there
     */
    public boolean removeNetworkAddress(IpAddress value) {
        // Uses IpAddress equality, so an entry with the same address and prefix length but other
        // flags is removed too.
        return getNetworkAddresses().remove(value);
    }

    public boolean addNetworkAddress(IpAddress value) {
        return getNetworkAddresses().add(value);
    }

    /**
     * A VNIC, VMKNIC or ROUTER_INTERFACE reference added here shows at once in the matching view
     * getter.
     */
    public void addNumberedNetworkInterface(Reference value) {
        getNumberedNetworkInterfaces().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeBridgedNetwork(Reference value) {
        return getBridgedNetworks().remove(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeDeviceL2Switch(Reference value) {
        return getDeviceL2Switches().remove(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeNumberedNetworkInterface(Reference value) {
        // Removing here drops the interface from the views unless it is also in that view's
        // explicit set.
        return getNumberedNetworkInterfaces().remove(value);
    }
}
