/*
 * Models a layer-2 bridge with References to its tenant, VRF and associated bridged layer-2
 * network, a set of References to EPGs, a segment string, and its subnets embedded as
 * ACISubnetInfo objects rather than References.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACILayer2Bridge extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACILayer2Bridge.config";
    private Reference associatedBridgedLayer2Network;
    private Set<Reference> epgs = new HashSet<>();
    private String seg;
    /**
     * Subnets are held as whole objects, so membership in this HashSet rests on the equals and
     * hashCode that ACISubnetInfo inherits from BaseDataEntity.
     */
    private Set<ACISubnetInfo> subnets = new HashSet<>();
    private Reference tenant;
    /**
     * Unlike the other collections, vlans gets no initial set and stays null until setVlans is
     * called, so readers must check for null before iterating.
     */
    private Set<String> vlans;
    private Reference vrf;

    public Reference getAssociatedBridgedLayer2Network() {
        return associatedBridgedLayer2Network;
    }

    public void setAssociatedBridgedLayer2Network(Reference associatedBridgedLayer2Network) {
        this.associatedBridgedLayer2Network = associatedBridgedLayer2Network;
    }

    public Set<Reference> getEpgs() {
        return epgs;
    }

    public void setEpgs(Set<Reference> epgs) {
        this.epgs = epgs;
    }

    public String getSeg() {
        return seg;
    }

    public void setSeg(String seg) {
        this.seg = seg;
    }

    public Set<ACISubnetInfo> getSubnets() {
        return subnets;
    }

    public void setSubnets(Set<ACISubnetInfo> subnets) {
        this.subnets = subnets;
    }

    public Reference getTenant() {
        return tenant;
    }

    public void setTenant(Reference tenant) {
        this.tenant = tenant;
    }

    public Set<String> getVlans() {
        return vlans;
    }

    public void setVlans(Set<String> vlans) {
        this.vlans = vlans;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }
}
