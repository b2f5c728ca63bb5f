package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy groups runtime as the programs store it in the config store.
 */
public class PolicyGroupsRuntime extends BaseDataEntity {
    private Set<ModelKey> computeManagerMks = new HashSet<>();
    private String goFwRelationshipEntity;
    private Set<IpAddressRange> ipRanges = new HashSet<>();
    private Set<IpAddress> ips = new HashSet<>();
    private HashSet<Object> macs;
    private Reference rangeAndIpInclusions;
    private ScopeType scopeType;

    public Set<ModelKey> getComputeManagerMks() {
        return computeManagerMks;
    }

    public void setComputeManagerMks(Set<ModelKey> computeManagerMks) {
        this.computeManagerMks = computeManagerMks;
    }

    public String getGoFwRelationshipEntity() {
        return goFwRelationshipEntity;
    }

    public void setGoFwRelationshipEntity(String goFwRelationshipEntity) {
        this.goFwRelationshipEntity = goFwRelationshipEntity;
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

    public HashSet<Object> getMacs() {
        return macs;
    }

    public void setMacs(HashSet<Object> macs) {
        this.macs = macs;
    }

    public Reference getRangeAndIpInclusions() {
        return rangeAndIpInclusions;
    }

    public void setRangeAndIpInclusions(Reference rangeAndIpInclusions) {
        this.rangeAndIpInclusions = rangeAndIpInclusions;
    }

    public void addIp(IpAddress value) {
        getIps().add(value);
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public void addIpRange(IpAddressRange value) {
        getIpRanges().add(value);
    }
}
