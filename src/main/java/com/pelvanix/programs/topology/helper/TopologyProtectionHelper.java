/*
 * Caps how many firewall rules a topology result may carry. The constructor reads a per-customer
 * limit from the policy manager. applyRuleProtection then checks a rule set against that limit and
 * returns a pair: a flag saying whether the set was cut short, and the rules to use.
 */
package com.pelvanix.programs.topology.helper;

import com.google.common.collect.Iterables;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.internal.guava.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyProtectionHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private IPolicyManager policyManager;

    /**
     * Starts at the default so the helper still has a usable limit when the constructor fails
     * before assigning it.
     */
    private int maxRulesOnTopology = DEFAULT_MAX_RULES;

    /**
     * Fallback limit, used both as this field's initial value and as the default passed to
     * getSystemValue.
     */
    public static int DEFAULT_MAX_RULES = 30000;

    public TopologyProtectionHelper(IReadSession session, int customerId) {

        try {
            this.policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
            this.maxRulesOnTopology =
                    policyManager
                            .getSystemValue(
                                    customerId,
                                    IPolicyManager.NAMESPACE.PROTECTION.value,
                                    IPolicyManager.PROPERTY.MAX_FW_RULES_ON_TOPOLOGY.value,
                                    DEFAULT_MAX_RULES)
                            .intValue();
        } catch (Exception e) {
            // The failure is only logged and not rethrown, so the helper is still built and
            // maxRulesOnTopology keeps DEFAULT_MAX_RULES.
            logger.error("Exception while initializing policy manager", e);
        }
    }

    public <T> Pair<Boolean, Iterable<T>> applyRuleProtection(Set<T> fwRules) {

        // A null or empty input gives (false, empty set) rather than an empty copy of the input.
        if (NullOrEmpty.isTrue(fwRules)) return Pair.of(false, Sets.newHashSet());

        boolean isNumRuleProtectionApplied = false;

        // Under the limit the caller gets a HashSet copy, so later changes to fwRules do not show
        // in the result.
        Iterable<T> result = new HashSet<T>(fwRules);

        // Example: with the default limit, 30001 rules give (true, the first 30000 in fwRules'
        // iteration order), while exactly 30000 rules pass unchanged. Iterables.limit is a view
        // over fwRules, not over the copy.
        if (fwRules.size() > maxRulesOnTopology) {
            logger.warn(
                    "Adding protection for result size {}. Limiting results to {}",
                    fwRules.size(),
                    maxRulesOnTopology);
            isNumRuleProtectionApplied = true;
            // protection, shorten output
            result = Iterables.limit(fwRules, maxRulesOnTopology);
        }

        return Pair.of(isNumRuleProtectionApplied, result);
    }
}
