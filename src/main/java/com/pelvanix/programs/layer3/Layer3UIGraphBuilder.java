/*
 * Derives a simplified view of a customer's Layer3 graph, optionally pruned by a per-customer
 * config. computeGraph deep-clones the runtime graph, then drops every router-interface node and
 * links its neighbours directly. With a prune config, routing instances are chosen from the
 * LOGICAL_ROUTER nodes: edge and distributed routers always, others when a mapping for their
 * device lists their instance name. Everything reachable from the chosen routers is collected by a
 * recursive walk, VLAN layer-2 networks outside the config's VLAN list are excluded, and a new
 * graph is built from what remains. Entity details are read through the session given to the
 * constructor.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDeviceEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programs.PruneL3NetworksConfig;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a UI graph from the layer3 network graph, skipping router interfaces
 * and optionally pruning VRFs and VLANs by the customer prune config
 */
public class Layer3UIGraphBuilder {
    protected final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Read session used to load routers, router devices, devices and VLAN networks by model key
     * during pruning.
     */
    private final IReadSession session;

    public Layer3UIGraphBuilder(IReadSession session) {
        this.session = session;
    }

    public Graph computeGraph(Layer3NetworkRuntime l3Graph, PruneL3NetworksConfig customerPruneConfig) {

        Graph graph = computeGraphSkipRouterInterfaceNodes(l3Graph.getGraph().deepClone());
        // Without a prune config, the interface-free graph is returned unpruned; the log takes the
        // customer id from the runtime's model key.
        if (null != customerPruneConfig) {
            List<PruneL3NetworksConfig.RouterMapping> routerMappings = customerPruneConfig.getRouterMappingList();
            List<Integer> vlans = customerPruneConfig.getVlanIdList();
            graph = computeGraphProcessVRFs(routerMappings, vlans, graph);
        } else {
            logger.info("No Prune config found for customer {}", l3Graph.getModelKey().getCustomerId());
        }
        return graph;
    }

    /**
     * Returns a graph holding only nodes reachable from selected routing instances, minus excluded
     * VLAN networks. Example: R1 is an edge router linked to V (VLAN 30), and R2 is unconnected
     * VRF 'blue' on a device whose mapping lists only 'red'; with vlans [10], R1 is kept, R2 is
     * dropped, and V is reached but excluded.
     */
    private Graph computeGraphProcessVRFs(List<PruneL3NetworksConfig.RouterMapping> routerMappings, List<Integer> vlans, Graph graph) {
        DefaultGraphBuilder gb = DefaultGraphBuilder.newBuilder();

        Set<String> selectedNodes = new HashSet<>();
        // Counts LOGICAL_ROUTER nodes for the summary log only.
        int totalRoutingInstance = 0;
        for (Node node : graph.getNodes()) {

            String nodeId = node.getId();

            // Each node id is parsed as a ModelKey to read its object type, so node ids must be
            // model key strings.
            ModelKey routerKey = ModelKey.create(nodeId);
            if (routerKey.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                totalRoutingInstance++;
                // A failure while loading entities for one router is logged, and that router stays
                // unselected; the loop continues with the next node.
                try {

                    LogicalRouter router = (LogicalRouter) session.get(routerKey, BaseCoreEntity.PropertyName._canonical.name()).get();

                    // Edge and distributed routers bypass the mapping check and are always kept.
                    if (router.isEdgeRouter() || router.isDistributedRouter()) {
                        logger.info("Adding Vrf for virtual router {}", router.getObjectGuid());
                        selectedNodes.add(node.getId());
                        continue;
                    }
                    // This instance name, taken from the router's name, is what a mapping's VRF id
                    // list must contain.
                    String instanceName = ProgramUtils.extractInstanceNameFromRouterName(router.getName());
                    RouterDevice routerDevice = (RouterDevice) session.get(router.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != routerDevice) {

                        // Only the first associated device is checked; any further ones are
                        // ignored.
                        Iterator<Reference> iterator = routerDevice.getAssociatedDevices().iterator();
                        Reference assocDevice = null;
                        if (iterator.hasNext()) {
                            assocDevice = iterator.next();
                            BaseDeviceEntity device = (BaseDeviceEntity) session.get(assocDevice.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            // only the first mapping matching the device decides
                            for (PruneL3NetworksConfig.RouterMapping mapping : routerMappings) {
                                // The mapping's device id is compared with the device's vendor id,
                                // ignoring case.
                                if (!mapping.getDeviceId().equalsIgnoreCase(device.getVendorId())) continue;


                                if (mapping.getVrfIdList().contains(instanceName)) {
                                    logger.info("Adding Vrf {} for router {}", instanceName, router.getObjectGuid());
                                    selectedNodes.add(node.getId());
                                } else {
                                    logger.info("Ignoring Vrf {} on router {} as its not in config", instanceName, router.getObjectGuid());
                                }
                                break;
                            }
                            // Also reached when no mapping matches the device at all, so VRFs on
                            // unmapped devices are pruned.
                            if (!selectedNodes.contains(node.getId())) {
                                logger.info("Vrf {} on router {} is pruned out from l3 graph", instanceName, router.getObjectGuid());
                            }
                        } else {
                            logger.error("No Associated Device for router {}", router.getModelKey());
                        }
                    }


                } catch (Exception ex) {
                    logger.error("Failed to prune l3 graph", ex);
                }
            }
        }
        logger.info("Total # of routing instance {}, selected {}", totalRoutingInstance, selectedNodes.size());
        Set<String> visited = new HashSet<>();
        // Selection only seeds the walk. Every node reachable from a selected router ends up in
        // visited, including routers that were not selected themselves.
        for (String k : selectedNodes) {
            process(k, visited, graph);
        }
        // VLAN exclusion is checked only for nodes in the reachable set.
        List<String> vlanNodeIdsToExclude = getVlanNodesToExclude(visited, vlans);
        for (String k : visited) {
            Node node = graph.getNode(k);
            // An excluded VLAN node is left out, but the walk already passed through it, so nodes
            // reached only via it are still added.
            if (!vlanNodeIdsToExclude.contains(node.getId()))
                gb.addNode(node);
        }


        // Each input edge is tested on its own, so the result never holds an edge whose endpoint
        // was dropped.
        for (Edge edge : graph.getEdges()) {
            if (edgeQualifies(edge, visited, vlanNodeIdsToExclude)) {
                gb.addEdge(edge.getToNodeId(), edge.getFromNodeId(), edge.getEdgeRelationship(), edge.getEdgeDirection());
            }
        }
        gb.setIds(graph.getIds());

        return gb.build();

    }

    /**
     * Returns keys of VLAN_L2_NETWORK nodes in visited whose backing VLAN start is not in vlans.
     * An empty list turns filtering off rather than excluding all. Example: with vlans [10, 20], a
     * network backed by a VLAN starting at 30 is excluded and one starting at 10 is kept.
     */
    private List<String> getVlanNodesToExclude(Set<String> visited, List<Integer> vlans) {
        List<String> vlanNodesToExclude = new ArrayList<>();
        if (vlans.isEmpty()) {
            logger.info("No Vlans specified, not filtering any vlans..");
            return vlanNodesToExclude;
        }

        for (String key : visited) {
            if (ModelKey.create(key).getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber()) {
                VlanLayer2Network l2n = null;
                try {
                    l2n = (VlanLayer2Network) session.get(ModelKey.create(key), BaseCoreEntity.PropertyName._canonical.name()).get();
                    Vlan backingVlan = l2n.getBackingNetwork().getVlan();
                    // Networks with no backing VLAN, or whose lookup throws, are logged and kept
                    // rather than excluded.
                    if (backingVlan != null) {
                        int vlan = backingVlan.getStart();
                        if (!vlans.contains(vlan)) {
                            logger.info("Adding Vlan{} node {} in exclude list", vlan, key);
                            vlanNodesToExclude.add(key);
                        }
                    } else {
                        logger.error("Vlan is not populated in backing network for {}", key);
                    }
                } catch (Exception ex) {
                    logger.error("Exception occurred", ex);
                }
            }
        }
        return vlanNodesToExclude;
    }

    /**
     * Builds a fresh graph whose nodes are the non-interface ids, each created from its id alone.
     * Each edge touching an interface is replaced by a direct edge between that interface's
     * neighbours, and every other edge is added as undirected.
     */
    private Graph computeGraphSkipRouterInterfaceNodes(Graph graph) {
        DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();
        for (Node node : graph.getNodes()) {
            if (!isRouterInterface(node.getId())) {
                graphBuilder.addNode(new Node(node.getId()));
            }
        }

        for (Edge edge : graph.getEdges()) {
            String from = edge.getFromNodeId();
            String to = edge.getToNodeId();

            // For an edge between two interfaces, only the from end is processed here.
            if (isRouterInterface(from)) {
                Node node = graph.getNode(from);
                // An interface with several edges is handled once per edge, so the same neighbour
                // edge is handed to the builder each time.
                processRouterInterface(graphBuilder, graph, node);
            } else if (isRouterInterface(to)) {
                Node node = graph.getNode(to);
                processRouterInterface(graphBuilder, graph, node);
            } else {
                graphBuilder.addUndirectedEdge(from, to);
            }
        }
        graph = graphBuilder.build();

        return graph;
    }

    // Connects the two neighbours of a router interface directly
    private void processRouterInterface(GraphBuilder graphBuilder, Graph graph, Node node) {
        // Only the interface's outgoing edges are gathered. Both endpoints go into the map keyed
        // by id, so repeats collapse, and the interface itself is removed afterwards.
        List<Edge> edges = graph.getOutgoingEdges(node);
        Map<String, Node> nodeMap = new HashMap<>();
        for(Edge edge : edges) {
            nodeMap.put(edge.getToNodeId(), graph.getNode(edge.getToNodeId()));
            nodeMap.put(edge.getFromNodeId(), graph.getNode(edge.getFromNodeId()));
        }
        nodeMap.remove(node.getId());
        // An edge is added only when exactly two distinct neighbours remain. Example: outgoing
        // edges I→A and I→B leave {A, B}, so A–B is added. With one neighbour, or three or more,
        // no edge is added.
        if(nodeMap.size() == 2) {
            Collection<Node> elements = nodeMap.values();
            Iterator<Node> iterator = elements.iterator();
            graphBuilder.addUndirectedEdge(iterator.next().getId(), iterator.next().getId());
        }
    }

    private boolean isRouterInterface(String id) {
        return isType(id, ObjectType.ROUTER_INTERFACE);
    }
    /**
     * The id's object type is compared with each given type's number; the varargs form lets one
     * call test several types.
     */
    private boolean isType(String id, ObjectType... types) {
        ModelKey key = ModelKey.create(id);
        for (ObjectType type : types) {
            if (key.getObjectType() == type.getNumber()) {
                return true;
            }
        }
        return false;
    }

    private boolean edgeQualifies(Edge edge, Set<String> visited, List<String> nodeIdsToExclude) {
        return visited.contains(edge.getFromNodeId())
                && visited.contains(edge.getToNodeId())
                && !nodeIdsToExclude.contains(edge.getFromNodeId())
                && !nodeIdsToExclude.contains(edge.getToNodeId());
    }

    // Collects every node reachable from the given key
    private void process(String key, Set<String> visited, Graph graph) {
        // Already visited keys end the recursion, which stops cycles from looping. Recursion depth
        // grows with path length, so a long chain deepens the call stack.
        if (!visited.contains(key)) {
            visited.add(key);
        } else {
            return;
        }
        Node node = graph.getNode(key);
        List<String> adjacent = getAdjacent(node, graph);
        for (String k : adjacent) {
            process(k, visited, graph);
        }
    }

    /**
     * Scans every edge of the graph and treats edges as undirected. A walk over n nodes therefore
     * costs about n times the number of edges.
     */
    private List<String> getAdjacent(Node node, Graph graph) {
        List<String> nodes = new ArrayList<>();

        for (Edge edge : graph.getEdges()) {
            if (edge.getFromNodeId().equals(node.getId())) {
                nodes.add(edge.getToNodeId());
            } else if (edge.getToNodeId().equals(node.getId())) {
                nodes.add(edge.getFromNodeId());
            }
        }
        return nodes;
    }

}
