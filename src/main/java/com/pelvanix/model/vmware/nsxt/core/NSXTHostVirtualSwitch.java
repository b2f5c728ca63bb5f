/*
 * Describes one host switch: its uplinks by pnic device key and VDS uplink name, split into active
 * and standby, plus its team policies, rteps, transport zones, transport VLAN, VDS, vmknics, type,
 * uuid, MTU and a LAG flag. All members are plain properties. Getters return the held collection
 * itself and setters replace it, so callers change these sets in place.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt host virtual switch as the programs store it in the config store.
 */
public class NSXTHostVirtualSwitch extends BaseDataEntity {
    /**
     * A LinkedHashSet, so keys come back in the order they were first added while repeats are
     * still dropped; the standby pnic keys work the same way.
     */
    private Set<String> activePnicDeviceKey = new java.util.LinkedHashSet<>();
    /**
     * A plain HashSet, so unlike the pnic keys, the uplink names have no defined iteration order.
     */
    private Set<String> activeVDSUplinkName = new HashSet<>();
    /**
     * Reads false until set, the primitive default, so an unset flag cannot be told apart from
     * false.
     */
    private boolean isVdsLAGEnabled;
    /**
     * Holds NSXTTransportNodeTeamPolicy values, not NSXTNamedTeamPolicy entities.
     */
    private Set<NSXTTransportNodeTeamPolicy> namedTeamPolicies = new HashSet<>();
    private Set<Reference> rteps = new HashSet<>();
    private Set<String> standbyPnicDeviceKey = new java.util.LinkedHashSet<>();
    private String switchType;
    private Reference transportVlan;
    private Set<Reference> transportZones = new HashSet<>();
    private String uuid;
    private Reference virtualDistributedSwitch;
    /**
     * Reads 0 until setMtu is called, so callers see 0 when no MTU was stored.
     */
    private int mtu;
    /**
     * Unlike every other set here, this one is not initialized, so getStandbyVDSUplinkName returns
     * null until the setter runs. It is also typed as HashSet, so callers must pass that class and
     * cannot use a LinkedHashSet view of another set type.
     */
    private HashSet<String> standbyVDSUplinkName;
    private Set<Reference> vmknics = new HashSet<>();

    public Set<String> getActivePnicDeviceKey() {
        return activePnicDeviceKey;
    }

    public void setActivePnicDeviceKey(Set<String> activePnicDeviceKey) {
        this.activePnicDeviceKey = activePnicDeviceKey;
    }

    public Set<String> getActiveVDSUplinkName() {
        return activeVDSUplinkName;
    }

    public void setActiveVDSUplinkName(Set<String> activeVDSUplinkName) {
        this.activeVDSUplinkName = activeVDSUplinkName;
    }

    public boolean getIsVdsLAGEnabled() {
        return isVdsLAGEnabled;
    }

    public void setIsVdsLAGEnabled(boolean isVdsLAGEnabled) {
        this.isVdsLAGEnabled = isVdsLAGEnabled;
    }

    public Set<NSXTTransportNodeTeamPolicy> getNamedTeamPolicies() {
        return namedTeamPolicies;
    }

    public void setNamedTeamPolicies(Set<NSXTTransportNodeTeamPolicy> namedTeamPolicies) {
        this.namedTeamPolicies = namedTeamPolicies;
    }

    public Set<Reference> getRteps() {
        return rteps;
    }

    public void setRteps(Set<Reference> rteps) {
        this.rteps = rteps;
    }

    public Set<String> getStandbyPnicDeviceKey() {
        return standbyPnicDeviceKey;
    }

    public void setStandbyPnicDeviceKey(Set<String> standbyPnicDeviceKey) {
        this.standbyPnicDeviceKey = standbyPnicDeviceKey;
    }

    public String getSwitchType() {
        return switchType;
    }

    public void setSwitchType(String switchType) {
        this.switchType = switchType;
    }

    public Reference getTransportVlan() {
        return transportVlan;
    }

    public void setTransportVlan(Reference transportVlan) {
        this.transportVlan = transportVlan;
    }

    public Set<Reference> getTransportZones() {
        return transportZones;
    }

    public void setTransportZones(Set<Reference> transportZones) {
        this.transportZones = transportZones;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Reference getVirtualDistributedSwitch() {
        return virtualDistributedSwitch;
    }

    public void setVirtualDistributedSwitch(Reference virtualDistributedSwitch) {
        this.virtualDistributedSwitch = virtualDistributedSwitch;
    }

    public Set<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public HashSet<String> getStandbyVDSUplinkName() {
        return standbyVDSUplinkName;
    }

    public void setStandbyVDSUplinkName(HashSet<String> standbyVDSUplinkName) {
        this.standbyVDSUplinkName = standbyVDSUplinkName;
    }
}
