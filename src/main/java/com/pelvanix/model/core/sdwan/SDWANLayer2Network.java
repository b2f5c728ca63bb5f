/*
 * Carries the configuration of an SD-WAN layer-2 network as a plain bean with no logic. The
 * segment, layer-3 domain, NAT domain and router device are Reference values that point at other
 * entities. The backing is a VlanBackingNetwork with a separate type tag, and the addresses and
 * numbered interfaces are sets. Getters hand out, and setters store, the very objects they are
 * given, without checks.
 */
package com.pelvanix.model.core.sdwan;

import com.pelvanix.model.core.ILayer3DomainAware;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanBackingNetwork;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: SDWAN layer2 network.
 */
public class SDWANLayer2Network extends BaseDataEntity implements ILayer3DomainAware {
    /**
     * Entity type string: the fully qualified class name with ".config" appended.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.sdwan.SDWANLayer2Network.config";
    private Reference segment;

    private VlanBackingNetwork backingNetwork;
    /**
     * Set independently of backingNetwork; nothing in this class keeps the type and the backing in
     * agreement.
     */
    private ILayer2Network.BackingNetworkType backingNetworkType;
    private Reference layer3Domain;
    private Reference natDomain;
    /**
     * Both sets start empty rather than null and keep insertion order. An IpAddress or Reference
     * equal to one already held is not added a second time. A setter can still replace either set
     * with null.
     */
    private Set<IpAddress> networkAddresses = new LinkedHashSet<>();
    private Set<Reference> numberedNetworkInterfaces = new LinkedHashSet<>();
    private Reference routerDevice;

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

    /**
     * Returns the live set, so adding to it changes this entity; the setter likewise keeps the
     * caller's set itself, not a copy.
     */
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

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Reference getSegment() {
        return segment;
    }

    public void setSegment(Reference segment) {
        this.segment = segment;
    }
}
