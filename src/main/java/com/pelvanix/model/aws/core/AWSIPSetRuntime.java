package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSIPSetRuntime extends BaseDataEntity {
    private Set<ModelKey> computeManagerMks = new HashSet<>();
    private String firewallInfo;
    private String goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<Object> translatedMembers = new HashSet<>();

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
}
