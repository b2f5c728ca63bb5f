package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Checks on whether a model key or entity belongs to the SD-WAN (VeloCloud) model, read from the
 * object types of the model keys.
 */
public final class VelocloudModelUtils {

    private static final String VELOCLOUD_PREFIX = "VELOCLOUD_";
    private static final Set<ObjectType> VRFS = EnumSet.of(ObjectType.VELOCLOUD_LOGICAL_ROUTER,
            ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER);
    private static final Set<ObjectType> EDGES = EnumSet.of(ObjectType.VELOCLOUD_EDGE,
            ObjectType.VELOCLOUD_EDGE_COMBINED);

    private VelocloudModelUtils() {
    }

    private static ObjectType typeOf(ModelKey modelKey) {
        return modelKey == null ? null : ObjectType.forNumber(modelKey.getObjectType());
    }

    public static boolean isVelocloudEdge(ModelKey modelKey) {
        return EDGES.contains(typeOf(modelKey));
    }

    public static boolean isVeloCloudLink(ModelKey modelKey) {
        return typeOf(modelKey) == ObjectType.VELOCLOUD_LINK;
    }

    public static boolean isVelocloudL2(ModelKey modelKey) {
        return typeOf(modelKey) == ObjectType.VELOCLOUD_L2_NETWORK;
    }

    /**
     * @return true for a VRF of an edge: the edge's logical router or one of its segment routers
     */
    public static boolean isVelocloudVrf(ModelKey modelKey) {
        return VRFS.contains(typeOf(modelKey));
    }

    public static boolean isVelocloudGateway(ModelKey modelKey) {
        return typeOf(modelKey) == ObjectType.VELOCLOUD_GATEWAY;
    }

    public static boolean isVeloCloudCluster(ModelKey modelKey) {
        return typeOf(modelKey) == ObjectType.VELOCLOUD_CLUSTER;
    }

    /**
     * @return true for any object of the SD-WAN model
     */
    public static boolean isVelocloudEntity(IEntity entity) {
        ObjectType type = typeOf(entity.getModelKey());
        return type != null && type.name().startsWith(VELOCLOUD_PREFIX);
    }

    /**
     * @return true for a router interface of an edge's router device
     */
    public static boolean isVelocloudEdgeNic(IEntity entity) {
        if (!(entity instanceof RouterInterface)) {
            return false;
        }
        Reference device = ((RouterInterface) entity).getRouterDevice();
        return device != null && isVelocloudEdge(device.getModelKey());
    }

    public static boolean isVelocloudEdgeNic(NumberedNetworkInterface nic) {
        return isVelocloudEdgeNic((IEntity) nic);
    }

    public static boolean isVelocloudEdgeNic(RouterInterface routerInterface) {
        return isVelocloudEdgeNic((IEntity) routerInterface);
    }
}
