/*
 * Holds one segment's settings as a mutable bean extending Layer2Network, with its links to other
 * entities kept as Reference values rather than as objects. Every collection field starts as an
 * empty HashSet, so the getters and the add and remove helpers work on a freshly built object
 * without a null check. Each setter stores the set it is given, not a copy, so a caller that keeps
 * changing its set changes this segment too, and a null passed in makes the helpers throw.
 * Single-valued fields stay null until set.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical policy manager segment as the programs store it in the config store.
 */
public class PolicyManagerSegment extends Layer2Network {
    /**
     * connectivity, type and urpfMode are plain strings, stored as given with no check against a
     * fixed set of values.
     */
    private String connectivity;
    private Reference dvpg;
    private Set<Reference> gatewayEntities = new HashSet<>();
    /**
     * Kept separately from gatewayEntities above; nothing here keeps the two sets in step, so code
     * that fills one must fill the other itself.
     */
    private Set<String> gateways = new HashSet<>();
    private Set<IpAddress> networkAddresses = new HashSet<>();
    private Reference nsxGlobalSegment;
    private Set<Reference> numberedNetworkInterfaces = new HashSet<>();
    private Set<Reference> realizedEntities = new HashSet<>();
    private String realizedSegmentId;
    /**
     * ONPREM or VMC, or null when never set; it is set independently of scopeType below.
     */
    private PolicyManagerSddcType sddcType;
    private String type;
    private String urpfMode;
    private ScopeType scopeType;
    private Set<Reference> vnics = new HashSet<>();

    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

    public Reference getDvpg() {
        return dvpg;
    }

    public void setDvpg(Reference dvpg) {
        this.dvpg = dvpg;
    }

    public Set<Reference> getGatewayEntities() {
        return gatewayEntities;
    }

    public void setGatewayEntities(Set<Reference> gatewayEntities) {
        this.gatewayEntities = gatewayEntities;
    }

    public Set<String> getGateways() {
        return gateways;
    }

    public void setGateways(Set<String> gateways) {
        this.gateways = gateways;
    }

    public Set<IpAddress> getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(Set<IpAddress> networkAddresses) {
        this.networkAddresses = networkAddresses;
    }

    public Reference getNsxGlobalSegment() {
        return nsxGlobalSegment;
    }

    public void setNsxGlobalSegment(Reference nsxGlobalSegment) {
        this.nsxGlobalSegment = nsxGlobalSegment;
    }

    public Set<Reference> getNumberedNetworkInterfaces() {
        return numberedNetworkInterfaces;
    }

    public void setNumberedNetworkInterfaces(Set<Reference> numberedNetworkInterfaces) {
        this.numberedNetworkInterfaces = numberedNetworkInterfaces;
    }

    public Set<Reference> getRealizedEntities() {
        return realizedEntities;
    }

    public void setRealizedEntities(Set<Reference> realizedEntities) {
        this.realizedEntities = realizedEntities;
    }

    public String getRealizedSegmentId() {
        return realizedSegmentId;
    }

    public void setRealizedSegmentId(String realizedSegmentId) {
        this.realizedSegmentId = realizedSegmentId;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrpfMode() {
        return urpfMode;
    }

    public void setUrpfMode(String urpfMode) {
        this.urpfMode = urpfMode;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    /**
     * Adds through the getter, so it writes to whichever set was last given to the setter; a
     * reference equal to one already present leaves the set unchanged.
     */
    public void addRealizedEntity(Reference value) {
        getRealizedEntities().add(value);
    }

    /**
     * Returns true only when the set held an equal reference and removed it, false when nothing
     * matched.
     */
    public boolean removeNumberedNetworkInterface(Reference value) {
        return getNumberedNetworkInterfaces().remove(value);
    }

    public void addNumberedNetworkInterface(Reference value) {
        getNumberedNetworkInterfaces().add(value);
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
