package com.pelvanix.common.utils;

/**
 * Whether the system is a demo system (one that replays recorded data rather than collecting), as
 * set in the system policy: namespace "niInfra", key "demoSystem", false when unset.
 */
public class DemoConfiguration {

    public static final String DEMO_SYSTEM = "demoSystem";
    private static final int SYSTEM_CUSTOMER = 0;

    private final IPolicyManager policyManager;

    private DemoConfiguration(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public static DemoConfiguration getInstance(IPolicyManager policyManager) {
        return new DemoConfiguration(policyManager);
    }

    public boolean isDemoSystem() {
        Object value = policyManager.getSystemValue(SYSTEM_CUSTOMER, IPolicyManager.NAMESPACE.NI_INFRA.value, DEMO_SYSTEM);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }
}
