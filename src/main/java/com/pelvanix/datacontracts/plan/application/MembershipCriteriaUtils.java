package com.pelvanix.datacontracts.plan.application;

/**
 * The UI form of "Membership Criteria Utils".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class MembershipCriteriaUtils {
}
