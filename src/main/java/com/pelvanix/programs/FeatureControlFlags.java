package com.pelvanix.programs;

import com.pelvanix.common.utils.IPolicyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feature switches of the programs, read from the tenant policies: a flag that a customer's
 * policy does not set takes the default the caller gives.
 */
public final class FeatureControlFlags {

    private static final Map<IPolicyManager, FeatureControlFlags> INSTANCES = new ConcurrentHashMap<>();

    private final IPolicyManager policyManager;

    private FeatureControlFlags(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    /**
     * @return the flags read through the policy manager; one instance per policy manager
     */
    public static FeatureControlFlags getInstance(IPolicyManager policyManager) {
        return INSTANCES.computeIfAbsent(policyManager, FeatureControlFlags::new);
    }

    /**
     * @return the flag's value in the customer's policy (a boolean, or text such as "true"), or
     * the default when the policy does not set it
     */
    public boolean getFeatureFlagBoolean(int customerId, String namespace, String property, boolean defaultValue) {
        Object value = policyManager.getSystemValue(customerId, namespace, property);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(value.toString().trim());
    }
}
