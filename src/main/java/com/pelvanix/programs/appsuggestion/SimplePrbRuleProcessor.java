/*
 * Uses the whole property value as the single parameter and describes membership as an equality
 * test.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.appsuggestion.PrbRule;

import java.util.List;

public class SimplePrbRuleProcessor extends BasePrbRuleProcessor {
    public SimplePrbRuleProcessor(PrbRule rule) {
        super(rule);
    }

    protected List<String> applyRule(String propertyValue) {
        this.parameterCount = 1;
        return ImmutableList.of(propertyValue);
    }

    public String membershipCriteria(List<String> parameters, boolean matches, boolean includeParams) {
        String operation = matches ? " = " : " != ";
        // For example, property os with parameters [linux] gives os = 'linux'. Without parameters,
        // the rule text is quoted instead. A friendly property name, when set, replaces the raw
        // one.
        String expression = includeParams ? "'" + parameters.get(0) + "'" : "'" + this.rule.getRule() + "'";
        String propertyName = NullOrEmpty.isFalse(this.rule.getFriendlyPropertyName()) ? this.rule.getFriendlyPropertyName() : this.rule.getProperty();
        return propertyName + operation + expression;
    }
}
