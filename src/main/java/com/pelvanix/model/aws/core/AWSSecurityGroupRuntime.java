package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSSecurityGroupRuntime extends BaseDataEntity {
    private String firewallInfo;
    private String goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<Object> ipRanges = new HashSet<>();
    private Set<Object> ips = new HashSet<>();
    private Set<Object> translatedMembers = new HashSet<>();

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

    public Set<Object> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(Set<Object> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public Set<Object> getIps() {
        return ips;
    }

    public void setIps(Set<Object> ips) {
        this.ips = ips;
    }

    public Set<Object> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(Set<Object> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }
}
