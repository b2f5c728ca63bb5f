/*
 * Abstract base for portgroups, holding the key, the backing network type, the VLANs with the
 * source they came from, and the device L2 switches, vnics and vmknics linked to the portgroup.
 * The VLAN set and its source change together through the two-argument setVlans, which resets the
 * source to UNDEFINED when no VLANs are given. The one-argument setVlans and clearVlans change the
 * VLANs alone and leave the source as it was.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical portgroup base as the programs store it in the config store.
 */
public abstract class PortgroupBase extends BaseDataEntity {
    /**
     * A LinkedHashSet, as is vlans, so switches and VLANs keep insertion order; vnics and vmknics
     * use HashSets, which keep no order.
     */
    private Set<Reference> deviceL2Switches = new LinkedHashSet<>();
    private String key;
    private PortgroupBackingNetworkType portgroupBackingNetworkType;
    /**
     * Defaults to UNDEFINED, the same value the two-argument setVlans gives for a null or empty
     * VLAN set.
     */
    private VlanSource vlanSource = VlanSource.UNDEFINED;
    private Set<Vlan> vlans = new LinkedHashSet<>();
    private Set<Reference> vmknics = new HashSet<>();
    private Set<Reference> vnics = new HashSet<>();

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PortgroupBackingNetworkType getPortgroupBackingNetworkType() {
        return portgroupBackingNetworkType;
    }

    public void setPortgroupBackingNetworkType(PortgroupBackingNetworkType portgroupBackingNetworkType) {
        this.portgroupBackingNetworkType = portgroupBackingNetworkType;
    }

    public VlanSource getVlanSource() {
        return vlanSource;
    }

    public void setVlanSource(VlanSource vlanSource) {
        this.vlanSource = vlanSource;
    }

    public Set<Vlan> getVlans() {
        return vlans;
    }

    public void setVlans(Set<Vlan> vlans) {
        this.vlans = vlans;
    }

    /**
     * Sets the portgroup's VLANs and where they were learnt from (vCenter, a TOR switch, N1K); a portgroup given
     * no VLANs stays UNDEFINED, so that its access VLAN is computed from its top-of-rack switch.
     */
    public void setVlans(Set<Vlan> vlans, VlanSource vlanSource) {
        this.vlans = vlans;
        // Example: setVlans(emptySet, source) stores the empty set with UNDEFINED, while a set
        // holding one VLAN stores the given source.
        this.vlanSource = vlans == null || vlans.isEmpty() ? VlanSource.UNDEFINED : vlanSource;
    }

    public Set<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    /**
     * Empties the set in place, so a set a caller got earlier from getVlans is emptied too;
     * vlanSource is left unchanged.
     */
    public void clearVlans() {
        getVlans().clear();
    }

    /**
     * Returns false when the reference is already held, as Set.add does; addVmknic works the same
     * way.
     */
    public boolean addVnic(Reference value) {
        return getVnics().add(value);
    }

    public boolean addVmknic(Reference value) {
        return getVmknics().add(value);
    }
}
