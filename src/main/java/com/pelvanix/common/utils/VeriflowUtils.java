package com.pelvanix.common.utils;

/**
 * Helpers of the path-verification programs. Their settings are keys of the customer's (else the
 * system-wide) policy namespace {@link IPolicyManager.NAMESPACE#POLICY}.
 */
public class VeriflowUtils {

    /** @return the numeric setting, 0 (no limit / off) when it is not set */
    public static long getPolicyPropertyValue(IPolicyManager policyManager, int customerId, String property) {
        return getPolicyPropertyValue(policyManager, customerId, property, 0L);
    }

    /** @return the numeric setting, or the default when it is not set */
    public static long getPolicyPropertyValue(IPolicyManager policyManager, int customerId, String property,
                                              long defaultValue) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value, property,
                (Long) defaultValue);
    }

    /** @return the on/off setting, or the default when it is not set */
    public static boolean getPolicyPropertyValue(IPolicyManager policyManager, int customerId, String property,
                                                 boolean defaultValue) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value, property,
                (Boolean) defaultValue);
    }
}
