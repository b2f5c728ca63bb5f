package com.pelvanix.model.firewall.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a firewall manager object, stored beside its canonical data.
 */
public class GenericFirewallAddressRuntime extends BaseDataEntity {
    private Set<ModelKey> computeManagerMks = new LinkedHashSet<>();
    private String firewallInfo;
    private String goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<Object> translatedMembers = new HashSet<>();
    private String type;
    private String vendor;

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
}
