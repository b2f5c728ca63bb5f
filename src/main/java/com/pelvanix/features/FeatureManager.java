package com.pelvanix.features;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectInfo;

/**
 * Tells which features are turned on. A feature is on for a customer when the FEATURES policy
 * namespace holds true under the feature's name (e.g. "FAST_PATH"), set for the customer or
 * system-wide; features are off unless set.
 */
public class FeatureManager {

    private final IPolicyManager policyManager;

    private FeatureManager(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public static FeatureManager createFrom(IPolicyManager policyManager) {
        return new FeatureManager(policyManager);
    }

    /** For callers that hold a data model too: feature switches live in policy, not in the model. */
    public static FeatureManager createFrom(IPolicyManager policyManager, DataModel dataModel) {
        return new FeatureManager(policyManager);
    }

    /**
     * @param customerId the customer, or 0 for the system as a whole
     */
    public boolean isFeatureEnabled(int customerId, ObjectInfo.FeatureType featureType) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.FEATURES.value,
                featureType.name(), Boolean.FALSE);
    }
}
