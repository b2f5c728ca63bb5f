package com.pelvanix.limits;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.deployment.PlatformLimits;

/**
 * Makes the limits manager that reads the per-node limits of each brick size from the policy
 * (namespace {@link IPolicyManager.NAMESPACE#POLICY}, customer value over system-wide value):
 * keys "platformLimits.BRICK.numDevices", ".veriflowEntityCount", ".veriflowDeviceRuleCount" and
 * ".veriflowNetworkRuleCount". The counts of a deployment are the per-node counts times the number
 * of platform nodes, except the rule count of one device, which does not grow with the nodes.
 */
public final class SystemLimitsManagerFactory {

    private static final String PREFIX = "platformLimits.";

    private SystemLimitsManagerFactory() {
    }

    public static ISystemLimitsManager getSystemLimitsManager(IPolicyManager policyManager) {
        return (brickSize, numberOfPlatforms, customerId) -> {
            String brick = PREFIX + brickSize.name() + ".";
            long devices = value(policyManager, customerId, brick + "numDevices");
            if (devices <= 0) {
                return null;
            }
            int nodes = Math.max(1, numberOfPlatforms);
            return new PlatformLimits((int) (devices * nodes),
                    (int) (value(policyManager, customerId, brick + "veriflowEntityCount") * nodes),
                    (int) value(policyManager, customerId, brick + "veriflowDeviceRuleCount"),
                    (int) (value(policyManager, customerId, brick + "veriflowNetworkRuleCount") * nodes));
        };
    }

    private static long value(IPolicyManager policyManager, int customerId, String key) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value, key, 0L);
    }
}
