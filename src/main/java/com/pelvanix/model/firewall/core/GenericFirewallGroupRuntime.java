package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a firewall manager object, stored beside its canonical data.
 */
public class GenericFirewallGroupRuntime extends BaseDataEntity {
    private String firewallInfo;
    private String goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<IpAddressRange> ipRanges = new HashSet<>();
    private Set<IpAddress> ips = new HashSet<>();
    private Reference rangeAndIpInclusions;
    private Set<Object> translatedMembers = new HashSet<>();
    private String type;
    private String vendor;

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

    public Reference getRangeAndIpInclusions() {
        return rangeAndIpInclusions;
    }

    public void setRangeAndIpInclusions(Reference rangeAndIpInclusions) {
        this.rangeAndIpInclusions = rangeAndIpInclusions;
    }

    public Set<Object> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(Set<Object> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        firewallInfo = null;
        goFwRelationshipEntity = null;
        indirectFirewallInfo = null;
        ipRanges = new HashSet<>();
        ips = new HashSet<>();
        rangeAndIpInclusions = null;
        translatedMembers = new HashSet<>();
        type = null;
        vendor = null;
    }

    public void addIp(IpAddress value) {
        ips.add(value);
    }

    public void addIpRange(IpAddressRange value) {
        ipRanges.add(value);
    }
}
