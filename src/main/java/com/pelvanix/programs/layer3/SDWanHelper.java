/*
 * Resolves VeloCloud SD-WAN relationships from stored model objects and graphs. The outer helper
 * reads edges, VRFs, LAN router interfaces and layer-2 networks through a read session. With them
 * it maps an edge and an IP address to the segment VRF or layer-2 network whose subnet holds the
 * address, and it finds layer-3 graph neighbours by object type. The nested walker builds vertex
 * lists for path computation: it checks segment and VPN settings between two segment VRFs,
 * collects the gateways or hubs used as hops, and walks a traversal graph breadth-first from a
 * vNIC's network to a VLAN network backed by a VeloCloud layer-2 network. Lookups that find
 * nothing mostly return null or an empty collection, while failed path rules throw
 * PathComputationException with an error code.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IRouterInterface;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.sdwan.SDWANLogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.SDWANEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudCluster;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudProfile;
import com.pelvanix.model.velocloud.VeloCloudLayer2Network;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;
import com.pelvanix.plan2.topology.sdwan.SDWanEdgeTopology;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains helper methods for SDWan related computation
 */

public final class SDWanHelper {
    private static final Logger logger = LoggerFactory.getLogger(SDWanEdgeTopology.class.getName());
    private final int cid;
    /**
     * Read session used for every object load in the outer helper except getVeloL2ToVlanL2Map,
     * which reads through the session passed to it.
     */
    private final IReadSession session;
    /**
     * Layer-3 graph whose outgoing edges getL3NeighboursByType filters; its node ids are parsed as
     * model key strings.
     */
    private final Graph l3Graph;

    public SDWanHelper(int cid, IReadSession session, Graph l3Graph) {
        this.cid = cid;
        this.session = session;
        this.l3Graph = l3Graph;
    }

    /**
     * Returns the Neighbor ModelKeys in the graph based on the provided ObjectTypes.
     *
     * @param fromMk             the source ModelKey
     * @param toNodeObjectType ObjectTypes of the toNodes
     * @return Set<ModelKey>
     */
    private Set<ModelKey> getL3NeighboursByType(ModelKey fromMk, List toNodeObjectType) {
        // Keeps only outgoing edges whose target node id parses to a model key of one of the
        // requested types; the list holds boxed type numbers, so the int object type is boxed
        // before contains compares it.
        List<Edge> filteredEdges =
                l3Graph.getOutgoingEdges(
                        fromMk.getKey(),
                        edge -> {
                            if (edge == null || !NullOrEmpty.isFalse(edge.getToNodeId()))
                                return false;

                            ModelKey toMk = ModelKey.create(edge.getToNodeId());
                            return toNodeObjectType.contains(toMk.getObjectType());
                        });

        // When no edge passes the filter, the shared empty set is returned, so callers should not
        // add to the result.
        if (NullOrEmpty.isTrue(filteredEdges)) {
            return Collections.emptySet();
        }

        // A target reached by several edges collapses into one key in the set.
        return filteredEdges.stream().map(e -> new ModelKey(e.getToNodeId())).collect(Collectors.toSet());
    }

    public Set<ModelKey> getL2Neighbours(ModelKey fromMk, DataModel dataModel) {
        // Turns the types that dataModel.expandTypes returns for L2_NETWORK into type numbers, so
        // a neighbour of any of those types matches; the raw cast lets the list pass as an Integer
        // list.
        List<Integer> l2Types =
                (List)
                        dataModel.expandTypes(ObjectType.L2_NETWORK).stream()
                                .map(ObjectType::getNumber)
                                .collect(Collectors.toList());
        return getL3NeighboursByType(fromMk, l2Types);
    }

    public Set<ModelKey> getVRFNeighbours(ModelKey fromMk) {
        // Only nodes whose type is exactly LOGICAL_ROUTER match; VELOCLOUD_LOGICAL_ROUTER is a
        // separate value that other methods here test alongside it, and it is not returned here.
        return getL3NeighboursByType(fromMk, Arrays.asList(new Integer[]{ObjectType.LOGICAL_ROUTER_VALUE}));
    }

    /**
     * Returns the VRF ModelKey associated from Edge device
     *
     * @param edgeMk
     * @return ModelKey
     */
    public final ModelKey getEdgeVrf(ModelKey edgeMk) throws Exception {
        Preconditions.checkNotNull(edgeMk, "Edge ModelKey cannot be null");
        Preconditions.checkArgument(edgeMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE, "Unexpected object type, should be VeloCloud Edge");

        VeloCloudEdge veloCloudEdge =
                (VeloCloudEdge) session.get(edgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<Reference> logicalRouterRefs = veloCloudEdge.getLogicalRouters();
        // Each logical router of the edge is loaded in turn, and the first with no parent VRF is
        // returned. If several have no parent, set iteration order decides which one.
        for (Reference logicalRouterRef : logicalRouterRefs) {
            LogicalRouter lr = (LogicalRouter) session.get(logicalRouterRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // find the parentless one
            if (lr.getParentVrf() == null) {
                return lr.getModelKey();
            }
        }
        // Reached when the edge has no logical routers or every one has a parent VRF; callers get
        // an exception, never null.
        throw new UnexpectedException(String.format("Could not find Edge vrf for edge %s", edgeMk));
    }

    /**
     * Maps each VeloCloud layer-2 network key to a VLAN layer-2 network key found by the VLAN of
     * its backing network. Keys that load as null, have no accepted match, or throw are left out,
     * so the map can be smaller than the input and is empty for an empty input.
     */
    public Map<ModelKey, ModelKey> getVeloL2ToVlanL2Map(int customerId, IReadSession session, Set<ModelKey> veloCloudLayer2NetworkMks) {
        Map<ModelKey, ModelKey> ret=new HashMap<ModelKey,ModelKey>();

        SessionUtils sessionUtils = new SessionUtils(session);

        for (ModelKey veloCloudLayer2NetworkMk : veloCloudLayer2NetworkMks) {

            try {
                VeloCloudLayer2Network veloL2 = (VeloCloudLayer2Network) session.get(veloCloudLayer2NetworkMk,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // A missing object is skipped without a log line, unlike the no-match case below.
                if (veloL2==null) continue;

                Layer2Network vlanBasedL2 = Layer2Utils.getVlanBasedL2(customerId, veloL2.getBackingNetwork().getVlan(), session);
                // A VLAN lookup hit alone is not enough: the candidate must also pass
                // getHeuristicEquivalence. The stored value is the model key of a VLAN_L2_NETWORK
                // reference built from the found network's object guid.
                if(vlanBasedL2!=null && getHeuristicEquivalence(veloL2, vlanBasedL2))
                    ret.put(veloCloudLayer2NetworkMk, sessionUtils.createRef(customerId,vlanBasedL2.getObjectGuid(), ObjectType.VLAN_L2_NETWORK).getModelKey());
                else
                    logger.info("No VLan L2 found for Velocloud L2 {}", veloL2.getModelKey());
            } catch (Exception e) {
                // Any failure for one key, including a NullPointerException from a missing backing
                // network, is logged, and the loop moves on to the next key.
                logger.error("Error fetching VLAN based L2 for VeloCloud Layer2 Network {}", veloCloudLayer2NetworkMk, e);
            }
        }
        return ret;
    }

    /**
     * The two networks count as the same only when their network address lists overlap and their
     * backing networks are equal; either check failing rejects the pair.
     */
    private boolean getHeuristicEquivalence(VeloCloudLayer2Network veloL2, Layer2Network vlanBasedL2) {
        boolean networkAddEq = IpAddressUtils.getNetworkAddressOverlap(veloL2.getNetworkAddresses(), vlanBasedL2.getNetworkAddresses());
        boolean backingNetworkEq = veloL2.getBackingNetwork().equals(vlanBasedL2.getBackingNetwork());
        return networkAddEq && backingNetworkEq;
    }

    /**
     * Returns all the subnets attached to an Edge
     *
     * @param edgeVrf
     * @return List of ip addresses
     */
    final Set<IpAddress> getSubnetsForEdge(ModelKey edgeVrf) throws Exception {
        Preconditions.checkNotNull(edgeVrf, "Edge VRF ModelKey can't be null");
        Preconditions.checkArgument(edgeVrf.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE || edgeVrf.getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE,
                "Edge VRF modelKey must be of type LOGICAL_ROUTER");
        // Subnets come only from the VeloCloud layer-2 networks on the VRF's LAN interfaces, as
        // getLayer2NetworkForEdge selects them.
        Set<ModelKey> l2s = getLayer2NetworkForEdge(edgeVrf);

        if (NullOrEmpty.isTrue(l2s)) {
            return Collections.emptySet();
        }

        Set<IpAddress> subnets = new HashSet<>();
        for (ModelKey l2Mk : l2s) {
            Layer2Network l2 = (Layer2Network) session.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // A network that loads as null or has no addresses contributes nothing.
            if (l2 == null || NullOrEmpty.isTrue(l2.getNetworkAddresses())) {
                continue;
            }
            for (IpAddress ip : l2.getNetworkAddresses()) {
                // Null, blank and non-IPv4 entries are dropped, so an edge with only IPv6
                // addressing yields an empty set and getSegmentVrf then matches nothing for it.
                if (ip == null || NullOrEmpty.isTrue(ip.getIpAddress()) || !IpAddressUtils.isIPv4Address(ip.getIpAddress())) {
                    continue;
                }

                subnets.add(ip);
            }
        }

        return subnets;
    }

    /**
     * Resolves the edge's LOGICAL_ROUTER-typed VRF and hands the address match to
     * getL2NetworkForEdgeAndIp; returns null when the edge fails to load or has no such VRF.
     */
    public final ModelKey getL2NetworkForEdgeDeviceAndIp(ModelKey edgeMk, String ipAddress)
            throws Exception {
        Preconditions.checkNotNull(edgeMk, "Edge VRF ModelKey can't be null");
        Preconditions.checkArgument(
                edgeMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE,
                "Edge modelKey must be of type VELOCLOUD_EDGE. Use getL2NetworkForEdgeAndIp for vrf version.");
        VeloCloudEdge velocloudEdge =
                (VeloCloudEdge) session.get(edgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (velocloudEdge == null) {
            logger.error("Velocloud Edge is null for mk={}", edgeMk);
            return null;
        }
        // VeloCloud segment routers are excluded by the type filter. When several references
        // qualify, the first one the stream yields is used, so the choice follows the set's
        // iteration order.
        List<ModelKey> edgeVrf =
                velocloudEdge.getLogicalRouters().stream()
                        .filter(ref -> ref.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE)
                        .map(Reference::getModelKey)
                        .collect(Collectors.toList());
        if (NullOrEmpty.isTrue(edgeVrf)) return null;

        return getL2NetworkForEdgeAndIp(edgeVrf.get(0), ipAddress);
    }

    /**
     * Returns the L2 ModelKey for the provided edge vrf modelkey and given ip address
     *
     * @param edgeVrf
     * @param ipAddress
     * @return
     * @throws Exception
     */
    public final ModelKey getL2NetworkForEdgeAndIp(ModelKey edgeVrf, String ipAddress)
            throws Exception {
        Preconditions.checkNotNull(edgeVrf, "Edge VRF ModelKey can't be null");
        Preconditions.checkArgument(edgeVrf.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE || edgeVrf.getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE,
                "Edge VRF modelKey must be of type LOGICAL_ROUTER");
        // The candidates are the VeloCloud layer-2 networks on the VRF's LAN interfaces. The first
        // whose address range contains ipAddress wins, in set iteration order; a network that
        // loads as null is logged and skipped.
        Set<ModelKey> l2s = getLayer2NetworkForEdge(edgeVrf);
        for (ModelKey l2 : l2s) {
            Layer2Network l2n =
                    (Layer2Network) session.get(l2, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (l2n == null) {
                logger.error("Layer2Network is null for mk={}", l2);
                continue;
            }
            for (IpAddress subnet : l2n.getNetworkAddresses()) {
                if (IpAddressUtils.isInRange(ipAddress, subnet)) {
                    return l2;
                }
            }
        }
        // Null means no candidate network holds the address, which includes a VRF with no LAN
        // interfaces.
        return null;
    }

    /**
     * Returns the Layer2Network references that are attached to an Edge VRF
     *
     * @param edgeVrf
     * @return Set of ModelKeys
     */
    public final Set<ModelKey> getLayer2NetworkForEdge(ModelKey edgeVrf) throws Exception {

        Preconditions.checkNotNull(edgeVrf, "Edge VRF ModelKey can't be null");
        Preconditions.checkArgument(
                edgeVrf.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE || edgeVrf.getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE,
                "Edge VRF modelKey must be of type LOGICAL_ROUTER");

        // getLanInterfaces has already dropped non-LAN interfaces and interfaces that failed to
        // load.
        List<RouterInterface> lanInterfaces = getLanInterfaces(edgeVrf);

        if (NullOrEmpty.isTrue(lanInterfaces)) {
            return Collections.emptySet();
        }

        Set<ModelKey> l2s = new HashSet<>();

        for (RouterInterface lanInterface : lanInterfaces) {
            Reference layer2Network = lanInterface.getLayer2Network();

            // Interfaces with no layer-2 reference, or bound to a layer-2 network of any other
            // type, are skipped. A VLAN network on a LAN interface therefore never appears in this
            // set.
            if (layer2Network != null && layer2Network.getModelKey().getObjectType() == ObjectType.VELOCLOUD_L2_NETWORK_VALUE) {
                l2s.add(layer2Network.getModelKey());
            }
        }

        return l2s;
    }

    /**
     * Returns the LAN interface attached to the provided VRF
     *
     * @param edgeVrf
     * @return List<RouterInterface>
     * @throws Exception
     */
    final List<RouterInterface> getLanInterfaces(ModelKey edgeVrf) throws Exception {
        Preconditions.checkNotNull(edgeVrf, "Edge VRF ModelKey can't be null");
        Preconditions.checkArgument(edgeVrf.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE || edgeVrf.getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE,
                "Edge VRF modelKey must be of type LOGICAL_ROUTER");

        LogicalRouter logicalRouter =
                (LogicalRouter) session.get(edgeVrf, BaseCoreEntity.PropertyName._canonical.name()).get();

        // A VRF that loads as null is logged and treated as having no interfaces, so callers get
        // an empty list instead of an exception.
        if (logicalRouter == null) {
            logger.error("Unable to fetch Edge VRF {}", edgeVrf);
            return Collections.emptyList();
        }

        Set<Reference> routerInterfaces = logicalRouter.getRouterInterfaces();

        List<RouterInterface> ret = new ArrayList<RouterInterface>();

        // Each interface is loaded on its own. One that fails, or loads as null and so throws on
        // the type check, is logged at info and skipped, and the rest are still examined.
        for (Reference riRef : routerInterfaces) {
            try {
                RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (IRouterInterface.RouterInterfaceType.LAN_INTERFACE.equals(ri.getRouterInterfaceType()))
                    ret.add(ri);
            } catch (Exception e) {
                logger.info("Exception while fetching router interface {}", riRef, e);
            }
        }

        return ret;
    }

    /**
     * Finds the SD-WAN edge behind a VRF from its sub-types. With sub-type 1108, the VRF's own
     * router device is used; with 1109, the router device of its parent VRF. Any missing link
     * along the way returns null instead of throwing.
     */
    final SDWANEdge getSDWanEdge(ModelKey vrfMk) throws Exception {

        LogicalRouter vrf =
                (LogicalRouter)
                        session.get(
                                vrfMk,
                                BaseCoreEntity.PropertyName._canonical.name())
                        .get();

        if (vrf == null) {
            return null;
        }
        Set<Integer> subTypes = vrf.getSubTypes();

        if (NullOrEmpty.isTrue(subTypes)) {
            return null;
        }
        ModelKey sdwanEdgeMk = null;
        // 1108 is checked first. A VRF carrying both sub-types resolves through its own router
        // device when it has one, and falls to the 1109 branch only when that device is null.
        if (subTypes.contains(1108) && vrf.getRouterDevice() != null) {
            sdwanEdgeMk = vrf.getRouterDevice().getModelKey();
        } else if (subTypes.contains(1109) && vrf.getParentVrf() != null) {
            LogicalRouter parentVrf =
                    (LogicalRouter)
                            session.get(
                                    vrf.getParentVrf().getModelKey(),
                                    BaseCoreEntity.PropertyName._canonical.name()).get();

            if (parentVrf != null && parentVrf.getRouterDevice() != null) {
                sdwanEdgeMk = parentVrf.getRouterDevice().getModelKey();
            }
        }

        if (sdwanEdgeMk == null) {
            return null;
        }
        // The loaded object is cast to SDWANEdge; a null load passes through as null.
        return (SDWANEdge)
                session.get(sdwanEdgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    /**
     * Returns the segment vrf attached to an edge that contains the provided ip address in one of its subnets
     *
     * @param edgeMk
     * @param ipAddress
     * @return
     * @throws Exception
     */
    public final ModelKey getSegmentVrf(ModelKey edgeMk, String ipAddress) throws Exception {

        VeloCloudEdge veloCloudEdge =
                (VeloCloudEdge) session.get(edgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (veloCloudEdge == null) {
            logger.error("Velocloud Edge is null for mk={}", edgeMk);
            return null;
        }
        // Only VeloCloud segment routers are searched, each against the IPv4 subnets from
        // getSubnetsForEdge. The first router with a subnet containing ipAddress is returned, and
        // set iteration order decides between segments with overlapping subnets.
        Set<Reference> segmentVrfs = veloCloudEdge.getLogicalRouters().stream()
                .filter(lr -> lr.getModelKey().getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE)
                .collect(Collectors.toSet());

        for (Reference segmentVrf : segmentVrfs) {
            Set<IpAddress> subnets = getSubnetsForEdge(segmentVrf.getModelKey());
            for (IpAddress subnet : subnets) {
                if (IpAddressUtils.isInRange(ipAddress, subnet)) {
                    return segmentVrf.getModelKey();
                }
            }
        }
        // Null when no segment subnet holds the address, including when the edge has no segment
        // routers.
        return null;
    }


    /**
     * Builds vertex lists for SD-WAN path computation on a traversal graph. Creating vertices
     * casts that graph to GraphModelGraph, so the walker needs that implementation.
     */
    public static class SDWANGraphWalker {
        private final IReadSession session;
        private final com.pelvanix.graph.traversal.Graph graph;
        private final VelocloudTopologyHelper velocloudTopologyHelper;

        public SDWANGraphWalker(IReadSession session, com.pelvanix.graph.traversal.Graph graph, VelocloudTopologyHelper velocloudTopologyHelper) {
            this.session = session;
            this.graph = graph;
            this.velocloudTopologyHelper = velocloudTopologyHelper;
        }

        /**
         * Returns two vertices: a multipath node from the source edge to the destination edge,
         * carrying the hops from getVias, then a router node for the destination VRF. Empty when
         * either VRF fails to load or reachability comes back false; rule violations propagate as
         * PathComputationException.
         */
        public List<Vertex> getPathBetweenSegmentVrfs(ModelKey sourceVrfMk, ModelKey destVrfMk) throws Exception {
            Preconditions.checkArgument(VelocloudModelUtils.isVelocloudVrf(sourceVrfMk));
            Preconditions.checkArgument(VelocloudModelUtils.isVelocloudVrf(destVrfMk));
            VeloCloudLogicalRouter sourceSegmentVrf = (VeloCloudLogicalRouter) session.get(sourceVrfMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (sourceSegmentVrf == null) {
                logger.error("VelocloudLogicalRouter is null for mk {}", sourceVrfMk);
                return Collections.emptyList();
            }

            VeloCloudLogicalRouter destSegmentVrf = (VeloCloudLogicalRouter) session.get(destVrfMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (destSegmentVrf == null) {
                logger.error("VelocloudLogicalRouter is null for mk {}", destVrfMk);
                return Collections.emptyList();
            }

            // Reachability must hold in both directions. Most failures throw a
            // PathComputationException rather than returning false. False comes only when the
            // source edge or its profile cannot be loaded.
            boolean isVpnEnabled = isEdgeReachable(sourceSegmentVrf, destSegmentVrf) && isEdgeReachable(destSegmentVrf, sourceSegmentVrf);
            if (!isVpnEnabled) {
                return Collections.emptyList();
            }
            // get all the hops between the source and the destination edge
            Set<Reference> via = getVias(sourceSegmentVrf, destSegmentVrf.getRouterDevice());
            // Each via becomes its own single-element hop list, so gateways A and B give [[A],
            // [B]]; with no vias the node gets an empty list of hop lists.
            List<List<Reference>> vias = new ArrayList<>();
            for (Reference ref : via) {
                vias.add(Lists.newArrayList(ref));
            }
            // The multipath node is keyed by the two edges' router devices, not by the segment
            // VRFs.
            Node multiPathNode = Layer3NodeUtils.createMultiPathNodeVertex(sourceSegmentVrf.getRouterDevice().getModelKey(), destSegmentVrf.getRouterDevice().getModelKey(), vias);
            List<Vertex> vertices = new ArrayList<>();
            vertices.add(((GraphModelGraph) graph).createVertex(multiPathNode));
            vertices.add(((GraphModelGraph) graph).createVertex(velocloudTopologyHelper.createVelocloudRouterNode(destVrfMk)));
            return vertices;
        }

        /**
         * Returns if the edge of the destination segment vrf is reachable from the edge of the source segment vrf.
         *
         * @param sourceSegmentVrf source segment vrf
         * @param destSegmentVrf   destination segment vrf
         * @return
         */
        private boolean isEdgeReachable(VeloCloudLogicalRouter sourceSegmentVrf, VeloCloudLogicalRouter destSegmentVrf) throws ExecutionException, InterruptedException {
            // Checks run in a fixed order, and the first that fails throws: segment id mismatch
            // (6090), cloud VPN off (6091), B2B VPN off (6092), then, for an isolated profile
            // only, a destination outside the source profile (6093). Only the source VRF's flags
            // are read, so the caller runs it both ways.
            if (sourceSegmentVrf.getSegmentId() != destSegmentVrf.getSegmentId()) {
                logger.info("Source Segment Id {} is different from dest segment id {}", sourceSegmentVrf.getSegmentId(), destSegmentVrf.getSegmentId());
                throw new PathComputationException(6090,
                        ErrorCodeUtils.getErrorMessage(session, 6090, sourceSegmentVrf.getSegment().getModelKey(), destSegmentVrf.getSegment().getModelKey())
                );
            }
            if (!sourceSegmentVrf.isCloudVPN()) {
                logger.info("Cloud VPN is disabled on the edge {}", sourceSegmentVrf.getModelKey());
                throw new PathComputationException(6091,
                        ErrorCodeUtils.getErrorMessage(session, 6091,
                                sourceSegmentVrf.getRouterDevice().getModelKey(), sourceSegmentVrf.getSegment().getModelKey())
                );
            }
            if (!sourceSegmentVrf.isB2BVPN()) {
                logger.info("B2B VPN is disabled on the edge {}", sourceSegmentVrf.getModelKey());
                throw new PathComputationException(6092,
                        ErrorCodeUtils.getErrorMessage(session, 6092,
                                sourceSegmentVrf.getRouterDevice().getModelKey(), sourceSegmentVrf.getSegment().getModelKey())
                );
            }
            // Under an isolated profile, the destination edge must be among the edges of the
            // source edge's profile; membership is tested by Reference equality against the
            // destination's router device reference.
            if (sourceSegmentVrf.isIsolateProfile()) {
                VeloCloudEdge sourceEdge = (VeloCloudEdge) session.get(sourceSegmentVrf.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if(sourceEdge == null) {
                    logger.error("Velocloud Edge is null for mk {}", sourceSegmentVrf.getRouterDevice().getModelKey());
                    return false;
                }
                // A profile that cannot be read, or has no edge set, yields null, and the check
                // then returns false instead of throwing.
                Set<Reference> profileEdges = fetchProfileEdges(sourceEdge.getProfile());
                if (profileEdges == null) {
                    return false;
                }
                if (!profileEdges.contains(destSegmentVrf.getRouterDevice())) {
                    logger.info("Destination Edge {} is not in same profile {} as source edge {}.", destSegmentVrf.getRouterDevice(), sourceEdge.getProfile(), sourceEdge.getModelKey());
                    throw new PathComputationException(6093,
                            ErrorCodeUtils.getErrorMessage(session, 6093,
                                    sourceEdge.getModelKey(), sourceSegmentVrf.getSegment().getModelKey(),
                                    destSegmentVrf.getRouterDevice().getModelKey(), sourceEdge.getProfile().getModelKey())
                    );
                }
            }
            return true;
        }

        /**
         * Returns null instead of throwing when the profile cannot be read; a profile that loads
         * as null also ends here, because the NullPointerException from getEdges is caught.
         */
        private Set<Reference> fetchProfileEdges(Reference profileRef) {
            try {
                VeloCloudProfile veloCloudProfile = (VeloCloudProfile) session.get(profileRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                return veloCloudProfile.getEdges();
            } catch (Exception e) {
                logger.error("Exception while fetching profile edges for Profile {}", profileRef, e);
                return null;
            }
        }

        /**
         * Traverses from the layer 2 network of the vnic until it reaches a VLAN network backed by a VeloCloud L2.
         * The VeloCloud router interface and segment VRF of that L2 are appended and the path is returned reversed.
         * If any of these objects are not found an empty path is returned
         *
         * @param vnicMk
         * @return
         */
        public List<Vertex> getPathToPhysicalVrf(ModelKey vnicMk) throws Exception {
            Preconditions.checkArgument(ModelUtils.isVnic(vnicMk));

            NumberedNetworkInterface vnic = (NumberedNetworkInterface) session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Without a layer-2 network there is no start vertex, so an empty path is returned
            // before any traversal.
            if(vnic == null || vnic.getLayer2Network() == null) {
                return Collections.emptyList();
            }
            // Each call gets a new traverser and context; the context collects errors and the path
            // segment found.
            VeloGraphTraverser veloGraphTraverser = new VeloGraphTraverser(graph, velocloudTopologyHelper);
            TraversalContext context = new TraversalContext();
            veloGraphTraverser.traverse(vnic.getLayer2Network().getModelKey(), context);
            // Any error recorded during traversal fails the call, even if a segment was also
            // found. The message names one errored key, the first one the error map yields.
            if (context.hasErrors()) {
                throw new PathComputationException(6086,
                        ErrorCodeUtils.getErrorMessage(session, 6086, context.getErrors().keySet().iterator().next())
                );
            }
            // Raised when the walk reached no VLAN network backed by exactly one VeloCloud layer-2
            // network.
            if (NullOrEmpty.isTrue(context.getVisitedPathSegments())) {
                throw new PathComputationException(6088,
                        ErrorCodeUtils.getErrorMessage(session, 6098, vnicMk)
                );
            }
            // Uses the first recorded segment. Its last vertex id is read as a layer-2 model key,
            // from which the VeloCloud router interface and then that interface's segment router
            // are derived.
            List<Vertex> path = context.getVisitedPathSegments().iterator().next();
            Node veloRi = velocloudTopologyHelper.createRouterInterfaceNodeForL2(new ModelKey(path.get(path.size() - 1).getId()));
            if (veloRi == null) {
                logger.error("Velocloud RI Node is null for l2Mk={}", new ModelKey(path.get(path.size() - 1).getId()));
                return Collections.emptyList();
            }
            Node segmentVrf = velocloudTopologyHelper.createRouterNodeForRI(new ModelKey(veloRi.getId()));
            if (segmentVrf == null) {
                logger.error("Velocloud Router Node is null for ri mk={}", new ModelKey(veloRi.getId()));
                return Collections.emptyList();
            }
            path.add(((GraphModelGraph) graph).createVertex(veloRi));
            path.add(((GraphModelGraph) graph).createVertex(segmentVrf));
            // Reversing puts the segment router first. For a segment [vrf, ri, veloL2], the result
            // is [segmentVrf, veloRi, veloL2, ri, vrf].
            Collections.reverse(path);
            return path;
        }


        /**
         * Returns one gateway vertex per distinct gateway on the source VRF's edge: primary,
         * secondary, super and super-alternate. The result is empty when the VRF or edge cannot be
         * loaded or none is set.
         */
        public List<Vertex> getGatewaysForEdge(ModelKey sourceVrfMk) throws Exception {
            Preconditions.checkArgument(VelocloudModelUtils.isVelocloudVrf(sourceVrfMk));
            VeloCloudLogicalRouter veloCloudLogicalRouter = (VeloCloudLogicalRouter) session.get(sourceVrfMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (veloCloudLogicalRouter == null) {
                logger.error("VelocloudLogicalRouter is null for mk {}", sourceVrfMk);
                return Collections.emptyList();
            }
            VeloCloudEdge velocloudEdge = (VeloCloudEdge) session.get(veloCloudLogicalRouter.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (velocloudEdge == null) {
                logger.error("Velocloud edge is null for mk {}", veloCloudLogicalRouter.getRouterDevice().getModelKey());
                return Collections.emptyList();
            }
            // A set, so a gateway configured in two roles yields one vertex; output order follows
            // set iteration, not role order.
            Set<ModelKey> gwMks = new HashSet<>();
            if (velocloudEdge.getPrimaryGateway() != null) {
                gwMks.add(velocloudEdge.getPrimaryGateway().getModelKey());
            }
            if (velocloudEdge.getSecondaryGateway() != null) {
                gwMks.add(velocloudEdge.getSecondaryGateway().getModelKey());
            }
            if (velocloudEdge.getSuperGateway() != null) {
                gwMks.add(velocloudEdge.getSuperGateway().getModelKey());
            }
            if (velocloudEdge.getSuperAltGateway() != null) {
                gwMks.add(velocloudEdge.getSuperAltGateway().getModelKey());
            }
            List<Vertex> gateways = new ArrayList<>();
            for (ModelKey gwMk : gwMks) {
                Vertex gatewayVertex = ((GraphModelGraph) graph).createVertex(velocloudTopologyHelper.createGatewayNode(gwMk));
                gateways.add(gatewayVertex);
            }
            return gateways;
        }


        /**
         * Returns the gateway or hub edge references the source edge goes through to reach the destination edge
         *
         * @param veloCloudLogicalRouter
         * @return
         */
        private Set<Reference> getVias(VeloCloudLogicalRouter veloCloudLogicalRouter, Reference destEdgeRef)
                throws Exception {
            // When dynamic B2B VPN is on, nothing is collected, and the caller's multipath node
            // gets no hops.
            Set<Reference> via = new HashSet<>();
            if (!veloCloudLogicalRouter.isDynamicB2BVPN()) {
                // In gateway mode, the hops are the gateways configured on the source edge,
                // whatever the destination is.
                if (veloCloudLogicalRouter.getB2bVPNViaType() == SDWANLogicalRouter.B2BViaType.Gateway) {
                    // collect the gateways of the source edge
                    VeloCloudEdge velocloudEdge = (VeloCloudEdge) session.get(veloCloudLogicalRouter.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

                    if (velocloudEdge == null) {
                        // Here an edge that loads as null is a path error, not an empty result.
                        throw new PathComputationException(6088,
                                ErrorCodeUtils.getErrorMessage(session, 6088, veloCloudLogicalRouter.getRouterDevice().getModelKey())
                        );
                    }
                    if (velocloudEdge.getPrimaryGateway() != null) {
                        via.add(velocloudEdge.getPrimaryGateway());
                    }
                    if (velocloudEdge.getSecondaryGateway() != null) {
                        via.add(velocloudEdge.getSecondaryGateway());
                    }
                    if (velocloudEdge.getSuperGateway() != null) {
                        via.add(velocloudEdge.getSuperGateway());
                    }
                    if (velocloudEdge.getSuperAltGateway() != null) {
                        via.add(velocloudEdge.getSuperAltGateway());
                    }
                } else {
                    // collect the hub edges, expanding clusters; no hop when the destination is a hub itself
                    if (veloCloudLogicalRouter.getB2BviaHubEdges().contains(destEdgeRef)) {
                        return via;
                    }
                    // Hubs are visited in set order, and a cluster is replaced by its member
                    // edges. If a cluster contains the destination, the method returns at that
                    // point and later hubs are not added.
                    for (Reference hubRef : veloCloudLogicalRouter.getB2BviaHubEdges()) {
                        if (VelocloudModelUtils.isVeloCloudCluster(hubRef.getModelKey())) {
                            Set<Reference> edgesInCluster = getVelocloudEdgesInCluster(hubRef.getModelKey());
                            if (edgesInCluster.contains(destEdgeRef)) {
                                return via;
                            }
                            via.addAll(edgesInCluster);
                        } else {
                            // A hub that is not a cluster is added as the reference given.
                            via.add(hubRef);
                        }
                    }
                }
            }
            return via;
        }

        /**
         * Resolves a cluster to its member edge references. A missing cluster (6099) or a cluster
         * with no edges (7000) is a path error, not an empty result.
         */
        private Set<Reference> getVelocloudEdgesInCluster(ModelKey velocloudClusterMk) throws Exception {
            VeloCloudCluster veloCloudCluster = (VeloCloudCluster) session.get(velocloudClusterMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (veloCloudCluster == null) {
                throw new PathComputationException(6099,
                        ErrorCodeUtils.getErrorMessage(session, 6099, velocloudClusterMk)
                );
            }
            if (NullOrEmpty.isTrue(veloCloudCluster.getEdges())) {
                throw new PathComputationException(7000,
                        ErrorCodeUtils.getErrorMessage(7000, velocloudClusterMk)
                );
            }
            return veloCloudCluster.getEdges();
        }


        /**
         * Breadth-first walker over outgoing vertices. It stops at the first VLAN layer-2 network
         * backed by exactly one VeloCloud layer-2 network and records the path segment leading
         * there.
         */
        protected final static class VeloGraphTraverser {
            private final com.pelvanix.graph.traversal.Graph graph;
            private final VelocloudTopologyHelper velocloudTopologyHelper;

            VeloGraphTraverser(com.pelvanix.graph.traversal.Graph graph, VelocloudTopologyHelper velocloudTopologyHelper) {
                this.graph = graph;
                this.velocloudTopologyHelper = velocloudTopologyHelper;
            }


            void traverse(ModelKey start, TraversalContext context) throws Exception {
                // The visited list and the queue are searched linearly, so each membership check
                // costs time in proportion to their size.
                List<String> visited = new ArrayList<>();
                Queue<String> queue = new LinkedList<>();
                // Maps each vertex id to the id it was first found from. No vertex is queued
                // twice, so each has one parent and the chain back to the start has no cycle.
                Map<String, String> nodeParent = new HashMap<>();
                Vertex vertex = graph.getVertex(start.getKey());
                queue.add(vertex.getId());

                while (!queue.isEmpty()) {
                    Vertex v = graph.getVertex(queue.remove());
                    logger.info("VISITING: " + v.getId());

                    // An id is marked visited when it is dequeued; the queue check below stops
                    // already-queued ids from being added again.
                    visited.add(v.getId());

                    Iterable<Vertex> vertices = v.getVertices(Direction.OUT);
                    for (Vertex i : vertices) {
                        if (visited.contains(i.getId()) || queue.contains(i.getId())) {
                            continue;
                        }
                        queue.add(i.getId());
                        nodeParent.put(i.getId(), v.getId());
                    }
                    // Neighbours are queued before the stop check runs on the dequeued vertex;
                    // null means keep searching.
                    ModelKey veloL2Mk = shouldStop(v, context);
                    if (veloL2Mk == null) continue;
                    // Rebuilds the start-to-here path from parent links; its last vertex is the
                    // matched VLAN network.
                    List<Vertex> path = _path(v, nodeParent);
                    List<Vertex> segment = new ArrayList<>();
                    // The two vertices just before the VLAN network form the segment: for a path
                    // [L2, A, B, VLAN] that is [A, B]. A path shorter than three gives only the
                    // VeloCloud node added below.
                    if (path.size() >= 3) {
                        Vertex vrf = path.get(path.size() - 3);
                        Vertex ri = path.get(path.size() - 2);
                        segment.add(vrf);
                        segment.add(ri);
                    }
                    // The VeloCloud layer-2 node is appended to the list object given to the
                    // context; the walk returns after this first match.
                    context.addVisitedPathSegment(segment);
                    segment.add(((GraphModelGraph) graph).createVertex(velocloudTopologyHelper.createVelocloudL2Node(veloL2Mk)));
                    return;
                }
            }

            /**
             * Recurses along parent links to the start, then adds each vertex on the way back,
             * giving start-first order; recursion depth equals path length.
             */
            private List<Vertex> _path(Vertex v, Map<String, String> nodeParent) {
                List<Vertex> path = new LinkedList<>();
                if (nodeParent.containsKey(v.getId()))
                    path.addAll(_path(graph.getVertex(nodeParent.get(v.getId())), nodeParent));
                path.add(graph.getVertex(v.getId()));
                return path;
            }


            /**
             * Returns the VeloCloud layer-2 key only for a VLAN layer-2 vertex mapped to exactly
             * one. No mapping gives null; more than one records an error on the context and also
             * gives null, so the walk goes on.
             */
            private ModelKey shouldStop(Vertex v, TraversalContext context) throws Exception {
                ModelKey mk = new ModelKey(v.getId());
                if (mk.getObjectType() != ObjectType.VLAN_L2_NETWORK_VALUE) {
                    return null;
                }
                Set<ModelKey> velol2s = velocloudTopologyHelper.getVelocloudL2ForVlan(mk);
                if (NullOrEmpty.isTrue(velol2s)) {
                    return null;
                }
                if (velol2s.size() > 1) {
                    context.addError(mk.getKey(), String.format("More than one VeloCloud L2 networks found in Path for vlan '%s'. Unsupported scenario", mk));
                    return null;
                }
                return velol2s.iterator().next();
            }
        }


    }

}
