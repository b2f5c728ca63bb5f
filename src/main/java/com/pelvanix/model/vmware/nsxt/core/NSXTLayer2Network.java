package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt layer2 network as the programs store it in the config store.
 */
public class NSXTLayer2Network extends BaseDataEntity {
    private List<String> associatedL2Networks = new ArrayList<>();
    private BackingNetwork backingNetwork;
    private String backingNetworkType;
    private NSXTEntityCreator creator;
    private Reference extendedL3Domain;
    private Set<Reference> gatewayRouterNetworkInterfaces = new HashSet<>();
    private Reference layer3Domain;
    private Reference logicalSwitch;
    private Reference natDomain;
    private Set<Reference> numberedNetworkInterfaces = new HashSet<>();
    private String scopeType;
    private String switchType;
    private Reference uplinkTeamingPolicy;
    private Reference vlanLayer2Network;
    private String vnics;

    public List<String> getAssociatedL2Networks() {
        return associatedL2Networks;
    }

    public void setAssociatedL2Networks(List<String> associatedL2Networks) {
        this.associatedL2Networks = associatedL2Networks;
    }

    public BackingNetwork getBackingNetwork() {
        return backingNetwork;
    }

    public void setBackingNetwork(BackingNetwork backingNetwork) {
        this.backingNetwork = backingNetwork;
    }

    public String getBackingNetworkType() {
        return backingNetworkType;
    }

    public void setBackingNetworkType(String backingNetworkType) {
        this.backingNetworkType = backingNetworkType;
    }

    public NSXTEntityCreator getCreator() {
        return creator;
    }

    public void setCreator(NSXTEntityCreator creator) {
        this.creator = creator;
    }

    public Reference getExtendedL3Domain() {
        return extendedL3Domain;
    }

    public void setExtendedL3Domain(Reference extendedL3Domain) {
        this.extendedL3Domain = extendedL3Domain;
    }

    public Set<Reference> getGatewayRouterNetworkInterfaces() {
        return gatewayRouterNetworkInterfaces;
    }

    public void setGatewayRouterNetworkInterfaces(Set<Reference> gatewayRouterNetworkInterfaces) {
        this.gatewayRouterNetworkInterfaces = gatewayRouterNetworkInterfaces;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public Reference getLogicalSwitch() {
        return logicalSwitch;
    }

    public void setLogicalSwitch(Reference logicalSwitch) {
        this.logicalSwitch = logicalSwitch;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
    }

    public Set<Reference> getNumberedNetworkInterfaces() {
        return numberedNetworkInterfaces;
    }

    public void setNumberedNetworkInterfaces(Set<Reference> numberedNetworkInterfaces) {
        this.numberedNetworkInterfaces = numberedNetworkInterfaces;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getSwitchType() {
        return switchType;
    }

    public void setSwitchType(String switchType) {
        this.switchType = switchType;
    }

    public Reference getUplinkTeamingPolicy() {
        return uplinkTeamingPolicy;
    }

    public void setUplinkTeamingPolicy(Reference uplinkTeamingPolicy) {
        this.uplinkTeamingPolicy = uplinkTeamingPolicy;
    }

    public Reference getVlanLayer2Network() {
        return vlanLayer2Network;
    }

    public void setVlanLayer2Network(Reference vlanLayer2Network) {
        this.vlanLayer2Network = vlanLayer2Network;
    }

    public String getVnics() {
        return vnics;
    }

    public void setVnics(String vnics) {
        this.vnics = vnics;
    }

    public void addNumberedNetworkInterface(Reference value) {
        getNumberedNetworkInterfaces().add(value);
    }

    public boolean removeNumberedNetworkInterface(Reference value) {
        return getNumberedNetworkInterfaces().remove(value);
    }

    /**
     * The NSX-T backing network object as the collector sends it, read from JSON.
     */
    public static class BackingNetwork {
        private String networkId;

        public String getNetworkId() {
            return networkId;
        }

        public void setNetworkId(String networkId) {
            this.networkId = networkId;
        }
    }
}
