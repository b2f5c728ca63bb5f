package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

/**
 * Checks on the kind of a logical router (VRF), read from its sub-types: NSX-T tier-0 and tier-1
 * routers with their service (SR) and distributed (DR) parts, NSX edges and SD-WAN segments.
 */
public final class LogicalRouterHelper {

    private LogicalRouterHelper() {
    }

    private static boolean has(IEntity router, ObjectType type) {
        return router.getSubTypesEnum().contains(type);
    }

    public static boolean isNsxtTier0Router(IEntity router) {
        return has(router, ObjectType.NSXT_TIER0_ROUTER);
    }

    public static boolean isNsxtTier1Router(IEntity router) {
        return has(router, ObjectType.NSXT_TIER1_ROUTER);
    }

    /**
     * @return true for a tier-0 or tier-1 router of NSX-T itself, not its service (SR) or
     * distributed (DR) part, which carry the tier's sub-type too
     */
    public static boolean isNsxtTierRouter(IEntity router) {
        return (isNsxtTier0Router(router) || isNsxtTier1Router(router)) && !isNsxtSRRouter(router)
                && !isNsxtDRRouter(router);
    }

    /**
     * @return true for the service router part of an NSX-T router
     */
    public static boolean isNsxtSRRouter(IEntity router) {
        return has(router, ObjectType.NSXT_SERVICE_ROUTER);
    }

    /**
     * @return true for the distributed router part of an NSX-T router
     */
    public static boolean isNsxtDRRouter(IEntity router) {
        return has(router, ObjectType.NSXT_DISTRIBUTED_ROUTER);
    }

    public static boolean isNsxtT1SRRouter(IEntity router) {
        return isNsxtSRRouter(router) && isNsxtTier1Router(router);
    }

    /**
     * @return true for any router of NSX-T: one of its sub-types is an NSX-T type
     */
    public static boolean isNsxtRouter(IEntity router) {
        Set<ObjectType> subTypes = router.getSubTypesEnum();
        for (ObjectType subType : subTypes) {
            if (subType.name().startsWith("NSXT_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for the VRF of an NSX edge
     */
    public static boolean isNsxEdgeVrf(IEntity router) {
        return has(router, ObjectType.VMW_EDGE_ROUTER);
    }

    /**
     * @return true for the VRF of a segment of an SD-WAN edge
     */
    public static boolean isSDWANEdgeSegmentVrf(IEntity router) {
        return has(router, ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER) || (router.getModelKey() != null
                && router.getModelKey().getObjectType() == ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER.getNumber());
    }
}
