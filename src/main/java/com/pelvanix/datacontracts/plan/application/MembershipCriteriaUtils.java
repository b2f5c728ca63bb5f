package com.pelvanix.datacontracts.plan.application;

public class MembershipCriteriaUtils {
}
