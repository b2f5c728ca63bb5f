package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.HashMap;
import java.util.Map;

/**
 * The canonical nsx firewall rule data as the programs store it in the config store.
 */
public class NSXFirewallRuleData extends NSXRuleData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXFirewallRuleData.config";
    private Map<String, Integer> managerFWRuleSeqIdMap = new HashMap<>();
    private com.pelvanix.model.core.ScopeType scopeType;
    private boolean universal;

    public Map<String, Integer> getManagerFWRuleSeqIdMap() {
        return managerFWRuleSeqIdMap;
    }

    public void setManagerFWRuleSeqIdMap(Map<String, Integer> managerFWRuleSeqIdMap) {
        this.managerFWRuleSeqIdMap = managerFWRuleSeqIdMap;
    }

    public com.pelvanix.model.core.ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(com.pelvanix.model.core.ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }

    /**
     * Records the sequence number the rule has at a manager; a universal rule has one per manager
     * that shares it. Keyed by the manager's model key.
     */
    public void updateManagerFWRuleSeqIdMap(Integer sequenceId, ModelKey managerModelKey) {
        getManagerFWRuleSeqIdMap().put(managerModelKey.getKey(), sequenceId);
    }

    /** @return the sequence number the rule has at the manager; null when it has none there */
    public Integer getSequenceNumber(ModelKey managerModelKey) {
        return getManagerFWRuleSeqIdMap().get(managerModelKey.getKey());
    }
}
