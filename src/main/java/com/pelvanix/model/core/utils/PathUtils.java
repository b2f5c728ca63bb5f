package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Lookups in a routing path, the list of entities a computed path passes through, and the guids
 * of path anchors.
 */
public final class PathUtils {

    private static final String PATHS_ANCHOR_PREFIX = "PathsAnchor:";

    public PathUtils() {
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
    /**
     * @return a path step at the entity: the node's id is the key's string form and its data the
     *         entity
     */
    public static PathNode pathNode(IEntity entity) {
        Node<IEntity> node = new Node<>(entity.getModelKey().getKey());
        node.setData(entity);
        return new PathNode(node);
    }

    private static boolean isIpEndpoint(IEntity entity) {
        ModelKey modelKey = entity.getModelKey();
        return modelKey != null && (modelKey.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE
                || ModelUtils.isUnknownIp(modelKey));
    }

    /**
     * @return true when the routing path starts and ends at an IP address (an endpoint IP entity
     *         or an unknown IP) rather than at an interface
     */
    public static boolean isIpToIpPath(List<IEntity> path) {
        return path != null && !path.isEmpty() && isIpEndpoint(path.get(0))
                && isIpEndpoint(path.get(path.size() - 1));
    }

    /**
     * @return true when the routing path, between the source and the destination nic, passes a
     *         tunnel of the given type (a direct connect or an IPsec VPN tunnel): the path then
     *         joins two clouds, or a cloud and a data center
     */
    public static boolean isHybridPath(List<IEntity> path, NumberedNetworkInterface sourceNic,
                                       NumberedNetworkInterface destNic, ObjectType tunnelType) {
        int tunnel = indexOfType(path, tunnelType);
        if (tunnel < 0) {
            return false;
        }
        int source = getIndex(path, sourceNic.getModelKey());
        int dest = getIndex(path, destNic.getModelKey());
        return source >= 0 && dest >= 0 && Math.min(source, dest) < tunnel && tunnel < Math.max(source, dest);
    }

    /**
     * @return the part of the routing path from the last router before its first VPN tunnel to the
     *         first router after it, both included; empty when the path has no such tunnel
     */
    public static Path getSourceRouterToDestRouterPathViaTunnel(List<IEntity> path) {
        Path result = new Path();
        int tunnel = indexOfVpnTunnel(path);
        if (tunnel < 0) {
            return result;
        }
        int start = tunnel;
        while (start > 0 && !ModelUtils.isRouter(path.get(start).getModelKey())) {
            start--;
        }
        int end = tunnel;
        while (end < path.size() - 1 && !ModelUtils.isRouter(path.get(end).getModelKey())) {
            end++;
        }
        for (int i = start; i <= end; i++) {
            result.addPathNode(pathNode(path.get(i).getModelKey()));
        }
        return result;
    }

    /**
     * @return the part of the routing path from its first VPN tunnel up to, not including, the
     *         first interface after it (to the end of the path when none follows); empty when the
     *         path has no such tunnel
     */
    public static Path getAllEntitiesFromTunnelTillFirstNicOccurence(List<IEntity> path) {
        Path result = new Path();
        int tunnel = indexOfVpnTunnel(path);
        if (tunnel < 0) {
            return result;
        }
        for (int i = tunnel; i < path.size(); i++) {
            IEntity entity = path.get(i);
            if (entity instanceof NumberedNetworkInterface) {
                break;
            }
            result.addPathNode(pathNode(entity.getModelKey()));
        }
        return result;
    }

    private static int indexOfVpnTunnel(List<IEntity> path) {
        for (int i = 0; i < path.size(); i++) {
            if (ModelUtils.isVPNTunnel(path.get(i).getModelKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return a new path: the step, then the steps of the path; it keeps the path's partial flag,
     *         traversal state and properties
     */
    public static Path prependPathNode(Path path, PathNode pathNode) {
        Path result = new Path();
        result.addPathNode(pathNode);
        path.getPathNodes().forEach(result::addPathNode);
        result.setPartial(path.isPartial());
        result.setPathContext(path.getPathContext());
        result.setPropertyBag(path.getPropertyBag());
        return result;
    }

    private static String nodeId(PathComponent component) {
        if (component instanceof PathNode) {
            Node node = ((PathNode) component).getNode();
            return node == null ? null : node.getId();
        }
        if (component instanceof Node) {
            return ((Node) component).getId();
        }
        return null;
    }

    /**
     * @return the model keys of the path's steps, in order; steps whose id is not a model key are
     *         left out
     */
    public static Iterable<ModelKey> pathToModelKeys(Path path) {
        List<ModelKey> keys = new ArrayList<>();
        for (PathComponent component : path.getPathNodes()) {
            ModelKey modelKey = ModelKey.createIfValid(nodeId(component));
            if (modelKey != null) {
                keys.add(modelKey);
            }
        }
        return keys;
    }

    /**
     * @return the path's step ids joined by " -> ", e.g. "1:603:5 -> 1:18:7"
     */
    public static String printPath(Path path) {
        return path.getPathNodes().stream().map(PathUtils::nodeId).collect(Collectors.joining(" -> "));
    }

    /**
     * Adds every step of the path as a node of the graph (when not there yet) and an undirected
     * edge between each two steps that follow each other.
     */
    public static void addPathToGraph(GraphBuilder graphBuilder, Path path) {
        String previous = null;
        for (PathComponent component : path.getPathNodes()) {
            String id = nodeId(component);
            if (id == null) {
                continue;
            }
            if (!graphBuilder.isNodeExist(id)) {
                graphBuilder.addNode(id);
            }
            if (previous != null && !previous.equals(id)) {
                graphBuilder.addUndirectedEdge(previous, id);
            }
            previous = id;
        }
    }

    /**
     * @return the stored paths of the paths entities, as they are shown
     */
    public static List<Path> getUIPaths(Iterable<PathsEntity> pathsEntities) {
        return getUIPaths(pathsEntities, false);
    }

    /**
     * @param removeVtepAdjacentNodes whether to leave out the VTEP steps (host vmknics) a stored
     *                                path passes next to its switch, for views of the logical
     *                                network that do not show the overlay's tunnel end points
     * @return the stored paths of the paths entities, each a new path
     */
    public static List<Path> getUIPaths(Iterable<PathsEntity> pathsEntities, boolean removeVtepAdjacentNodes) {
        List<Path> paths = new ArrayList<>();
        for (PathsEntity pathsEntity : pathsEntities) {
            if (pathsEntity == null || pathsEntity.getPaths() == null) {
                continue;
            }
            for (Path stored : pathsEntity.getPaths()) {
                Path path = new Path();
                for (PathComponent component : stored.getPathNodes()) {
                    ModelKey modelKey = ModelKey.createIfValid(nodeId(component));
                    if (removeVtepAdjacentNodes && modelKey != null
                            && modelKey.getObjectType() == ObjectType.VMKNIC_VALUE) {
                        continue;
                    }
                    path.addPathNode(component);
                }
                path.setPartial(stored.isPartial());
                path.setPathContext(stored.getPathContext());
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * @return a copy of the path: its own list of the same steps, with the path's partial flag,
     *         traversal state and properties
     */
    public static Path clonePath(Path path) {
        Path copy = new Path();
        path.getPathNodes().forEach(copy::addPathNode);
        copy.setPartial(path.isPartial());
        copy.setPathContext(path.getPathContext());
        copy.setPropertyBag(path.getPropertyBag());
        return copy;
    }

    /**
     * @return the last step of the path, or null for an empty path or one ending in another kind
     *         of step
     */
    public static PathNode getEndNode(Path path) {
        List<PathComponent> nodes = path.getPathNodes();
        if (nodes.isEmpty() || !(nodes.get(nodes.size() - 1) instanceof PathNode)) {
            return null;
        }
        return (PathNode) nodes.get(nodes.size() - 1);
    }

    /**
     * @return the model key of the path's last step, or null when it is not a model key
     */
    public static ModelKey getEndNodeModelKey(Path path) {
        List<PathComponent> nodes = path.getPathNodes();
        return nodes.isEmpty() ? null : ModelKey.createIfValid(nodeId(nodes.get(nodes.size() - 1)));
    }

    /**
     * @param path a path in its text form, as {@link #printPath(Path)} writes it
     * @return the model key of its last step, or null when it is not a model key
     */
    public static ModelKey getEndNodeModelKey(String path) {
        List<String> ids = pathIds(path);
        return ids.isEmpty() ? null : ModelKey.createIfValid(ids.get(ids.size() - 1));
    }

    /**
     * @param path a path in its text form, as {@link #printPath(Path)} writes it
     * @return the first VTEP (host vmknic) the path passes
     */
    public static Optional<ModelKey> getVTEP(String path) {
        for (String id : pathIds(path)) {
            ModelKey modelKey = ModelKey.createIfValid(id);
            if (modelKey != null && modelKey.getObjectType() == ObjectType.VMKNIC_VALUE) {
                return Optional.of(modelKey);
            }
        }
        return Optional.empty();
    }

    private static List<String> pathIds(String path) {
        List<String> ids = new ArrayList<>();
        if (path == null || path.trim().isEmpty()) {
            return ids;
        }
        for (String id : path.split("->")) {
            ids.add(id.trim());
        }
        return ids;
    }

    private static Path join(Path first, Path second) {
        Path joined = clonePath(first);
        List<PathComponent> rest = second.getPathNodes();
        int start = 0;
        List<PathComponent> nodes = first.getPathNodes();
        if (!nodes.isEmpty() && !rest.isEmpty() && nodes.get(nodes.size() - 1).equals(rest.get(0))) {
            start = 1;
        }
        for (int i = start; i < rest.size(); i++) {
            joined.addPathNode(rest.get(i));
        }
        joined.setPartial(first.isPartial() || second.isPartial());
        return joined;
    }

    /**
     * Joins the two halves of end-to-end paths, each walked from its own end point: every path of
     * the first list goes on with every path of the second walked back to its start; a step where
     * the two meet is passed once.
     */
    public static List<Path> joinPaths(List<Path> first, List<Path> second) {
        List<Path> joined = new ArrayList<>();
        for (Path a : first) {
            for (Path b : second) {
                joined.add(join(a, reversed(b)));
            }
        }
        return joined;
    }

    private static Path reversed(Path path) {
        Path copy = new Path();
        List<PathComponent> nodes = path.getPathNodes();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            copy.addPathNode(nodes.get(i));
        }
        copy.setPartial(path.isPartial());
        return copy;
    }

    /**
     * Joins paths across a link: the paths of the first map under a key go on with the paths of
     * the second map under the key the link gives for it.
     *
     * @return the joined paths, by the key of the second map they went on with; keys the link or
     *         the second map has nothing for are left out
     */
    public static Map<ModelKey, List<Path>> joinPaths(Map<ModelKey, List<Path>> first, Map<ModelKey, ModelKey> link,
                                                      Map<ModelKey, List<Path>> second) {
        Map<ModelKey, List<Path>> joined = new LinkedHashMap<>();
        for (Map.Entry<ModelKey, List<Path>> entry : first.entrySet()) {
            ModelKey next = link.get(entry.getKey());
            List<Path> continuations = next == null ? null : second.get(next);
            if (continuations == null) {
                continue;
            }
            List<Path> paths = joined.computeIfAbsent(next, k -> new ArrayList<>());
            for (Path a : entry.getValue()) {
                for (Path b : continuations) {
                    paths.add(join(a, b));
                }
            }
        }
        return joined;
    }

    /**
     * @return the first VTEP (host vmknic) the path passes
     */
    public static com.google.common.base.Optional<ModelKey> getVTEP(Path path) {
        for (ModelKey modelKey : pathToModelKeys(path)) {
            if (modelKey.getObjectType() == ObjectType.VMKNIC_VALUE) {
                return com.google.common.base.Optional.of(modelKey);
            }
        }
        return com.google.common.base.Optional.absent();
    }

    /**
     * @return the stored paths entities of the type that the anchor refers to; references whose
     *         entity is not there are skipped
     */
    public static Iterable<PathsEntity> getPaths(com.pelvanix.model.utils.IModelEntitySource source,
                                                 com.pelvanix.model.core.PathsAnchorEntity anchor,
                                                 com.pelvanix.model.core.PathType pathType) {
        List<PathsEntity> paths = new ArrayList<>();
        for (com.pelvanix.model.core.Reference ref : anchor.getPaths(pathType)) {
            PathsEntity entity = com.google.common.util.concurrent.Futures.getUnchecked(source.<PathsEntity>get(ref.getModelKey()));
            if (entity != null) {
                paths.add(entity);
            }
        }
        return paths;
    }
}
