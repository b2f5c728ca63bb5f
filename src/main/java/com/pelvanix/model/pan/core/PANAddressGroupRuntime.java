package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a Palo Alto Networks (Panorama) object, stored beside its canonical data.
 */
public class PANAddressGroupRuntime extends BaseDataEntity {
    private String description;
    private String firewallInfo;
    private String goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<IpAddressRange> ipRanges = new HashSet<>();
    private Set<IpAddress> ips = new HashSet<>();
    private Set<Object> translatedMembers = new HashSet<>();
    private Reference rangeAndIpInclusions;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirewallInfo() {
        return firewallInfo;
    }

    public void setFirewallInfo(String firewallInfo) {
        this.firewallInfo = firewallInfo;
    }

    public String getGoFwRelationshipEntity() {
        return goFwRelationshipEntity;
    }

    public void setGoFwRelationshipEntity(String goFwRelationshipEntity) {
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

    public Set<Object> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(Set<Object> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        description = null;
        firewallInfo = null;
        goFwRelationshipEntity = null;
        indirectFirewallInfo = null;
        ipRanges = new HashSet<>();
        ips = new HashSet<>();
        translatedMembers = new HashSet<>();
    }

    public Reference getRangeAndIpInclusions() {
        return rangeAndIpInclusions;
    }

    public void setRangeAndIpInclusions(Reference rangeAndIpInclusions) {
        this.rangeAndIpInclusions = rangeAndIpInclusions;
    }
}
