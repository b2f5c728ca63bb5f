package com.pelvanix.model.pan.core;

/**
 * Helpers of the stored PANPolicyData objects.
 */
public class PANPolicyDataHelper {

    /**
     * Clears the data the PAN store program fills from the vendor snapshot, so that a reused
     * stored object keeps nothing stale.
     */
    public static void resetPrimaryData(PANPolicyData data) {
        data.resetPrimaryData();
    }
}
