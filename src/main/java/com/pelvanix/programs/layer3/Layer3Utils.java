/*
 * Finds how logical routers connect to one another in a layer 3 graph, hopping from a router to
 * its interfaces, then to L2 networks, then to other routers' interfaces and routers. The
 * interface filters split a router's interfaces into uplink and non-uplink sets.
 * getConnectivityMap takes one of those sets and walks the four hops from router to other routers.
 * getInternalLDRs repeats that walk recursively over non-uplink interfaces only, collecting every
 * reached router that carries the distributed-router subtype. Every walk reads the graph held by
 * this object, not the one the caller passed in.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Layer3Utils {
    private static final Logger logger = LoggerFactory.getLogger(Layer3Utils.class);
    private final DataModel dataModel;
    /**
     * Holds the result of deepClone on the caller's graph; every traversal below reads this field
     * rather than the graph given to the constructor.
     */
    private final Graph l3Graph;

    public Layer3Utils(Graph l3Graph, DataModel dataModel) {
        this.l3Graph = l3Graph.deepClone();
        this.dataModel = dataModel;
    }

    /**
     * Get all non-uplink router interfaces of the specified logical router
     */
    public Set<Reference> getInternalRouterInterfaces(ModelKey modelKey) {
        Preconditions.checkNotNull(modelKey, "modelKey cannot be null");

        // Keeps only edges whose target node carries L3RouterInterfaceNode data with isUplink
        // false; targets holding any other kind of data are dropped.
        List<Edge> edges = l3Graph.getOutgoingEdges(modelKey.getKey(), (candidate) -> {
            Edge edge = (Edge) candidate;
            String rINodeId = edge.getToNodeId();

            if (!(l3Graph.getNode(rINodeId).getData() instanceof L3RouterInterfaceNode)) {
                return false;
            }

            L3RouterInterfaceNode riNode = (L3RouterInterfaceNode) l3Graph.getNode(rINodeId).getData();
            return !riNode.isUplink();
        });

        // Each kept edge's target id becomes a ModelKey again, and the set collapses two edges
        // that point at the same interface.
        return edges.stream().map((edge) -> new Reference(ModelKey.create(edge.getToNodeId())))
                .collect(Collectors.toSet());
    }

    /**
     * Get all uplink router interfaces of the specified logical router
     */
    public Set<Reference> getUplinkRouterInterfaces(ModelKey vrfModelKey) throws Exception {
        Preconditions.checkNotNull(vrfModelKey, "vrfModelKey cannot be null");
        Preconditions.checkArgument(vrfModelKey.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber(),
                "vrfModelKey should be of LogicalRouter");

        // Mirror of the non-uplink filter: an edge survives only when its target is a router
        // interface with isUplink true.
        List<Edge> edges = l3Graph.getOutgoingEdges(vrfModelKey.getKey(), (candidate) -> {
            Edge edge = (Edge) candidate;
            String rINodeId = edge.getToNodeId();
            Object nodeData = l3Graph.getNode(rINodeId).getData();

            if (nodeData instanceof L3RouterInterfaceNode) {
                L3RouterInterfaceNode riNode = (L3RouterInterfaceNode) nodeData;
                return riNode.isUplink();
            }

            return false;
        });

        return edges.stream().map((edge) -> new Reference(ModelKey.create(edge.getToNodeId())))
                .collect(Collectors.toSet());
    }

    /**
     * Returns relationship from specific RouterInterface in specified logical router to other logical routers This relationship is in
     * the form of a L2LogicalNetworkRefModelKey to VrfModelKey It specifies which logical L2 network each logical router is connected
     * to
     */
    public Map<Edge, List<Edge>> getConnectivityMap(ModelKey vrfModelKey, Set<Reference> routerInterfaces) throws Exception {
        Preconditions.checkNotNull(vrfModelKey, "vrfModelKey cannot be null");
        Preconditions.checkArgument(vrfModelKey.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber(),
                "vrfModelKey should be of LogicalRouter");

        Map<Edge, List<Edge>> dataMap = Maps.newHashMap();
        Set<String> riMks = routerInterfaces.stream().map((ri) -> ri.getModelKey().getKey()).collect(Collectors.toSet());

        // First hop: only edges from the router to interfaces named in routerInterfaces;
        // interfaces not attached to this router are ignored, and an empty set yields an empty
        // map.
        List<Edge> vrfToRIs = l3Graph.getOutgoingEdges(vrfModelKey.getKey(), (candidate) -> {
            Edge edge = (Edge) candidate;
            return riMks.contains(edge.getToNodeId());
        });

        for (Edge vrfToRI : vrfToRIs) {
            // Second hop: from each interface to nodes whose object type is in the list the data
            // model gives for L2_NETWORK.
            List<Edge> riToL2s = l3Graph.getOutgoingEdges(vrfToRI.getToNodeId(), (candidate) -> {
                Edge edge = (Edge) candidate;
                List<ObjectType> l2ObjectTypes = dataModel.getTypeInfo(ObjectType.L2_NETWORK).getMetaForList();
                return l2ObjectTypes.contains(ObjectType.valueOf(ModelKey.create(edge.getToNodeId()).getObjectType()));
            });

            for (Edge riToL2 : riToL2s) {
                // putIfAbsent registers every interface-to-network edge, so a network that no
                // other router shares still appears, with an empty list.
                dataMap.putIfAbsent(riToL2, Lists.newArrayList());
                // Third hop: from the network to router interfaces, skipping the interface the
                // walk came from.
                List<Edge> l2ToRIs = l3Graph.getOutgoingEdges(riToL2.getToNodeId(), (candidate) -> {
                    Edge edge = (Edge) candidate;
                    String toId = edge.getToNodeId();
                    return (!riToL2.getFromNodeId().equals(toId)
                            && ObjectType.ROUTER_INTERFACE == ObjectType.valueOf(ModelKey.create(toId).getObjectType()));
                });

                for (Edge l2ToRI : l2ToRIs) {
                    // Fourth hop: from each of those interfaces to logical routers other than the
                    // starting one. Example: router A's interface a1 sits on network n, which also
                    // holds interface b1 of router B and a2 of A; the result is {a1->n: [b1->B]},
                    // because a2 leads back to A and is dropped.
                    List<Edge> riToVRFs = l3Graph.getOutgoingEdges(l2ToRI.getToNodeId(), (candidate) -> {
                        Edge edge = (Edge) candidate;
                        String toId = edge.getToNodeId();
                        return (!vrfModelKey.getKey().equals(toId)
                                && ObjectType.LOGICAL_ROUTER == ObjectType.valueOf(ModelKey.create(toId).getObjectType()));
                    });
                    for (Edge riToVrf : riToVRFs) {
                        dataMap.get(riToL2).add(riToVrf);
                    }
                }
            }
        }

        return dataMap;
    }

    /**
     * Given the modelKey for a top level logicalRouter there can be multiple internal distributedLogicalRouters. This method goes
     * through all the nodes by following the connections from the RI of the modelkey to find all the node ending with DLR and return
     * the set of modelKeys.
     */
    public Set<ModelKey> getInternalLDRs(ModelKey vrfModelKey) throws Exception {
        Preconditions.checkNotNull(vrfModelKey, "vrfModelKey cannot be null");
        Preconditions.checkArgument(vrfModelKey.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber(),
                "vrfModelKey should be of LogicalRouter");

        Set<ModelKey> ldrs = Sets.newHashSet();
        // Routers joined through shared networks point back at each other, for example A reaches B
        // and B reaches A, so without this set the recursion would not end.
        Set<ModelKey> visited = Sets.newHashSet();

        getInternalLDRs(vrfModelKey, ldrs, visited);

        return ldrs;
    }

    /**
     * Helper method traverse one level, update the visited set and DLRs set and call itself if there are more internal components
     */
    private void getInternalLDRs(ModelKey modelKey, Set<ModelKey> ldrs, Set<ModelKey> visited) throws Exception {
        if (visited.contains(modelKey)) {
            return;
        }

        visited.add(modelKey);

        // A key with no node in the graph ends this branch without adding anything.
        Node node = l3Graph.getNode(modelKey.getKey());
        if (node == null) {
            return;
        }
        L3RouterNode routerNode = (L3RouterNode) node.getData();

        // The starting router is tested too, so it lands in the result itself when it carries the
        // distributed-router subtype.
        if (routerNode.getSubTypes().contains(ObjectType.VMW_DISTRIBUTED_ROUTER)) {
            ldrs.add(ModelKey.create(node.getId()));
        }

        // Only non-uplink interfaces are followed, so routers reachable only through uplinks are
        // never explored.
        Set<ModelKey> internalNodes = getInternalNodes(modelKey);

        if (NullOrEmpty.isTrue(internalNodes)) {
            return;
        }

        for (ModelKey internalNode : internalNodes) {
            getInternalLDRs(internalNode, ldrs, visited);
        }
    }

    /**
     * For a given logical router, get all the logical routers it is connected to through its internal (non-uplink) router
     * interfaces
     */
    private Set<ModelKey> getInternalNodes(ModelKey modelKey) throws Exception {
        Set<ModelKey> internlNodes = Sets.newHashSet();

        // Keys gathered here are always of LOGICAL_ROUTER type because of the last hop's filter,
        // which keeps the type check in getConnectivityMap from failing when the recursion passes
        // them back in.
        Map<Edge, List<Edge>> connectivityMap = getConnectivityMap(modelKey, getInternalRouterInterfaces(modelKey));

        for (List<Edge> entry : CollectionUtils.emptyIfNull(connectivityMap.values())) {
            entry.stream().forEach(edge -> {
                internlNodes.add(ModelKey.create(edge.getToNodeId()));
            });
        }

        return internlNodes;
    }
}
