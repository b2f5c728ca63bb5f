package com.pelvanix.model.core.routing;

/**
 * Values of redistribution rule action.
 */
public enum RedistributionRuleAction {
    Permit,
    Deny;
}
