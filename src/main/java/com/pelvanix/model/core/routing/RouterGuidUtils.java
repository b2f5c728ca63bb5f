package com.pelvanix.model.core.routing;

/**
 * Builds the guids of router devices, logical routers (VRFs) and routes from the ids their
 * managers report.
 */
public final class RouterGuidUtils {

    private static final String SEPARATOR = ":";

    private RouterGuidUtils() {
    }

    public static String getRouterDeviceGuid(String managerId, String deviceId) {
        return "RouterDevice" + SEPARATOR + managerId + SEPARATOR + deviceId;
    }

    /**
     * Guid of the VRF of a device.
     */
    public static String getLogicalRouterGuid(String managerId, String deviceId, String vrfName) {
        return "LogicalRouter" + SEPARATOR + managerId + SEPARATOR + deviceId + SEPARATOR + vrfName;
    }

    /**
     * Guid of a logical router known by its own id under the manager.
     */
    public static String getLogicalRouterGuid(String managerId, String routerId) {
        return "LogicalRouter" + SEPARATOR + managerId + SEPARATOR + routerId;
    }

    /**
     * Guid of a route of a router: the destination network with its mask and the next hop.
     */
    public static String getRouteGuid(String routerGuid, Route route) {
        return routerGuid + SEPARATOR + "Route" + SEPARATOR + route.getNetwork() + "/" + route.getRouteMask()
                + SEPARATOR + route.getNextHop();
    }
}
