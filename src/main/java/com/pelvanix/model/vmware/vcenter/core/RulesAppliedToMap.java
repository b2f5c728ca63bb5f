package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical rules applied to map as the programs store it in the config store.
 */
public class RulesAppliedToMap extends BaseDataEntity {
    private Set<NSXRuleAppliedTo> ruleAppliedTo = new HashSet<>();
    private Reference ruleRef;

    public Set<NSXRuleAppliedTo> getRuleAppliedTo() {
        return ruleAppliedTo;
    }

    public void setRuleAppliedTo(Set<NSXRuleAppliedTo> ruleAppliedTo) {
        this.ruleAppliedTo = ruleAppliedTo;
    }

    public Reference getRuleRef() {
        return ruleRef;
    }

    public void setRuleRef(Reference ruleRef) {
        this.ruleRef = ruleRef;
    }
}
