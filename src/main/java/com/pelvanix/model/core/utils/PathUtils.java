package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;
import java.util.function.Predicate;

/**
 * Lookups in a routing path, the list of entities a computed path passes through, and the guids
 * of path anchors.
 */
public final class PathUtils {

    private static final String PATHS_ANCHOR_PREFIX = "PathsAnchor:";

    private PathUtils() {
    }

    /**
     * @return the guid of the anchor that holds the paths starting at the entity with this guid
     */
    public static String getPathsAnchorGuid(String entityGuid) {
        return PATHS_ANCHOR_PREFIX + entityGuid;
    }

    public static String getPathsAnchorGuid(IEntity entity) {
        return getPathsAnchorGuid(entity.getObjectGuid());
    }

    /**
     * @return the position of the entity with the key in the path, or -1
     */
    public static int getIndex(List<IEntity> path, ModelKey modelKey) {
        for (int i = 0; i < path.size(); i++) {
            if (modelKey != null && modelKey.equals(path.get(i).getModelKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the entity with the key in the path, or null when the path does not pass it
     */
    public static IEntity locate(List<IEntity> path, ModelKey modelKey) {
        int index = getIndex(path, modelKey);
        return index < 0 ? null : path.get(index);
    }

    /**
     * @return the first entity of the path the condition holds for, or null
     */
    public static IEntity locateUsingCondition(List<IEntity> path, Predicate<IEntity> condition) {
        for (IEntity entity : path) {
            if (condition.test(entity)) {
                return entity;
            }
        }
        return null;
    }

    private static int indexOfType(List<IEntity> path, ObjectType type) {
        for (int i = 0; i < path.size(); i++) {
            ModelKey modelKey = path.get(i).getModelKey();
            if (modelKey != null && modelKey.getObjectType() == type.getNumber()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the position of the first direct connect tunnel in the path, or -1
     */
    public static int getDxTunnelIndexInRoutingPath(List<IEntity> path) {
        return indexOfType(path, ObjectType.AWS_DX_TUNNEL);
    }

    /**
     * @return the first direct connect tunnel of the path, or null
     */
    public static IEntity locateDxTunnel(List<IEntity> path) {
        int index = getDxTunnelIndexInRoutingPath(path);
        return index < 0 ? null : path.get(index);
    }

    /**
     * @return the first IPsec VPN tunnel of the path, or null
     */
    public static IEntity locateL3VPNTunnel(List<IEntity> path) {
        int index = indexOfType(path, ObjectType.IPSEC_VPN_TUNNEL);
        return index < 0 ? null : path.get(index);
    }

    /**
     * @return a path step at the object of the model key; the node's id is the key's string form
     */
    public static PathNode pathNode(ModelKey modelKey) {
        return new PathNode(new Node<>(modelKey.getKey()));
    }
}
