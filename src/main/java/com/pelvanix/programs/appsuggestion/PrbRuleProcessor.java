/*
 * Contract for rules that extract parameter values from properties and describe group membership
 * as text.
 */
package com.pelvanix.programs.appsuggestion;

import java.util.List;

public interface PrbRuleProcessor {
    PrbRuleProcessorResponse applyRule(PropertyDataProviderResponse propertyDataProviderResponse);

    String membershipCriteria(List<String> parameters, boolean matches, boolean includeParams);

    int getParameterCount();
}
