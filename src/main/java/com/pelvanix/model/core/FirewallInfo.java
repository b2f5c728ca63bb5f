package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.RuleSet;

import java.util.Objects;
import java.util.Set;

/**
 * Helpers for the firewall rule sets shown for an interface or a VM.
 */
public final class FirewallInfo {
    private FirewallInfo() {
    }

    /**
     * Merges the rule sets into the target: a rule set of the same firewall, type and scope as one
     * already in the target adds its rules, universal rules, rule directions and applied-to maps to
     * that one; any other is added as it is.
     */
    public static void mergeRuleSetSets(Set<RuleSet> target, Set<RuleSet> ruleSets) {
        for (RuleSet ruleSet : ruleSets) {
            RuleSet same = null;
            for (RuleSet existing : target) {
                if (isSameRuleSet(existing, ruleSet)) {
                    same = existing;
                    break;
                }
            }
            if (same == null) {
                target.add(ruleSet);
            } else if (same != ruleSet) {
                same.getRules().addAll(ruleSet.getRules());
                same.getUniversalRules().addAll(ruleSet.getUniversalRules());
                same.getRuleDirectionMap().addAll(ruleSet.getRuleDirectionMap());
                same.getRuleMKToAppliedToMap().addAll(ruleSet.getRuleMKToAppliedToMap());
            }
        }
    }

    private static boolean isSameRuleSet(RuleSet a, RuleSet b) {
        return Objects.equals(firewallKey(a), firewallKey(b)) && a.getType() == b.getType()
                && Objects.equals(a.getScope(), b.getScope());
    }

    private static Object firewallKey(RuleSet ruleSet) {
        return ruleSet.getFirewall() == null ? null : ruleSet.getFirewall().getModelKey();
    }
}
