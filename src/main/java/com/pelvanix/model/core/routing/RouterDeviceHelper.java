package com.pelvanix.model.core.routing;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Checks on the kind of a router device.
 */
public final class RouterDeviceHelper {

    private RouterDeviceHelper() {
    }

    /**
     * @return true for the device of an NSX-T gateway's services (the edge node running the
     *         service router)
     */
    public static boolean isGatewayServiceRouterDevice(RouterDevice device) {
        return device.getSubTypesEnum().contains(ObjectType.NSXT_ROUTER_DEVICE_SERVICE) || (device.getModelKey() != null
                && device.getModelKey().getObjectType() == ObjectType.NSXT_ROUTER_DEVICE_SERVICE.getNumber());
    }
}
