/*
 * Holds one public-cloud network: its address spaces, the regions it covers, its peered networks,
 * and references to its flow context, host and VRF. Getters return the live collections, and
 * addAddressSpace appends straight to the current list.
 */
package com.pelvanix.model.cloud.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudNetwork extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudNetwork.config";
    /**
     * This is a List, so the same address space can be held twice, in the order it was added.
     */
    private List<IpAddress> addressSpaces = new ArrayList<>();
    private Reference flowContext;
    private Reference host;
    /**
     * Peered networks are kept as references in insertion order; nothing here adds the reverse
     * link on the peer.
     */
    private Set<Reference> peerCloudNetworks = new LinkedHashSet<>();
    private String provisionedState;
    /**
     * Unlike the other cloud entities, which keep a single region string, a network keeps a set of
     * region names.
     */
    private Set<String> regions = new HashSet<>();
    private Reference vrf;

    public List<IpAddress> getAddressSpaces() {
        return addressSpaces;
    }

    public void setAddressSpaces(List<IpAddress> addressSpaces) {
        this.addressSpaces = addressSpaces;
    }

    /**
     * Needs a non-null list: unlike the add methods of CloudFirewallRuleData and ServiceNowEntity,
     * it does not recreate the list, so after setAddressSpaces(null) this call throws
     * NullPointerException.
     */
    public void addAddressSpace(IpAddress addressSpace) {
        addressSpaces.add(addressSpace);
    }

    public Reference getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(Reference flowContext) {
        this.flowContext = flowContext;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Set<Reference> getPeerCloudNetworks() {
        return peerCloudNetworks;
    }

    public void setPeerCloudNetworks(Set<Reference> peerCloudNetworks) {
        this.peerCloudNetworks = peerCloudNetworks;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public Set<String> getRegions() {
        return regions;
    }

    public void setRegions(Set<String> regions) {
        this.regions = regions;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }
}
