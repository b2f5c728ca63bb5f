package com.pelvanix.model.pan.core;

/**
 * Helpers of the stored PANManager objects.
 */
public class PANManagerHelper {

    /**
     * Clears the data the PAN store program fills from the vendor snapshot, so that a reused
     * stored object keeps nothing stale.
     */
    public static void resetPrimaryData(PANManager data) {
        data.resetPrimaryData();
    }
}
