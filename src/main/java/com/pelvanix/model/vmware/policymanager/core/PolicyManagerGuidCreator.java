package com.pelvanix.model.vmware.policymanager.core;

public class PolicyManagerGuidCreator {
}
