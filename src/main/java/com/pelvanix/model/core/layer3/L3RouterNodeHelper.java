package com.pelvanix.model.core.layer3;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Checks on the kind of router a node of a layer-3 graph stands for, read from its sub-types.
 */
public final class L3RouterNodeHelper {

    private L3RouterNodeHelper() {
    }

    /**
     * @return true for a VRF that is the child of another one
     */
    public static boolean isChildVrf(L3RouterNode node) {
        return node.getParentKey() != null && !node.getParentKey().isEmpty();
    }

    public static boolean isNsxtTierRouter(L3RouterNode node) {
        return node.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER)
                || node.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER);
    }

    public static boolean isNsxtT0SRRouter(L3RouterNode node) {
        return node.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER)
                && node.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER);
    }
}
