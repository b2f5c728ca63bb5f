/*
 * Holds what a security group resolves to at run time: IP addresses and ranges, MAC addresses,
 * translated member strings, compute manager keys, firewall text and references to related
 * entities. Sets start empty as LinkedHashSets, keeping insertion order and dropping repeats.
 * Getters return them live and setters store the caller's set. The static helper needs no
 * instance: it builds, from a group's model key, the guid of the entity that holds the addresses
 * and ranges the group's members translate to.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: security group runtime.
 */
public class SecurityGroupRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityGroupRuntime.config";

    private Set<ModelKey> computeManagerMks = new LinkedHashSet<>();
    private String firewallInfo;
    private Reference goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<IpAddressRange> ipRanges = new LinkedHashSet<>();
    private Set<IpAddress> ips = new LinkedHashSet<>();
    private Set<String> macs = new LinkedHashSet<>();
    private Reference rangeAndIpInclusions;
    /**
     * Same enum as SecurityGroup's scopeType but held separately; nothing here copies one into the
     * other.
     */
    private ScopeType scopeType;
    private Set<String> translatedMembers = new LinkedHashSet<>();

    public Set<ModelKey> getComputeManagerMks() {
        return computeManagerMks;
    }

    public void setComputeManagerMks(Set<ModelKey> computeManagerMks) {
        this.computeManagerMks = computeManagerMks;
    }

    public String getFirewallInfo() {
        return firewallInfo;
    }

    public void setFirewallInfo(String firewallInfo) {
        this.firewallInfo = firewallInfo;
    }

    public Reference getGoFwRelationshipEntity() {
        return goFwRelationshipEntity;
    }

    public void setGoFwRelationshipEntity(Reference goFwRelationshipEntity) {
        this.goFwRelationshipEntity = goFwRelationshipEntity;
    }

    public String getIndirectFirewallInfo() {
        return indirectFirewallInfo;
    }

    public void setIndirectFirewallInfo(String indirectFirewallInfo) {
        this.indirectFirewallInfo = indirectFirewallInfo;
    }

    public Set<IpAddressRange> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(Set<IpAddressRange> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public Set<IpAddress> getIps() {
        return ips;
    }

    public void setIps(Set<IpAddress> ips) {
        this.ips = ips;
    }

    public Set<String> getMacs() {
        return macs;
    }

    public void setMacs(Set<String> macs) {
        this.macs = macs;
    }

    public Reference getRangeAndIpInclusions() {
        return rangeAndIpInclusions;
    }

    public void setRangeAndIpInclusions(Reference rangeAndIpInclusions) {
        this.rangeAndIpInclusions = rangeAndIpInclusions;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public Set<String> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(Set<String> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }

    /**
     * Goes through getIps, so it adds to the set last given to setIps; an address equal to one
     * already there leaves the set unchanged. addIpRange works the same way on ipRanges.
     */
    public void addIp(IpAddress value) {
        getIps().add(value);
    }

    public void addIpRange(IpAddressRange value) {
        getIpRanges().add(value);
    }

    /**
     * @return the guid of the numeric range entity that holds the addresses and ranges a group's
     *         members translate to
     */
    public static String getRangeAndIpInclusionGuid(String groupModelKey) {
        // Plain concatenation with no check: key "abc" gives "RangeAndIpInclusion:abc", and a null
        // key gives "RangeAndIpInclusion:null".
        return "RangeAndIpInclusion:" + groupModelKey;
    }
}
