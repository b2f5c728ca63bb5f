package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Checks on NSX-T objects of the model.
 */
public final class NSXTModelUtils {

    private NSXTModelUtils() {
    }

    /**
     * @return true for a layer-2 network of NSX-T: a logical switch or a policy segment
     */
    public static boolean isNSXTL2(ModelKey modelKey) {
        return modelKey != null && (modelKey.getObjectType() == ObjectType.NSXT_L2_NETWORK.getNumber()
                || modelKey.getObjectType() == ObjectType.POLICYMANAGER_SEGMENT.getNumber());
    }
}
