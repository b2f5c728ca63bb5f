package com.pelvanix.storage.flowstore;

import com.pelvanix.model.denormalized.VnicDO;

/**
 * Checks on the denormalized objects the flow store reads.
 */
public final class FlowStoreUtils {

    private FlowStoreUtils() {
    }

    /**
     * @return true when the vnic is attached to a network: its virtual nic has a port group or a
     *         layer-2 network
     */
    public static boolean isConnected(VnicDO vnic) {
        return vnic.hasVirtualNicParent()
                && (vnic.getVirtualNicParent().hasDvpg() || vnic.getVirtualNicParent().hasLayer2Network());
    }
}
