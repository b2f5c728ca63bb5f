/*
 * Matches a PrbRule's property against entities. For each entity, every value of the rule's
 * property goes to the subclass's applyRule(String). An entity with at least one non-empty match
 * is recorded as matched along with its match lists; the rest are recorded as unmatched.
 * Subclasses also supply membershipCriteria and may set parameterCount, which starts at 0.
 */
package com.pelvanix.programs.appsuggestion;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.appsuggestion.PrbRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePrbRuleProcessor implements PrbRuleProcessor {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    protected final PrbRule rule;
    protected int parameterCount = 0;

    public BasePrbRuleProcessor(PrbRule rule) {
        this.rule = rule;
    }

    @Override
    public PrbRuleProcessorResponse applyRule(PropertyDataProviderResponse entities) {
        PrbRuleProcessorResponse response = new PrbRuleProcessorResponse();
        Map<String, Set<String>> propertyMap = entities.getPropertyMap(rule.getProperty());
        // Keys are entities, values are that entity's values for the rule's property.
        propertyMap.forEach((k, v) -> {
            List<List<String>> res = applyRule(v);
            if (NullOrEmpty.isFalse(res)) {
                response.addMatchedEntry(k, applyRule(v));
            } else {
                response.addUnmatchedEntry(k);
            }
        });
        return response;
    }

    /**
     * Keeps only non-empty matches, in the set's iteration order; the result is empty when no
     * value matches.
     */
    protected List<List<String>> applyRule(Set<String> propertyValues) {
        List<List<String>> result = new ArrayList<>();
        propertyValues.forEach(e -> {
            List<String> res = applyRule(e);
            if (NullOrEmpty.isFalse(res)) {
                result.add(res);
            }
        });
        return result;
    }

    protected abstract List<String> applyRule(String value);

    /**
     * Compute entity membership criteria based on the processor implementation
     */
    @Override
    public abstract String membershipCriteria(List<String> parameters, boolean negate, boolean wrap);

    /**
     * Shorthand with both negate and wrap set to true.
     */
    public String membershipCriteria(List<String> parameters) {
        return membershipCriteria(parameters, true, true);
    }

    @Override
    public int getParameterCount() {
        return parameterCount;
    }
}
