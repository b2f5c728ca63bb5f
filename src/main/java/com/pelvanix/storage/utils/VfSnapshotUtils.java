package com.pelvanix.storage.utils;

import com.pelvanix.model.veriflow.SnapshotDeviceData;

/**
 * Helpers over the network snapshots of the path-verification programs.
 */
public class VfSnapshotUtils {

    /**
     * @return true when the snapshot's device is shown in the topology: every device but the
     *         unknown ones (neighbours known only from other devices, with no model of their own)
     */
    public static boolean displayDeviceInUI(SnapshotDeviceData deviceData) {
        return !deviceData.isUnknown();
    }
}
