/*
 * Builds a topology graph around one SD-WAN edge, whose model key is the request's scope id, and
 * returns the caller's TopologyBuilder filled with nodes and directed edges. call() reads the edge
 * entity, then adds in order: the edge itself, an Internet node when the edge has internet flows,
 * connected edges, link nodes, a combined-edge node, up to four gateways, the edge's cluster and
 * its peer edges, and datacenter entities reached by walking layer-2, VRF and router-interface
 * neighbours. Nodes go through addNode, which names each one from the session, wraps it in a
 * DataContainer built from a Group and marks it unhealthy when asked. Most steps catch and log
 * their own exceptions, so one failed lookup drops only that part of the graph. Last, the graph's
 * property bag records which edge keys are hubs and which are plain edges.
 */
package com.pelvanix.plan2.topology.sdwan;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.Arguments;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.applet.BaseAppletArgument;
import com.pelvanix.model.core.system.applet.TimeSelection;
import com.pelvanix.model.core.system.applet.TimeSelectionComponentArgument;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Health;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.plan2.Group;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.programs.layer3.SDWanHelper;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides topology on a SD-Wan Edge
 */
public class SDWanEdgeTopology implements Callable<TopologyBuilder> {

    private static final Logger logger = LoggerFactory.getLogger(SDWanEdgeTopology.class.getName());

    /**
     * Format string with three slots: the central edge key (%s) and the request's start and end
     * timestamps (%d). It sums allowed flow bytes from that edge to internet destinations, grouped
     * by service endpoint name. getGatewayEdgeQuery fills it, and the result is stored as the
     * "query" property on each edge-to-gateway link.
     */
    private static final String GW_EDGE_QUERY =
            "sum(flow.totalBytes.delta.summation.bytes) of Flow where " + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and " +
                    PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW) +
                    " and (srcSdwanEdge.modelKey = '%s') and (typeTag = 'TAG_DST_IP_INTERNET') group by svcEp.name restrict to latest version  between timestamp %d and timestamp %d";

    private final IReadSession session;
    /**
     * Built by the constructor from the resource manager's stores, and shared with the topology
     * service created there.
     */
    protected final SearchUtils searchUtils;
    private final SDWANTopologyService sdwanTopologyService;
    private final SDWanHelper sdWanHelper;
    private final Layer3Utils layer3Utils;
    private final ResourceManager resourceManager;

    /**
     * Supplies the scope id, which is the central edge's model key, and the start/end times used
     * in every applet argument and in the gateway query.
     */
    private final GraphRequest request;
    /**
     * Owned by the caller. This class only adds to it and hands the same instance back from
     * call().
     */
    private final TopologyBuilder topologyBuilder;
    /**
     * TYPE_HUB and TYPE_EDGE are keys in the graph-level property bag. Each holds a comma-joined
     * list of edge keys.
     */
    static final String TYPE_HUB = "TYPE_HUB";
    static final String TYPE_EDGE = "TYPE_EDGE";
    /**
     * Used both as the Internet node's group id and as the target of the edge-to-Internet link, so
     * a graph holds at most one Internet node.
     */
    static final String INTERNET_NODE_ID = "Internet";

    /**
     * Node property key whose value is a logical router's subtypes joined with commas.
     */
    static final String ROUTER_SUBTYPES = "RouterSubtypes";

    /**
     * Builds its own SearchUtils and SDWANTopologyService from the resource manager. The service's
     * customer id is parsed from the request scope id, so that id must be a valid ModelKey string
     * or construction throws.
     */
    public SDWanEdgeTopology(
            IReadSession session,
            GraphRequest request,
            TopologyBuilder topologyBuilder,
            ResourceManager resourceManager,
            FlowStore flowStore,
            FlowConstants.FlowFilters flowFilter,
            SDWanHelper sdWanHelper,
            Layer3Utils layer3Utils) throws Exception {

        this.session = session;
        this.request = request;
        this.topologyBuilder = topologyBuilder;

        searchUtils = new SearchUtils(resourceManager.getDataModel(),
                resourceManager.getSchema(),
                resourceManager.getConfigStore(),
                resourceManager.getMetricStore(),
                resourceManager.getEsClient(),
                false);
        // Attaching a flow store is optional, and the setter is only called when one is given.
        if (flowStore != null) {
            searchUtils.setFlowStore(flowStore);
        }

        this.sdwanTopologyService = new SDWANTopologyService(ModelKey.create(request.getScopeId()).getCustomerId(), session, searchUtils,
                new MetricsHelper(resourceManager.getDataModel(), resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getSchema())
        );
        this.sdWanHelper = sdWanHelper;
        this.layer3Utils = layer3Utils;
        this.resourceManager = resourceManager;
    }

    @Override
    public TopologyBuilder call() throws Exception {
        // The scope id names the edge that the whole graph is centred on.
        ModelKey sdwanEdgeMk = ModelKey.create(request.getScopeId());
        logger.info("SDWan Edge Topology for {}", sdwanEdgeMk);
        // With no builder or graph builder there is nowhere to add nodes, so whatever was passed
        // in is returned unchanged, which may be null.
        if (topologyBuilder == null || topologyBuilder.getTopologyGraphBuilder() == null) {
            logger.error("Received null value for TopologyBuilder, SDWAN Edge {}, return", sdwanEdgeMk);
            return topologyBuilder;
        }

        // The cast assumes the scope id names an edge entity. A mismatch or a lookup failure is
        // not caught here and propagates out of call().
        VeloCloudEdge sdwanEdge = (VeloCloudEdge) session.get(sdwanEdgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (sdwanEdge == null) {
            logger.error("Unable to fetch SDWan edge {}, return empty topology", sdwanEdgeMk);
            return topologyBuilder;
        }

        // Add the SDWan Edge node
        String edgeName = (String) session.retrieve(sdwanEdgeMk, BaseCoreEntity.PropertyName._name.name()).get();
        // The central node is always built as healthy and without an applet argument.
        addNode(sdwanEdgeMk, edgeName, topologyBuilder.getTopologyGraphBuilder(), null, true, null);

        // Add internet
        if (sdwanTopologyService.hasInternetFlows(sdwanEdgeMk)) {
            addInternetNode(sdwanEdgeMk, topologyBuilder.getTopologyGraphBuilder());
        }

        // Add Edge-to-edge nodes
        addConnectedEdges(sdwanEdgeMk, topologyBuilder.getTopologyGraphBuilder());

        // Add link nodes
        addEdgeLinkNodes(sdwanEdgeMk, topologyBuilder.getTopologyGraphBuilder());

        // Add Combined Node
        addCombinedEdgeNode(sdwanEdgeMk, edgeName, topologyBuilder.getTopologyGraphBuilder());

        // Add gateway nodes
        addSDWanGatewayNodesAndEdges(sdwanEdgeMk, sdwanEdge, topologyBuilder);

        // Add SDWan cluster and SDWan edges in the cluster
        sdwanTopologyService.getConnectedEdges(sdwanEdgeMk);
        // A null result means the edge has no cluster. clusterEdges then stays empty, so the
        // property bag lists only the central edge.
        ModelKey sdwanClusterMk = sdwanTopologyService.getSDWANCluster(sdwanEdgeMk);
        Set<Reference> clusterEdges = new HashSet<>();
        if (sdwanClusterMk != null) {
            clusterEdges.addAll(sdwanTopologyService.getClusterEdges(sdwanClusterMk));
            // This call removes the central edge from clusterEdges. The same set is later passed
            // to getGraphPropertyBag, so the central edge is not counted twice there.
            addSDWanClusterNodeAndEdges(sdwanEdgeMk, topologyBuilder, sdwanClusterMk, clusterEdges);
        } else {
            logger.info("SDWAN Edge is not a part of any cluster, cluster addition not required");
        }

        // Add datacenter edge entities
        addDatacenterEntities(sdwanEdgeMk, topologyBuilder);

        // Set the graph property bag
        PropertyBag graphPb = getGraphPropertyBag(sdwanEdge, clusterEdges);
        // Set after all nodes are added, because the hub/edge lists depend on the cluster set
        // built above.
        topologyBuilder.getTopologyGraphBuilder().setPropertyBag(graphPb);
        return topologyBuilder;
    }


    /**
     * Sorts each cluster peer and then the central edge: a null or empty hub-configuration list
     * means plain edge, anything else means hub. For example, peers A (no hub config) and B (hub
     * config) with a central edge C that has none give TYPE_EDGE "A,C" and TYPE_HUB "B". Peer
     * order follows HashSet iteration, and an empty list joins to "".
     */
    private PropertyBag getGraphPropertyBag(VeloCloudEdge sdwanEdge, Set<Reference> clusterEdges) {
        List<String> hubs = new ArrayList<>();
        List<String> edges = new ArrayList<>();
        for (Reference edge : clusterEdges) {
            try {
                VeloCloudEdge e = (VeloCloudEdge) session.get(edge.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                // If the fetched entity is null, this line throws inside the try. That peer is
                // then logged and left out of both lists.
                if (NullOrEmpty.isTrue(e.getHubConfigurations())) {
                    edges.add(edge.getModelKey().getKey());
                } else {
                    hubs.add(edge.getModelKey().getKey());
                }
            } catch (Exception e) {
                // Absorb exception, skip adding hub/edge status
                logger.error("Error while fetching sdwan edge {}, skip adding hub/edge status", edge.getModelKey(), e);
            }
        }
        // The central edge is classified after the peers, so it always appears last in whichever
        // list it joins.
        if (NullOrEmpty.isTrue(sdwanEdge.getHubConfigurations())) {
            edges.add(sdwanEdge.getModelKey().getKey());
        } else {
            hubs.add(sdwanEdge.getModelKey().getKey());
        }
        PropertyBag graphPb = new PropertyBag();
        graphPb.setProperty(TYPE_EDGE, Joiner.on(",").join(edges));
        graphPb.setProperty(TYPE_HUB, Joiner.on(",").join(hubs));
        return graphPb;
    }

    /**
     * Adds each connected edge with a link from the central edge. The link is added even when
     * addNode skipped the node because it had no name. Because the try wraps the whole loop, one
     * failure stops the remaining connected edges.
     */
    private void addConnectedEdges(ModelKey sdwanEdgeMk, GraphBuilder topologyGraphBuilder) {
        try {
            Set<ModelKey> connectedEdgeMks = sdwanTopologyService.getConnectedEdges(sdwanEdgeMk);
            for(ModelKey connectedEdgeMk : connectedEdgeMks) {
                addNode(connectedEdgeMk, topologyGraphBuilder);
                topologyGraphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), connectedEdgeMk.getKey());
            }
        } catch (Exception e) {
            logger.error("Error while adding connected edge nodes for edge {}", sdwanEdgeMk, e);
        }
    }

    /**
     * Reads the edge entity again and adds one node per link reference, marked unhealthy when the
     * service reports the link unhealthy. Each node gets a link from the central edge. One failure
     * stops the remaining links.
     */
    private void addEdgeLinkNodes(ModelKey sdwanEdgeMk, GraphBuilder topologyGraphBuilder) {
        try {
            VeloCloudEdge veloCloudEdge = (VeloCloudEdge) session.get(sdwanEdgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<Reference> linkRefs = veloCloudEdge.getLinks();
            for (Reference linkRef : linkRefs) {
                logger.info("Adding link node {} for {}", linkRef.getModelKey(), sdwanEdgeMk);
                addNode(linkRef.getModelKey(), null, topologyGraphBuilder, null,
                        sdwanTopologyService.isEntityHealthy(linkRef.getModelKey()), null);
                topologyGraphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), linkRef.getModelKey().getKey());
            }
        } catch (Exception e) {
            logger.error("Error while adding link nodes for edge {}", sdwanEdgeMk, e);
        }
    }

    /**
     * Adds a synthetic node whose model key uses a random object id, so every build creates a
     * distinct combined node. Because the node name is passed explicitly, addNode does no session
     * lookup for this key. The applet argument points the node back at the central edge's key and
     * name.
     */
    private void addCombinedEdgeNode(ModelKey sdwanEdgeMk, String edgeName, GraphBuilder topologyGraphBuilder) {
        try {
            ModelKey modelKey = ModelKey.create(sdwanEdgeMk.getCustomerId(),
                    12031203,
                    VMToVMTopologyUtils.getRandomObjId());
            logger.info("Adding combined edge node {} for {}", modelKey, sdwanEdgeMk);
            addNode(modelKey, ObjectType.VELOCLOUD_EDGE_COMBINED.name(), topologyGraphBuilder, getCombinedEdgeAppletArgument(sdwanEdgeMk, edgeName), true, null);
            topologyGraphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), modelKey.getKey());
        } catch (Exception e) {
            logger.error("Error while adding combined edge node for edge {}", sdwanEdgeMk, e);
        }
    }

    /**
     * Adds up to four gateway references in a fixed order: primary, secondary, super,
     * super-alternate. Null references are skipped. gwMks drops duplicates, so a gateway in two
     * roles gets one node and one link. For example, if primary and super are both G1, G1 is added
     * during the primary step and the super step adds nothing.
     */
    private void addSDWanGatewayNodesAndEdges(ModelKey sdwanEdgeMk,
                                              VeloCloudEdge veloCloudEdge,
                                              TopologyBuilder builder) {

        GraphBuilder graphBuilder = builder.getTopologyGraphBuilder();
        Set<ModelKey> gwMks = new HashSet<>();

        // Add the gateway node 1
        if (veloCloudEdge.getPrimaryGateway() != null) {
            ModelKey gwMK = veloCloudEdge.getPrimaryGateway().getModelKey();
            if (gwMks.add(gwMK)) {
                logger.info("Adding gateway node {} for {}", gwMK, sdwanEdgeMk);
                addGwNodeAndEdge(sdwanEdgeMk, graphBuilder, gwMK);
            }
        }
        // Add the gateway node 2
        if (veloCloudEdge.getSecondaryGateway() != null) {
            ModelKey gwMK = veloCloudEdge.getSecondaryGateway().getModelKey();
            if (gwMks.add(gwMK)) {
                logger.info("Adding gateway node {} for {}", gwMK, sdwanEdgeMk);
                addGwNodeAndEdge(sdwanEdgeMk, graphBuilder, gwMK);
            }
        }
        // Add the gateway node 3
        if (veloCloudEdge.getSuperGateway() != null) {
            ModelKey gwMK = veloCloudEdge.getSuperGateway().getModelKey();
            if (gwMks.add(gwMK)) {
                logger.info("Adding gateway node {} for {}", gwMK, sdwanEdgeMk);
                addGwNodeAndEdge(sdwanEdgeMk, graphBuilder, gwMK);
            }
        }
        // Add the gateway node 4
        if (veloCloudEdge.getSuperAltGateway() != null) {
            ModelKey gwMK = veloCloudEdge.getSuperAltGateway().getModelKey();
            if (gwMks.add(gwMK)) {
                logger.info("Adding gateway node {} for {}", gwMK, sdwanEdgeMk);
                addGwNodeAndEdge(sdwanEdgeMk, graphBuilder, gwMK);
            }
        }
    }


    /**
     * Removing the central edge first keeps it from getting a second node and a cluster-to-self
     * link. This changes the caller's set, and getGraphPropertyBag depends on that change.
     */
    private void addSDWanClusterNodeAndEdges(ModelKey sdwanEdgeMk,
                                             TopologyBuilder topologyBuilder,
                                             ModelKey sdwanClusterMk,
                                             Set<Reference> clusterEdges) {

        clusterEdges.remove(new Reference(sdwanEdgeMk));
        addClusterNodeAndEdge(sdwanEdgeMk, sdwanClusterMk, topologyBuilder.getTopologyGraphBuilder());
        addSDWANEdgeNodesAndEdges(sdwanClusterMk, clusterEdges, topologyBuilder.getTopologyGraphBuilder());
    }

    /**
     * Finds the edge's VRF and that VRF's layer-2 networks, links each network to the edge, then
     * walks outward from the matching VLAN layer-2 networks. An exception in any lookup here skips
     * everything after it, including VMs and hosts.
     */
    private void addDatacenterEntities(ModelKey sdwanEdgeMk, TopologyBuilder topologyBuilder) {

        try {
            logger.info("Adding datacenter entities for sdwan edge {}", sdwanEdgeMk);

            ModelKey edgeVrfMk = sdWanHelper.getEdgeVrf(sdwanEdgeMk);
            Set<ModelKey> veloCloudLayer2NetworkMks = sdWanHelper.getLayer2NetworkForEdge(edgeVrfMk);

            int customerId = sdwanEdgeMk.getCustomerId();
            GraphBuilder graphBuilder = topologyBuilder.getTopologyGraphBuilder();

            // Add Velocloud Layer2 networks to graph builder
            veloCloudLayer2NetworkMks.forEach(l2 -> {
                try {
                    addNode(l2, null, graphBuilder, null, true, null);
                    graphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), l2.getKey());
                } catch (Exception e) {
                    logger.info("Error while adding Velocloud L2 {} to edge topology", l2, e);
                }
            });

            // For every Velocloud layer 2 network, find corresponding vlan layer2 and find neighbours and add them to graph builder
            Map<ModelKey, ModelKey> veloL2ToVlanL2 = sdWanHelper.getVeloL2ToVlanL2Map(customerId, session, veloCloudLayer2NetworkMks);
            // Seeding the visited set with every VLAN layer-2 key keeps the walk from adding those
            // start points as nodes or looping back to them. The set is shared across all walks,
            // so an entity reached from the first network is not added again from a later one.
            Set<ModelKey> visitedEntities = new HashSet<>(veloL2ToVlanL2.values());
            for (Map.Entry<ModelKey, ModelKey> veloToVlanL2 : veloL2ToVlanL2.entrySet()) {
                logger.info("Got Vlan L2 {} corresponding to Velo L2 {}", veloToVlanL2.getValue(), veloToVlanL2.getKey());
                // The edge-side network is passed as the "from" node and the VLAN network as the
                // lookup start. First-level neighbours therefore link straight to the edge-side
                // network, and the VLAN network never becomes a node itself.
                addRoutersAndL2s(veloToVlanL2.getKey(), veloToVlanL2.getValue(), visitedEntities, sdWanHelper, graphBuilder, layer3Utils);
            }

            // Add VMs and Hosts
            addVMsAndHosts(sdwanEdgeMk, graphBuilder);
        } catch (Exception e) {
            logger.error("Error while adding datacenter entities for sdwan edge {}", sdwanEdgeMk, e);
        }
    }

    /**
     * Client IPs, VMs and the hosts of those VMs are added as healthy nodes without any links. A
     * failure on one entity is logged and the rest still get added.
     */
    private void addVMsAndHosts(ModelKey sdwanEdgeMk, GraphBuilder graphBuilder) {
        Set<ModelKey> clientIPs = sdwanTopologyService.getSrcClientIPsByEdgeFlows(sdwanEdgeMk);
        Set<ModelKey> vms = sdwanTopologyService.getSrcVMsByEdgeFlows(sdwanEdgeMk);
        Set<ModelKey> hosts = sdwanTopologyService.getHostsForVMs(vms);
        clientIPs.forEach(clientIp -> {
            try {
                addNode(clientIp, null, graphBuilder, null, true, null);
            } catch (Exception e) {
                logger.error("Error while adding clientIp {} to graph", clientIp, e);
            }
        });
        vms.forEach(vm -> {
            try {
                addNode(vm, null, graphBuilder, null, true, null);
            } catch (Exception e) {
                logger.error("Error while adding vm {} to graph", vm, e);
            }
        });
        hosts.forEach(host -> {
            try {
                addNode(host, null, graphBuilder, null, true, null);
            } catch (Exception e) {
                logger.error("Error while adding host {} to graph", host, e);
            }
        });
    }

    private void addRoutersAndL2s(ModelKey fromEntityMk, ModelKey graphStartNodeMk, Set<ModelKey> visitedEntities, SDWanHelper sdWanHelper, GraphBuilder graphBuilder, Layer3Utils layer3Utils) throws Exception {
        logger.info("Adding routers and l2s from {}", graphStartNodeMk);

        // Add L2 and Logical Router nodes and edges
        Set<ModelKey> l2AndVrfNeighbours = new HashSet<>();
        l2AndVrfNeighbours.addAll(sdWanHelper.getL2Neighbours(graphStartNodeMk, resourceManager.getDataModel()));

        // Recursively add frontier L2 & Virtual routers till leaf architecture
        Set<ModelKey> vrfNeighbours = sdWanHelper.getVRFNeighbours(graphStartNodeMk);
        l2AndVrfNeighbours.addAll(vrfNeighbours);
        logger.info("Got l2 and vrf neighbours {}", l2AndVrfNeighbours.toString());

        // Every unvisited sibling gets its node and link before any recursion. Without this pass,
        // a sibling reached deeper in the walk would be marked visited and lose its link from this
        // node.
        for (ModelKey neighbour : l2AndVrfNeighbours) {
            if (visitedEntities.contains(neighbour)) {
                continue;
            }
            PropertyBag pb = null;
            // Object type 96 is a logical router
            if (neighbour.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
                try {
                    LogicalRouter logicalRouter = (LogicalRouter) session.get(neighbour, BaseCoreEntity.PropertyName._canonical.name()).get();
                    // pb stays null when the router cannot be read, has no subtypes, or the fetch
                    // throws. The node is still added, just without the subtypes property.
                    if (logicalRouter != null && !NullOrEmpty.isTrue(logicalRouter.getSubTypes())) {
                        pb = new PropertyBag();
                        pb.setProperty(ROUTER_SUBTYPES, Joiner.on(',').join(logicalRouter.getSubTypes()));
                    } else {
                        logger.error("Could not fetch logical router {}", neighbour.getKey());
                    }
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Error while fetching logical router : " + neighbour.getKey());
                }
            }
            // Not wrapped in a try: a failed name lookup here ends the whole walk, and the
            // exception is caught in addDatacenterEntities.
            addNode(neighbour, null, graphBuilder, null, true, pb);
            graphBuilder.addDirectedEdge(fromEntityMk.getKey(), neighbour.getKey());
        }

        for (ModelKey neighbour : l2AndVrfNeighbours) {
            if (visitedEntities.contains(neighbour)) {
                continue;
            }
            // Marking before recursing stops cycles between layer-2 networks and routers. A
            // sibling already reached by an earlier sibling's recursion is not walked again.
            visitedEntities.add(neighbour);
            addRoutersAndL2s(neighbour, neighbour, visitedEntities, sdWanHelper, graphBuilder, layer3Utils);
        }

        // Add router interface neighbours and recurse
        Set<ModelKey> riNeighbours = layer3Utils
                .getInternalRouterInterfaces(graphStartNodeMk)
                .stream()
                .map(Reference::getModelKey)
                .collect(Collectors.toSet());

        logger.info("Got router interface neighbours {}", riNeighbours.toString());

        for (ModelKey neighbour : riNeighbours) {
            if (visitedEntities.contains(neighbour)) {
                continue;
            }
            visitedEntities.add(neighbour);
            // fromEntityMk is kept rather than the interface key, so entities found through a
            // router interface attach to the current from-node.
            addRoutersAndL2s(fromEntityMk, neighbour, visitedEntities, sdWanHelper, graphBuilder, layer3Utils);
        }
    }

    /**
     * The gateway node carries the gateway applet argument, and its link from the edge carries the
     * formatted flow query. Any failure drops both the node and the link.
     */
    private void addGwNodeAndEdge(ModelKey sdwanEdgeMk, GraphBuilder graphBuilder, ModelKey gwMK) {
        try {
            addNode(gwMK, null, graphBuilder, getGatewayAppletArgument(), true, null);
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.setProperty("query", getGatewayEdgeQuery(sdwanEdgeMk, gwMK));
            graphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), gwMK.getKey(), propertyBag);
        } catch (Exception e) {
            logger.error("Error while adding gateway node {} for sdwan edge {}", gwMK, sdwanEdgeMk, e);
        }
    }

    /**
     * Links the central edge to its cluster. If adding fails, neither the cluster node nor the
     * link is added.
     */
    private void addClusterNodeAndEdge(ModelKey sdwanEdgeMk, ModelKey sdwanClusterMk, GraphBuilder topologyGraphBuilder) {
        try {
            addNode(sdwanClusterMk, null, topologyGraphBuilder, null, true, null);
            topologyGraphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), sdwanClusterMk.getKey());
        } catch (Exception e) {
            logger.error("Error while adding cluster node {} for sdwan edge {}", sdwanClusterMk, sdwanEdgeMk, e);
        }
    }

    /**
     * Each peer edge gets a node and a link from the cluster node. A failure on one peer is logged
     * and the loop moves on to the next.
     */
    private void addSDWANEdgeNodesAndEdges(ModelKey sdwanClusterMk, Set<Reference> clusterEdges, GraphBuilder topologyGraphBuilder) {
        for (Reference clusterEdge : clusterEdges) {
            try {
                addNode(clusterEdge.getModelKey(), topologyGraphBuilder);
                topologyGraphBuilder.addDirectedEdge(sdwanClusterMk.getKey(), clusterEdge.getModelKey().getKey());
            } catch (Exception e) {
                logger.error("Error while adding cluster edge node {} for cluster {}", clusterEdge.getModelKey(), sdwanClusterMk, e);
            }
        }
    }

    private String getGatewayEdgeQuery(ModelKey sdwanEdgeMk, ModelKey gwMk) {
        // For example, edge key "k" with start 1000 and end 2000 yields "...srcSdwanEdge.modelKey
        // = 'k'... between timestamp 1000 and timestamp 2000". The start and end values must be
        // integral for the %d slots, or String.format throws.
        return String.format(GW_EDGE_QUERY, sdwanEdgeMk.getKey(), request.getStart(), request.getEnd());
    }

    /**
     * A non-empty name is used as given; otherwise the name is read from the session. If the name
     * is still null or empty, nothing is added and no error is raised, although callers may still
     * add links to that key. Health is only set when the node is unhealthy; otherwise the Node
     * default stands.
     */
    private void addNode(ModelKey modelKey,
                         String name,
                         GraphBuilder graphBuilder,
                         BaseAppletArgument baseAppletArgument,
                         boolean isHealthy,
                         PropertyBag propertyBag) throws Exception {

        String entityName = name;
        if (NullOrEmpty.isTrue(entityName)) {
            entityName = (String) session.retrieve(modelKey, BaseCoreEntity.PropertyName._name.name()).get();
        }
        if (NullOrEmpty.isFalse(entityName)) {
            Group group = createGroup(modelKey, entityName);
            Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(group.id));
            DataContainer container = createContainer(group);
            if (baseAppletArgument != null) {
                container.setAppletArgument(baseAppletArgument);
            }
            node.setData(container);
            if(propertyBag != null) {
                node.setPropertyBag(propertyBag);
            }
            if(!isHealthy) {
                node.setNodeHealth(Health.UNHEALTHY);
            }
            graphBuilder.addNode(node);
        }
    }

    /**
     * Shorter form that always reads the name from the session and sets no applet argument, health
     * or property bag.
     */
    private void addNode(ModelKey modelKey,
                         GraphBuilder graphBuilder) throws Exception {
        String entityName = (String) session.retrieve(modelKey, BaseCoreEntity.PropertyName._name.name()).get();
        if (NullOrEmpty.isFalse(entityName)) {
            Group group = createGroup(modelKey, entityName);
            Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(group.id));
            DataContainer container = createContainer(group);
            node.setData(container);
            graphBuilder.addNode(node);
        }
    }

    /**
     * The Internet node has no model key and is typed as a security-internet object. Its applet
     * argument names the central edge with an empty display name. Unlike most steps, failures here
     * are not caught and leave call().
     */
    private void addInternetNode(ModelKey sdwanEdgeMk, GraphBuilder graphBuilder) {

        Group group = new Group();
        group.id = INTERNET_NODE_ID;
        group.name = "Internet";
        group.modelKey = null;
        group.objectType = ObjectType.SECURITY_INTERNET;
        Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(group.id));
        DataContainer container = createContainer(group);
        container.setAppletArgument(getEdgeInternetAppletArgument(sdwanEdgeMk));
        node.setData(container);
        graphBuilder.addNode(node);

        graphBuilder.addDirectedEdge(sdwanEdgeMk.getKey(), INTERNET_NODE_ID);
    }

    /**
     * Sets the request's time range as a custom selection and the gateway applet id. No entities
     * are attached.
     */
    private BaseAppletArgument getGatewayAppletArgument() {
        BaseAppletArgument appletArgument = new BaseAppletArgument();

        // Set the arguments
        Arguments arguments = new Arguments();
        arguments.setArgumentsType(Arguments.ArgumentsType.APPLET);
        Arguments.Argument argument = new Arguments.Argument();
        argument.setName("APPLET_ARGUMENTS");

        // Set the time selection argument
        TimeSelectionComponentArgument timeArg = new TimeSelectionComponentArgument();
        timeArg.setStart(request.getStart());
        timeArg.setEnd(request.getEnd());
        timeArg.setTimeSelection(TimeSelection.CUSTOM_SELECTION);
        appletArgument.setTimeSelectionComponentArgument(timeArg);
        appletArgument.setId("APPLET_SD_WAN_GATEWAY");
        return appletArgument;
    }

    /**
     * Same time range as the gateway argument, plus the central edge key as the only entity, via
     * setEntities on a fresh list.
     */
    private BaseAppletArgument getEdgeInternetAppletArgument(ModelKey sdwanEdgeMk) {
        BaseAppletArgument appletArgument = new BaseAppletArgument();
        // Set the time selection argument
        TimeSelectionComponentArgument timeArg = new TimeSelectionComponentArgument();
        timeArg.setStart(request.getStart());
        timeArg.setEnd(request.getEnd());
        timeArg.setTimeSelection(TimeSelection.CUSTOM_SELECTION);
        appletArgument.setTimeSelectionComponentArgument(timeArg);

        appletArgument.setId("APPLET_SD_WAN_EDGE_INTERNET");

        // Set the entity relevant for the applet
        EntityKeyName keyScope = new EntityKeyName(sdwanEdgeMk.getKey(), "");
        appletArgument.setEntities(Lists.newArrayList(keyScope));

        return appletArgument;
    }

    /**
     * Gives the combined node the request's time range, the edges applet id and the central edge
     * as its entity, this time with its real name.
     */
    private BaseAppletArgument getCombinedEdgeAppletArgument(ModelKey edgeMk, String edgeName) {
        BaseAppletArgument appletArgument = new BaseAppletArgument();

        // Set the arguments
        Arguments arguments = new Arguments();
        arguments.setArgumentsType(Arguments.ArgumentsType.APPLET);
        Arguments.Argument argument = new Arguments.Argument();
        argument.setName("APPLET_ARGUMENTS");

        // Set the time selection argument
        TimeSelectionComponentArgument timeArg = new TimeSelectionComponentArgument();
        timeArg.setStart(request.getStart());
        timeArg.setEnd(request.getEnd());
        timeArg.setTimeSelection(TimeSelection.CUSTOM_SELECTION);
        appletArgument.setTimeSelectionComponentArgument(timeArg);

        appletArgument.setId("APPLET_SD_WAN_EDGES");

        // Set the entity relevant for the applet
        EntityKeyName edgeEntity = new EntityKeyName (edgeMk.getKey(), edgeName);
        appletArgument.addEntity(edgeEntity);

        return appletArgument;
    }

    /**
     * Uses the key string both as the group id, which becomes the graph node id, and as the model
     * key. ObjectType.valueOf on the numeric type returns null for an unknown number, and
     * createContainer then leaves the object type unset.
     */
    private Group createGroup(ModelKey gwModelKey, String gwName) {
        Group gwGroup = new Group();
        gwGroup.id = gwModelKey.getKey();
        gwGroup.name = gwName;
        gwGroup.modelKey = gwModelKey.getKey();
        gwGroup.objectType = ObjectType.valueOf(gwModelKey.getObjectType());
        return gwGroup;
    }

    /**
     * Always marks the container as a group node and sets each field only when the group has it.
     * Members are added once per key across all member types. For example, the same key listed
     * under two types yields a single DataLeaf.
     */
    private DataContainer createContainer(Group group) {

        DataContainer dc = new DataContainer();
        dc.setGroupNode(true);
        if (group.hasKey()) {
            dc.setModelKey(group.modelKey);
        }
        if (group.objectType != null) {
            dc.setObjectType(group.objectType.getNumber());
        }
        if (group.name != null) {
            dc.setName(group.name);
        }

        //default group includes all members of group
        dc.setIncludeSecondary(false);
        Set<String> uniqMembers = new HashSet<>();
        for (ObjectType memberType : group.members.keySet()) {
            Collection<String> members = group.members.get(memberType);

            for (String member : members) {
                if (!uniqMembers.contains(member)) {
                    uniqMembers.add(member);
                    DataLeaf leaf = new DataLeaf();
                    leaf.setModelKey(member);
                    leaf.setIncludeSecondary(false);
                    dc.addMember(leaf);
                }
            }
        }
        return dc;
    }
}
