package com.pelvanix.features;

import com.pelvanix.common.utils.IPolicyManager;

/**
 * Tells whether REST requests (e.g. topology computations) are distributed over the compute grid.
 * The switch is system-wide: the FEATURES policy namespace holds true under "REST_DISTRIBUTION";
 * distribution is off unless set.
 */
public class RestDistUtils {

    static final String REST_DISTRIBUTION = "REST_DISTRIBUTION";

    private final IPolicyManager policyManager;

    private RestDistUtils(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public static RestDistUtils getInstance(IPolicyManager policyManager) {
        return new RestDistUtils(policyManager);
    }

    public boolean isRestDistributionEnabled() {
        return policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value, REST_DISTRIBUTION, Boolean.FALSE);
    }
}
