/*
 * Builds a connectivity subgraph around one VRF from a full layer-3 graph, copying nodes from a
 * private deep clone into a DefaultGraphBuilder. Provider and network routers get a star of direct
 * VRF-to-VRF edges. Any other VRF is walked recursively, first along uplink router interfaces and
 * then along internal ones. Each hop adds VRF, router interface and shared node edges. The walk
 * only enters VRFs listed as neighbours in each visited VRF's stored denorm. Shared visited sets
 * keep nodes from being added twice and VRFs from being walked twice.
 */
package com.pelvanix.programs.layer3;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3RouterNodeHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RouterDO;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrfLayer3GraphBuilder {
    private final static Logger logger = LoggerFactory.getLogger(Layer3Utils.class);
    private final Graph l3Graph;
    /**
     * Nodes already copied into the builder, grouped by object type; addNode checks and fills it
     * so each key is added at most once.
     */
    private final Multimap<ObjectType, ModelKey> visitedNodes = HashMultimap.create();
    private final DefaultGraphBuilder builder = DefaultGraphBuilder.newBuilder();
    private final Layer3Utils layer3Utils;
    /**
     * VRFs the recursion must not enter again, including parents and child VRFs of every walked
     * VRF, shared by both directions.
     */
    private final Set<ModelKey> visitedVrfs = Sets.newHashSet();
    private final IReadSession session;
    /**
     * Chosen once per call from the starting VRF, then used by buildTree to filter every VRF
     * reached afterwards.
     */
    private boolean isChildGraph;

    public VrfLayer3GraphBuilder(IReadSession session, DataModel model, Graph l3Graph) {
        // Layer3Utils gets the graph as passed in, while every lookup in this class reads the deep
        // clone below.
        this.layer3Utils = new Layer3Utils(l3Graph, model);
        this.l3Graph = l3Graph.deepClone();
        this.session = session;
    }

    /**
     * Returns whatever the builder holds, even on an unsupported or unknown key. The builder and
     * visited sets are fields that are not cleared between calls.
     */
    public final com.pelvanix.model.graph.Graph getVrfGraph(ModelKey vrfMk) throws Exception {
        // 96 is the VRF object type
        if (vrfMk.getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) {
            logger.error("Only vrf modelKey is supported: [{}]", vrfMk);
            return builder.build();
        }
        Node node = l3Graph.getNode(vrfMk.getKey());
        if (node != null && node.getData() != null && node.getData() instanceof L3RouterNode) {
            // Provider and network routers take the star path and never touch isChildGraph or the
            // denorm neighbour set.
            if (isProviderRouter((L3RouterNode) node.getData())) {
                Set<ModelKey> connectedVrfs = getAllNetworkRoutersForProvider(vrfMk);
                addGraphNodesAndEdgesInCaseOfVMC(vrfMk, connectedVrfs);
            } else if (isNetworkRouter((L3RouterNode) node.getData())) {
                Set<ModelKey> connectedVrfs = getProviderVrfForNetworkVrf(vrfMk);
                addGraphNodesAndEdgesInCaseOfVMC(vrfMk, connectedVrfs);
            } else {
                L3RouterNode nodeObj = (L3RouterNode) node.getData();
                this.isChildGraph = L3RouterNodeHelper.isChildVrf(nodeObj);
                // One neighbour set is shared by the uplink and downlink passes, so VRFs found on
                // the way up also gate the walk down.
                Set<ModelKey> neighbourVrfs = Sets.newHashSet();
                buildTree(node, neighbourVrfs, Direction.UPLINK);
                // By this point visitedVrfs holds everything the uplink pass reached, so the
                // downlink pass only links and enters VRFs it has not seen.
                buildTree(node, neighbourVrfs, Direction.DOWNLINK);
            }
            return builder.build();
        } else {
            logger.error("VRF not found for modelKey: [{}]", vrfMk);
            return builder.build();
        }
    }

    /**
     * Adds the centre VRF, then one bidirectional edge to each connected VRF; an empty set yields
     * a single-node graph.
     */
    private void addGraphNodesAndEdgesInCaseOfVMC(ModelKey vrfMk, Set<ModelKey> connectedVrfs) {
        addNode(vrfMk);
        for (ModelKey vrf : connectedVrfs) {
            addNode(vrf);
            this.builder.addEdge(vrfMk.getKey(), vrf.getKey(),
                                 Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
         }
    }

    /**
     * Any failure while reading or parsing the denorm is logged and rethrown as an unchecked
     * exception.
     */
    private Set<ModelKey> getNeighbourVrfs(ModelKey vrfMk) {
        try {
            // Reads only the stored denorm property of the VRF and parses it as a RouterDO
            // message.
            DenormEntity vrfDenormEntity = (DenormEntity) session.get(vrfMk, BaseCoreEntity.PropertyName._denorm.name()).get();
            if (vrfDenormEntity != null) {
                final List<ReferenceDO> neighborVrfDO = RouterDO.newBuilder().mergeFrom(vrfDenormEntity.getMessage()).build().getNeighborVRFsList();
                if (NullOrEmpty.isFalse(neighborVrfDO)) {
                    // Duplicate references collapse here because the result is a set.
                    return neighborVrfDO.stream().map(r -> ModelKey.create(r.getModelKey())).collect(Collectors.toSet());
                }
            }
        } catch (Exception e) {
            logger.error("failed to get vrf denorm {}", vrfMk, e);
            throw new IllegalStateException("failed to get vrf denorm " + vrfMk, e);
        }
        // A missing denorm or an empty neighbour list both give no neighbours, so the walk cannot
        // leave this VRF.
        return Collections.emptySet();
    }

    /**
     * Depth-first walk. Each call records its VRF, adds it, gathers interfaces for one direction,
     * links them, then recurses into neighbour VRFs not yet visited.
     */
    private void buildTree(Node currentNode, Set<ModelKey> neighbourVrfs, Direction direction) throws Exception {

        ModelKey currentMK = ModelKey.create(currentNode.getId());
        // Marked before the child/parent filter, so a filtered VRF is also never revisited.
        visitedVrfs.add(currentMK);
        L3RouterNode nodeObj = (L3RouterNode) currentNode.getData();
        // For parent VRF graph should not include any child VRF and vice-versa
        if(
                (this.isChildGraph && L3RouterNodeHelper.isNsxtTierRouter(nodeObj)) ||
                (!this.isChildGraph && L3RouterNodeHelper.isChildVrf(nodeObj))) {
            return;
        }

        // Parent and child VRFs are marked visited without being added, which keeps the walk from
        // crossing into them through shared interfaces.
        if(NullOrEmpty.isFalse(nodeObj.getParentKey())) {
            ModelKey parentMK = ModelKey.create(nodeObj.getParentKey());
            visitedVrfs.add(parentMK);
        }

        if(NullOrEmpty.isFalse(nodeObj.getChildVrfs())) {
            for(final Reference vrf : nodeObj.getChildVrfs()) {
                visitedVrfs.add(vrf.getModelKey());
            }
        }

        // Neighbours accumulate across the whole walk, so a VRF listed by any walked VRF may be
        // entered later.
        neighbourVrfs.addAll(getNeighbourVrfs(currentMK));
        addNode(currentMK);
        Set<Reference> ris = nics(currentNode, direction);

        // A VRF with no interfaces in this direction stays in the graph as a lone node.
        if (NullOrEmpty.isTrue(ris)) {
            logger.info("For direction {} RouterInterfaces not found for vrf {} ", direction, currentNode.getId());
            return;
        }
        // Each key edge runs from one of this VRF's interfaces to a shared node, and its list
        // holds edges from other interfaces to the VRFs they belong to.
        Map<Edge, List<Edge>> connectivityMap = layer3Utils.getConnectivityMap(currentMK, ris);
        createEdges(currentNode, connectivityMap, neighbourVrfs, direction);
        // Recursion keeps the same direction; a neighbour reached on the uplink pass is walked
        // only along its uplinks.
        processUnvisitedVRFNode(connectivityMap, neighbourVrfs, direction);
    }

    private void processUnvisitedVRFNode(Map<Edge, List<Edge>> edges, Set<ModelKey> neighbourVrfs, Direction direction) throws Exception {
        /**
         * Edge - RIEdge
         * List<Edge> - RIToVrfEdges
         */
        for (Map.Entry<Edge, List<Edge>> entry : edges.entrySet()) {
            for (Edge riVRF : entry.getValue()) {
                ModelKey vrfMk = ModelKey.create(riVRF.getToNodeId());
                // Both conditions are needed: the VRF must be a known neighbour and not yet
                // visited, which also stops cycles.
                if (neighbourVrfs.contains(vrfMk) && !isVrfAlreadyVisited(vrfMk)) {
                    buildTree(l3Graph.getNode(riVRF.getToNodeId()), neighbourVrfs, direction);
                } else {
                    logger.info("VRF {} already visited in traversal", riVRF.getToNodeId());
                }
            }
        }
    }

    /**
     * goes through a connectivityMap and add edges to graph RI, RI to RouterNodes and VRF to VRF
     */
    private void createEdges(Node currentNode, Map<Edge, List<Edge>> connectivityMap, Set<ModelKey> neighbourVrfs, Direction direction) {
        // For key edge RI1→S found from VRF A, this adds A–RI1 and RI1–S. Downlink only swaps the
        // argument order of the same two edges.
        for (Edge edge : connectivityMap.keySet()) {
            addNode(ModelKey.create(edge.getToNodeId()));
            addNode(ModelKey.create(edge.getFromNodeId()));
            if (direction == Direction.UPLINK) {
                this.builder.addEdge(currentNode.getId(), edge.getFromNodeId(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
                this.builder.addEdge(edge.getFromNodeId(), edge.getToNodeId(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
            } else {
                this.builder.addEdge(edge.getFromNodeId(), currentNode.getId(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
                this.builder.addEdge(edge.getToNodeId(), edge.getFromNodeId(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
            }
        }
        // With A's map entry RI1→S listing RI2→B and RI3→C and neighbours {B}, this adds S–RI2 and
        // RI2–B, while C gets nothing.
        createL2ToRIToVRFEdges(connectivityMap, neighbourVrfs, direction);
    }

    private void createL2ToRIToVRFEdges(Map<Edge, List<Edge>> edges, Set<ModelKey> neighbourVrfs,
                                        Direction direction) {
        /**
         * Edge-L2ToRIEdge
         * List<Edge> - List of RiToVrfEdge
         */
        for (Map.Entry<Edge, List<Edge>> entry : edges.entrySet()) {
            // The shared node on the far end of the key edge becomes the point where the other
            // VRF's interface attaches.
            String l2Mk = entry.getKey().getToNodeId();
            for (Edge riVRF : entry.getValue()) {
                if (neighbourVrfs.contains(ModelKey.create(riVRF.getToNodeId()))) {
                    createL2ToRIToVRFEdges(l2Mk, riVRF, direction);
                }
            }
        }
    }

    private void createL2ToRIToVRFEdges(String l2Mk, Edge riVRF, Direction direction) {
        String riMK = riVRF.getFromNodeId();
        String traversedVRFMK = riVRF.getToNodeId();
        // Only the downlink pass skips visited VRFs, so on the way up a VRF seen earlier still
        // gets its interface edges.
        if (direction == Direction.DOWNLINK && isVrfAlreadyVisited(ModelKey.create(traversedVRFMK))) {
            logger.info("Skip building {} tree found traversed vrf {} is already visited {}",
                    direction, traversedVRFMK, visitedVrfs);
            return;
        }
        addNode(ModelKey.create(riMK));
        addNode(ModelKey.create(riVRF.getToNodeId()));
        // Edges are bidirectional either way; direction only changes which end is passed first.
        if (direction == Direction.UPLINK) {
            this.builder.addEdge(l2Mk, riMK, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
            this.builder.addEdge(riMK, traversedVRFMK, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
        } else {
            this.builder.addEdge(riMK, l2Mk, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
            this.builder.addEdge(traversedVRFMK, riMK, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
        }
    }

    /**
     * Maps the direction to uplink or internal router interfaces of the node's VRF.
     */
    private Set<Reference> nics(Node node, Direction direction) throws Exception {
        ModelKey currentMK = ModelKey.create(node.getId());
        switch (direction) {
            case UPLINK:
                return layer3Utils.getUplinkRouterInterfaces(currentMK);
            case DOWNLINK:
                return layer3Utils.getInternalRouterInterfaces(currentMK);
            default:
                throw new IllegalArgumentException(String.format("Invalid direction type %s", direction));
        }
    }

    /**
     * Adds the node object taken from the cloned graph and records its key, so later calls for the
     * same key do nothing.
     */
    private void addNode(ModelKey mk) {
        if (isNodeAdded(mk)) {
            return;
        }
        Node node = l3Graph.getNode(mk.getKey());
        this.builder.addNode(node);
        nodeVisited(mk.getKey());
    }

    private boolean nodeVisited(String mk) {
        ModelKey modelKey = ModelKey.create(mk);
        // Keys are grouped under the ObjectType derived from the key's numeric object type.
        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
        return visitedNodes.put(objectType, modelKey);
    }

    private boolean isNodeAdded(ModelKey mk) {
        // Looks only in the bucket for the key's object type.
        Collection<ModelKey> nodes = visitedNodes.get(ObjectType.valueOf(mk.getObjectType()));
        return NullOrEmpty.isFalse(nodes) && nodes.contains(mk);
    }

    private boolean isVrfAlreadyVisited(ModelKey vrfModelKey) {
        return NullOrEmpty.isFalse(visitedVrfs) && visitedVrfs.contains(vrfModelKey);
    }

    private boolean isProviderRouter(final L3RouterNode routerNode) {
        return routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_PROVIDER);
    }

    private boolean isNetworkRouter(final L3RouterNode routerNode) {
        return routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK);
    }

    private Set<ModelKey> getAllNetworkRoutersForProvider(final ModelKey providerVrf) {
        // Keeps only edges from the provider to other logical-router nodes in the graph whose data
        // is a network router.
        final List<Edge> providerToNetworkVrfEdges = l3Graph.getOutgoingEdges(providerVrf.getKey(), edge -> {
            if (edge != null && NullOrEmpty.isFalse(edge.getToNodeId())) {
                final ModelKey vrfMK = ModelKey.create(edge.getToNodeId());
                final int objectType = vrfMK.getObjectType();
                if (objectType == ObjectType.LOGICAL_ROUTER_VALUE && !vrfMK.equals(providerVrf)) {
                    final Node n = l3Graph.getNode(vrfMK.getKey());
                    if (n != null && n.getData() != null && n.getData() instanceof L3RouterNode) {
                        return isNetworkRouter((L3RouterNode) n.getData());
                    }
                }
            }
            return false;
        });
        // No matching edges gives an empty set, and getVrfGraph then returns the provider alone.
        if (NullOrEmpty.isTrue(providerToNetworkVrfEdges)) {
            return Collections.emptySet();
        } else {
            return providerToNetworkVrfEdges.stream()
                    .map(e -> ModelKey.create(e.getToNodeId()))
                    .collect(Collectors.toSet());
        }
    }

    private Set<ModelKey> getProviderVrfForNetworkVrf(final ModelKey networkVrf) {
        // Mirror of the provider lookup: keeps edges from the network VRF to other logical routers
        // whose data is a provider router.
        final List<Edge> providerToNetworkVrfEdges = l3Graph.getOutgoingEdges(networkVrf.getKey(), edge -> {
            if (edge != null && NullOrEmpty.isFalse(edge.getToNodeId())) {
                final ModelKey vrfMK = ModelKey.create(edge.getToNodeId());
                final int objectType = vrfMK.getObjectType();
                if (objectType == ObjectType.LOGICAL_ROUTER_VALUE && !vrfMK.equals(networkVrf)) {
                    final Node n = l3Graph.getNode(vrfMK.getKey());
                    if (n != null && n.getData() != null && n.getData() instanceof L3RouterNode) {
                            return isProviderRouter((L3RouterNode) n.getData());
                    }
                }
            }
            return false;
        });
        if (NullOrEmpty.isTrue(providerToNetworkVrfEdges)) {
            return Collections.emptySet();
        } else {
            return providerToNetworkVrfEdges.stream()
                    .map(e -> ModelKey.create(e.getToNodeId()))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * UPLINK selects uplink router interfaces and DOWNLINK selects internal ones, and the choice
     * also sets the argument order of added edges.
     */
    private enum Direction {UPLINK, DOWNLINK}
}
