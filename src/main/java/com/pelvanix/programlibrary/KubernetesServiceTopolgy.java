/*
 * Builds a connectivity graph for one Kubernetes service. The graph holds the service, its
 * manager, the nodes that run its pods, those nodes' ports, the L2 networks of pods and nodes, the
 * routers above those networks, rules found on the routers and the nodes' compute managers, along
 * with paths from nodes and pods towards a shared unknown-IP end point. call() seeds the service
 * node and hands off to getNodesAndPods. That method first gathers relations into concurrent maps
 * and sets, partly through KubernetesServiceTopologyUtils and QueryRunner, and then writes nodes,
 * edges, properties and paths into the TopologyBuilder given to the constructor. The instance maps
 * l2nToTierRouterMap, tier1ToTier0Map and portEntityMksMap are filled while gathering and read
 * again while drawing and building paths.
 */
package com.pelvanix.programlibrary;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.pelvanix.model.core.utils.PathUtils.pathNode;

import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.kubernetes.KubernetesNode;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.KubernetesNodeDO;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.utils.AppUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a Callable whose result is the same TopologyBuilder passed in, filled in place rather
 * than copied.
 */
public class KubernetesServiceTopolgy implements Callable<TopologyBuilder> {
    private final Logger logger = LoggerFactory.getLogger(KubernetesServiceTopolgy.class);
    private final TopologyBuilder topologyBuilder;
    private final GraphBuilder graphBuilder;
    private final int customerId;
    private final ModelKey serviceMk;
    protected final Schema schema;
    protected final ListeningExecutorService executorService;
    private SearchUtils searchUtils;
    private final SessionUtils sessionUtils;
    /**
     * Property names attached to graph nodes: PODS on Kubernetes node nodes, PORTS on L2 network
     * nodes, NODE_ASSOCIATED on node port nodes and FIREWALL_RULES on router nodes.
     */
    private static final String PODS = "PODS";
    private static final String PORTS = "PORTS";
    private static final String NODE_ASSOCIATED = "node_associated";
    private static final String FIREWALL_RULES = "FIREWALL_RULES";
    /**
     * Maps an L2 network key to the router it connects to. getL2NetworkToTierRouter fills it for
     * both node and pod networks, and it is read when drawing L2-to-router edges, collecting
     * routers for rules and events, and building paths.
     */
    private ConcurrentHashMap<ModelKey, ModelKey> l2nToTierRouterMap = new ConcurrentHashMap<>();
    /**
     * Maps a port key to the entity that owns it. The helpers fill it from pods and nodes, and
     * addPortsToNodesInGraph needs an entry for every node port.
     */
    private ConcurrentHashMap<ModelKey, ModelKey> portEntityMksMap = new ConcurrentHashMap<>();
    /**
     * Maps a tier-1 router key to its tier-0 router key; the values are the tier-0 routers that
     * paths pass through.
     */
    private ConcurrentHashMap<ModelKey, ModelKey> tier1ToTier0Map = new ConcurrentHashMap<>();
    /**
     * Holds the service's manager key, added in getNodesAndPods; addNodeToVCNSXEdge links each
     * node to the first key it iterates from this set.
     */
    private Set<ModelKey> nsxtManagerMk = new HashSet<>();
    /**
     * Filled by getKubernetesMasterNodes; this class only logs its size.
     */
    private Set<ModelKey> masterNodes = new HashSet<>();
    /**
     * Common end point of every path built in addPath. It is built from the customer id, the
     * UNKNOWN_IP_ADDRESS object type and id 0, and it is added as a graph node before any path is
     * built.
     */
    private final ModelKey unknownIpAddress;
    private final KubernetesServiceTopologyUtils kubernetesServiceTopologyUtils;
    private final QueryRunner queryRunner;
    private final AppUtils appUtils;
    private final IReadSession session;


    /**
     * Rejects a null graph identifier or one with no objects of interest. Only the first object of
     * interest is used, and it is taken as the service key.
     */
    public KubernetesServiceTopolgy(GraphIdentifier<ModelKey> graphIdentifier,
                                  IReadSession session,
                                  TopologyBuilder topologyBuilder,
                                  Schema schema,
                                  ListeningExecutorService executor) {

        checkNotNull(graphIdentifier, "empty graph id");
        checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");
        this.session = session;
        this.topologyBuilder = topologyBuilder;
        // Graph edits go through the builder owned by topologyBuilder, so they appear in the
        // result of call().
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        this.customerId = graphIdentifier.getCustomerId();
        this.serviceMk = objs.get(0);
        this.schema = schema;
        this.executorService = executor;
        this.sessionUtils = new SessionUtils(session);
        unknownIpAddress =  new ModelKey(customerId, ObjectType.UNKNOWN_IP_ADDRESS.getNumber(), 0L);
        // A failure while setting up search is only logged, so construction still completes and
        // searchUtils keeps its prior value.
        try {
            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
            DataModel dataModel = DataModelFactory.createFromResources();
            this.searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient, false);
        }  catch (Exception e) {
            CommonUtils.logException(logger, e, "Error building searchUtils");
        }
        appUtils = new AppUtils(session);
        queryRunner = new QueryRunner();
        // Created last because it needs searchUtils, queryRunner and graphBuilder; it shares them
        // with this object, so its additions land in the same graph.
        kubernetesServiceTopologyUtils = new KubernetesServiceTopologyUtils(sessionUtils, graphBuilder, searchUtils, queryRunner, session, customerId, executorService);
    }

    /**
     * Registers the service key as the graph id and first node before anything else is drawn.
     * Errors inside getNodesAndPods do not escape; the builder is returned carrying the error
     * properties instead.
     */
    @Override
    public TopologyBuilder call() throws Exception {
        Stopwatch stopWatch = Stopwatch.createStarted();
        graphBuilder.setIds(Collections.singletonList(serviceMk.getKey()));
        graphBuilder.addNode(serviceMk.getKey(), getPropertyBag());
        getNodesAndPods();
        // The elapsed time is read before stop(), so the logged value covers the whole build.
        logger.info("Time taken for graph computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();
        return topologyBuilder;
    }

    /**
     * Works in two phases. First it gathers the service's pods through a query, the pods' ports
     * and nodes, then node-side and pod-side network and router data. Then it draws edges in an
     * order that ensures each edge's end nodes were added earlier, builds paths and attaches rule
     * and event data. Each local map or set below is passed to the helpers, which fill it.
     */
    private void getNodesAndPods() {
        // node to set of pods Map
        ConcurrentHashMap<ModelKey, Set<ModelKey>> nodeToPodMap = new ConcurrentHashMap<>();
        // node model keys
        ConcurrentHashSet<ModelKey> nodeMks = new ConcurrentHashSet<>();
        // Pods to port entities model keys
        ConcurrentHashSet<ModelKey> podsPortMks = new ConcurrentHashSet<>();
        // Nodes to port entities model keys
        ConcurrentHashSet<ModelKey> nodesPortMks = new ConcurrentHashSet<>();
        // Pods port to L2Network models keys Map
        ConcurrentHashMap<ModelKey , ModelKey> podsl2nMksMap = new ConcurrentHashMap<>();
        // Nodes port to L2 Network Map
        ConcurrentHashMap<ModelKey, ModelKey> nodesl2nMksMap = new ConcurrentHashMap<>();
        // Node to Compute Managed along with NSXT model keys
        ConcurrentHashMap<ModelKey, ModelKey> nodesVcMksMap = new ConcurrentHashMap<>();
        // Pods port to teir1 routers model keys
        ConcurrentHashSet<ModelKey> podsTier1RouterMks = new ConcurrentHashSet<>();
        // Nodes port to teir1 routers model keys
        ConcurrentHashSet<ModelKey> nodesTier1RouterMks = new ConcurrentHashSet<>();
        // Overall tier0 routers models keys
        ConcurrentHashSet<ModelKey> tier0RouterMks = new ConcurrentHashSet<>();
        // L2 Network to Pods port model keys
        ConcurrentHashMap<ModelKey, Set<ModelKey>> l2nToPodsPortMap = new ConcurrentHashMap<>();
        // L2 Network to Nodes port model keys
        ConcurrentHashMap<ModelKey, Set<ModelKey>> l2nToNodesPortMap = new ConcurrentHashMap<>();
        // Overall tier0 and tier1 routers models keys to populate Firewall and Nat Rule for those routers
        ConcurrentHashSet<ModelKey> tierRouters = new ConcurrentHashSet<>();

        try {
            // Loads the service by key with its canonical properties. At least one entity must
            // come back, because iterator().next() is taken twice; an empty result throws and ends
            // up in the catch below.
            Iterable<KubernetesService> serviceEntites = sessionUtils.<KubernetesService>getEntities(Stream.of(serviceMk).collect(Collectors.toSet()),
                BaseCoreEntity.PropertyName._canonical.name()).get();
            // add NSXT Manager to the graph
            graphBuilder.addNode(serviceEntites.iterator().next().getManager().getModelKey().getKey());
            nsxtManagerMk.add(serviceEntites.iterator().next().getManager().getModelKey());
            // query the pods of the service
            Set<ModelKey> podsMks = queryRunner.runQuery(getPodsQuery(serviceMk.getKey()), searchUtils, customerId, session.getSessionInitTime());
            // populate the pods port and nodes model keys from the Pods Mks
            kubernetesServiceTopologyUtils.populatePortsAndNodesFromPods(podsMks,  nodeToPodMap, nodeMks, podsPortMks, portEntityMksMap);

            // Node data is gathered before pod data. Both calls add to the shared tier0RouterMks,
            // l2nToTierRouterMap and tier1ToTier0Map, so those hold the union of node-side and
            // pod-side results.
            getNodesData(nodeMks, nodesPortMks, nodesVcMksMap, l2nToNodesPortMap, nodesl2nMksMap, nodesTier1RouterMks, tier0RouterMks);

            getPodsData(podsPortMks, podsl2nMksMap, l2nToPodsPortMap, podsTier1RouterMks, tier0RouterMks);

            // The sorted copy only sets the order in which node nodes are added; addPath below
            // still receives the unsorted nodeToPodMap.
            Map<ModelKey, Set<ModelKey>> sortedNodeToPodMap = kubernetesServiceTopologyUtils.sortNodeToPodMap(nodeToPodMap);
            addServiceEdgeToNodeInGraph(sortedNodeToPodMap);
            // Needs the node nodes added just above, since each port is linked to its owning node.
            addPortsToNodesInGraph(nodesPortMks);
            addServiceToL2EdgeInGraph(l2nToPodsPortMap, l2nToNodesPortMap);
            // Runs after the L2 nodes exist, and before tier-to-tier edges so the tier-1 routers
            // are already nodes.
            addL2ToTierRouterEdgeInGraph(l2nToTierRouterMap);
            addTierToTierRouterEdgeInGraph(tier1ToTier0Map);
            kubernetesServiceTopologyUtils.getKubernetesMasterNodes(nodesl2nMksMap, masterNodes, nsxtManagerMk);
            // The unknown-IP node has to exist before addPath builds paths that end at it.
            graphBuilder.addNode(unknownIpAddress.getKey());
            addPathFromTierToPhysicalInGraph(podsMks, nodeMks, nodesl2nMksMap, podsl2nMksMap, nodeToPodMap, tier0RouterMks);
            addNodeToVCNSXEdge(nodesVcMksMap);
            // Routers for rule and event lookup are the values of both router maps. All of them
            // were added as graph nodes above, which addRouterToFirewallEdgeInGraph and
            // addEventsToRouterAndService rely on when they call getNode.
            tierRouters.addAll(l2nToTierRouterMap.values());
            tierRouters.addAll(tier1ToTier0Map.values());
            Map<ModelKey, Set<ModelKey>> routerToFirewallRuleMap = kubernetesServiceTopologyUtils.getFirewallAndNatRuleOnRouters(tierRouters);
            addRouterToFirewallEdgeInGraph(routerToFirewallRuleMap);
            addEventsToRouterAndService(tierRouters);
            // Runs last, when each node's property bag exists from addServiceEdgeToNodeInGraph.
            nodeMks.forEach(nodeMK -> kubernetesServiceTopologyUtils.genericResponsePropertyBagForNodes(serviceMk.getKey(), nodeMK.getKey(), graphBuilder.getNode(nodeMK.getKey()).getPropertyBag()));

            logger.info("Size of nodeToPod Map {}", nodeToPodMap.size());
            logger.info("Size of ports of nodes Mks {}", nodesPortMks.size());
            logger.info("Size of l2n to PodsPort Map {}", l2nToPodsPortMap.size());
            logger.info("Size of l2n to NodesPort Map {}", l2nToNodesPortMap.size());
            logger.info("Size of node Mks {}", nodeMks.size());
            logger.info("Size of l2n to TierRouter Map {}", l2nToTierRouterMap.size());
            logger.info("Size of tier1 to Tier0 Map {}", tier1ToTier0Map.size());
            logger.info("Size of Master nodes {}", masterNodes.size());
            logger.info("Size of kubernetes pods {}", podsMks.size());

        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Error while computing topology for Kubernetes Service " + serviceMk);
            topologyBuilder.addProperty("ERROR_MESSAGE", "Unable to load topology as " + e.getMessage());
            topologyBuilder.addProperty("ERROR_CODE", Integer.toString(5000));
        }
    }

    /**
     * Passes the open-problem query template and each router's key, then the service's key, to the
     * helper, which works on that node's property bag. Every router must already be a graph node,
     * or getNode has nothing to return.
     */
    private void addEventsToRouterAndService(Set<ModelKey> tierRouters) {
        tierRouters.forEach(tierRouter -> {
            kubernetesServiceTopologyUtils.genericResponsePropertyBag("Open Problem where relatedEntities.modelKey.key = '%s'", tierRouter.getKey(), graphBuilder.getNode(tierRouter.getKey()).getPropertyBag());
        });

        kubernetesServiceTopologyUtils.genericResponsePropertyBag("Open Problem where relatedEntities.modelKey.key = '%s'", serviceMk.getKey(), graphBuilder.getNode(serviceMk.getKey()).getPropertyBag());
    }

    /**
     * For each router, adds each rule as a node with an edge to the router, then stores the
     * router's whole rule key list as FIREWALL_RULES on the router node. A router with an empty
     * set gets only an empty list property.
     */
    private void addRouterToFirewallEdgeInGraph(Map<ModelKey, Set<ModelKey>> routerToFirewallRuleMap) {
        for (Map.Entry<ModelKey, Set<ModelKey>> entry : routerToFirewallRuleMap.entrySet()) {
            for (ModelKey firewallMk : entry.getValue()) {
                graphBuilder.addNode(firewallMk.getKey());
                graphBuilder.addUndirectedEdge(entry.getKey().getKey(), firewallMk.getKey(), Edge.EdgeRelationship.CONNECTIVITY);
            }
            graphBuilder.getNode(entry.getKey().getKey()).getPropertyBag().getProperties().add(new PropertyBag.PropertyObject(FIREWALL_RULES, new ArrayList<>(entry.getValue())));
        }
    }

    /**
     * Links each Kubernetes node to its compute manager, adding that manager node only once even
     * when several nodes share it, and also to the manager held in nsxtManagerMk. An empty
     * nsxtManagerMk makes iterator().next() throw.
     */
    private void addNodeToVCNSXEdge(Map<ModelKey, ModelKey> nodesVcMksMap) {
        for (Map.Entry<ModelKey, ModelKey> entry : nodesVcMksMap.entrySet()) {
            if(!graphBuilder.isNodeExist(entry.getValue().getKey())) {
                graphBuilder.addNode(entry.getValue().getKey());
            }
            graphBuilder.addUndirectedEdge(entry.getKey().getKey(), entry.getValue().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
            graphBuilder.addUndirectedEdge(entry.getKey().getKey(), nsxtManagerMk.iterator().next().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
    }

    /**
     * Looks for the hops beyond the tier-0 routers, then builds node and pod paths through
     * addPath. When pods exist, it asks appUtils for logical paths from only the first pod in the
     * set's iteration order to unknownIpAddress. Each path found triggers a full addPath round, so
     * two logical paths yield two copies of every node and pod path.
     */
    private void addPathFromTierToPhysicalInGraph(Set<ModelKey> podsMks, Set<ModelKey> nodeMks, Map<ModelKey, ModelKey> nodesl2nMksMap, Map<ModelKey , ModelKey> podsl2nMksMap, Map<ModelKey, Set<ModelKey>> nodeToPodMap, Set<ModelKey> tier0RouterMks) throws Exception {
        List<ObjectType> objectTypes = Lists.newArrayList(ObjectType.LOGICAL_ROUTER);
        // Passed to getSwitchPortsFromPath to keep logical routers; the stream filter below
        // applies the same test to the returned set.
        Predicate<ModelKey> addRouters = mk -> mk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE;
        List<Path> pathList = new ArrayList<>();
        if(podsMks != null && podsMks.size() != 0) {
            // Get path from any pod to the unknown IP address
            pathList = appUtils.getLogicalPath(podsMks.iterator().next(), unknownIpAddress, logger);
        }
        for (Path path : pathList) {
            Set<ModelKey> modelKeyList = appUtils.getSwitchPortsFromPath(path, objectTypes, logger, addRouters);
            List<ModelKey> filteredRouterMk = modelKeyList.stream().filter(mk -> mk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE).collect(Collectors.toList());
            Iterable<LogicalRouter> logicalRouters = sessionUtils.<LogicalRouter>getEntities(filteredRouterMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            // The final false argument marks that real path routers are supplied.
            kubernetesServiceTopologyUtils.getPathFromTier0ToVCAndNSXT(tier0RouterMks, nsxtManagerMk, unknownIpAddress, logicalRouters, false);
            addPath(nodeMks, logicalRouters, nodesl2nMksMap, podsl2nMksMap, nodeToPodMap);
        }

        // Fallback when there are no pods or no logical path was found: the gathered tier-0
        // routers are loaded instead and true is passed. addPath then finds physical hops only if
        // these routers pass addPhysicalPath's checks.
        if(pathList.size() == 0) {
            logger.info("Path size is zero for kubernetes service {}", serviceMk);
            Iterable<LogicalRouter> logicalRouters = sessionUtils.<LogicalRouter>getEntities(tier0RouterMks, BaseCoreEntity.PropertyName._canonical.name()).get();
            kubernetesServiceTopologyUtils.getPathFromTier0ToVCAndNSXT(tier0RouterMks, nsxtManagerMk, unknownIpAddress, logicalRouters, true);
            addPath(nodeMks, logicalRouters, nodesl2nMksMap, podsl2nMksMap, nodeToPodMap);
        }

    }

    /**
     * Adds each tier-0 router as a node marked is_physical false and links it to its tier-1
     * router. A tier-0 shared by several tier-1 routers gets addNode once per entry.
     */
    private void addTierToTierRouterEdgeInGraph(ConcurrentHashMap<ModelKey, ModelKey> tier1ToTier0Map) {
        for (Map.Entry<ModelKey, ModelKey> entry : tier1ToTier0Map.entrySet()) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.getProperties().add(new PropertyBag.PropertyObject("is_physical", false));
            graphBuilder.addNode(entry.getValue().getKey(), propertyBag);
            graphBuilder.addUndirectedEdge(entry.getKey().getKey(), entry.getValue().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
    }

    /**
     * Adds each router reached from an L2 network as a node marked is_physical false and links it
     * to that network.
     */
    private void addL2ToTierRouterEdgeInGraph(ConcurrentHashMap<ModelKey, ModelKey> l2nToTierRouterMap) {
        for (Map.Entry<ModelKey, ModelKey> entry : l2nToTierRouterMap.entrySet()) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.getProperties().add(new PropertyBag.PropertyObject("is_physical", false));
            graphBuilder.addNode(entry.getValue().getKey(), propertyBag);
            graphBuilder.addUndirectedEdge(entry.getKey().getKey(), entry.getValue().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
    }

    /**
     * Adds a node for each L2 network with a PORTS list of the ports seen on it, and links the
     * network directly to the service. Pod-side networks are handled first, then node-side ones.
     */
    private void addServiceToL2EdgeInGraph(Map<ModelKey, Set<ModelKey>> l2nToPodsPortMap, Map<ModelKey, Set<ModelKey>> l2nToNodesPortMap) {
        for (Map.Entry<ModelKey, Set<ModelKey>> entry : l2nToPodsPortMap.entrySet()) {
            graphBuilder.addNode(entry.getKey().getKey(), getPropertyBag());
            graphBuilder.getNode(entry.getKey().getKey()).getPropertyBag().getProperties().add(new PropertyBag.PropertyObject(PORTS, new ArrayList<>(entry.getValue())));
            graphBuilder.addUndirectedEdge(serviceMk.getKey(), entry.getKey().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
        for (Map.Entry<ModelKey, Set<ModelKey>> entry : l2nToNodesPortMap.entrySet()) {
            graphBuilder.addNode(entry.getKey().getKey(), getPropertyBag());
            graphBuilder.getNode(entry.getKey().getKey()).getPropertyBag().getProperties().add(new PropertyBag.PropertyObject(PORTS, new ArrayList<>(entry.getValue())));
            graphBuilder.addUndirectedEdge(serviceMk.getKey(), entry.getKey().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
    }

    /**
     * Adds each node port with NODE_ASSOCIATED set to its owner's key and links it to that owner.
     * A port missing from portEntityMksMap makes get return null, so getKey throws and
     * getNodesAndPods records the error.
     */
    private void addPortsToNodesInGraph(ConcurrentHashSet<ModelKey> nodesPortMks) {
        nodesPortMks.forEach(nodePort ->
        {
            PropertyBag propertyBagPort = new PropertyBag();
            propertyBagPort.getProperties().add(new PropertyBag.PropertyObject(NODE_ASSOCIATED, portEntityMksMap.get(nodePort).getKey()));
            graphBuilder.addNode(nodePort.getKey(), propertyBagPort);
            graphBuilder.addUndirectedEdge(portEntityMksMap.get(nodePort).getKey(), nodePort.getKey(), Edge.EdgeRelationship.CONNECTIVITY);                       });
    }

    /**
     * Adds one node per Kubernetes node in the map's iteration order, stores its pod keys as PODS,
     * and links it to the service.
     */
    private void addServiceEdgeToNodeInGraph(Map<ModelKey, Set<ModelKey>> sortedNodeToPodMap) {
        for (Map.Entry<ModelKey, Set<ModelKey>> entry: sortedNodeToPodMap.entrySet()) {
            graphBuilder.addNode(entry.getKey().getKey(), getPropertyBag());
            PropertyBag propertyBag = graphBuilder.getNode(entry.getKey().getKey()).getPropertyBag();
            propertyBag.getProperties().add(new PropertyBag.PropertyObject(PODS, new ArrayList<>(entry.getValue())));
            graphBuilder.addUndirectedEdge(serviceMk.getKey(), entry.getKey().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
        }
    }

    /**
     * Builds the pod lookup query for a service key. For example, key "S1" yields "Kubernetes Pod
     * where Kubernetes Services.modelkey = 'S1'".
     */
    public String getPodsQuery(String serviceMk) {

        String query = "Kubernetes Pod where Kubernetes Services.modelkey = '%s'";
        return String.format("Kubernetes Pod where Kubernetes Services.modelkey = '%s'", serviceMk);
    }

    /**
     * Finds the L2 networks of the pod ports, then the routers above them. The L2 step must come
     * first because the router step reads podsl2nMksMap. It always returns true.
     */
    private boolean getPodsData(ConcurrentHashSet<ModelKey> podsPortMks, ConcurrentHashMap<ModelKey , ModelKey> podsl2nMksMap, ConcurrentHashMap<ModelKey, Set<ModelKey>> l2nToPodsPortMap, ConcurrentHashSet<ModelKey> podsTier1RouterMks, ConcurrentHashSet<ModelKey> tier0RouterMks) throws Exception {
        Stopwatch stopWatch = Stopwatch.createStarted();
        kubernetesServiceTopologyUtils.populatePortsAndL2Network(podsPortMks, l2nToPodsPortMap, podsl2nMksMap, portEntityMksMap);
        kubernetesServiceTopologyUtils.getL2NetworkToTierRouter(podsl2nMksMap, podsTier1RouterMks, tier0RouterMks, l2nToTierRouterMap, tier1ToTier0Map);
        logger.info("Time taken for pods computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();
        return true;
    }

    /**
     * Node-side counterpart of getPodsData, with extra steps for node ports and compute managers;
     * it also always returns true.
     */
    private boolean getNodesData(ConcurrentHashSet<ModelKey> nodeMks, ConcurrentHashSet<ModelKey> nodesPortMks, ConcurrentHashMap<ModelKey, ModelKey> nodesVcMksMap, ConcurrentHashMap<ModelKey, Set<ModelKey>> l2nToNodesPortMap, ConcurrentHashMap<ModelKey, ModelKey> nodesl2nMksMap, ConcurrentHashSet<ModelKey> nodesTier1RouterMks, ConcurrentHashSet<ModelKey> tier0RouterMks) throws Exception {

        Stopwatch stopWatch = Stopwatch.createStarted();
        // Get the nodes entities from the nodes mks
        Iterable<KubernetesNode> nodeEntities = sessionUtils.<KubernetesNode>getEntities(nodeMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Get the ports from the nodes
        kubernetesServiceTopologyUtils.getPortsFromNodes(nodeEntities, nodesPortMks, portEntityMksMap);
        // Get the Kubernetes Node Denormalized object from the nodes
        ConcurrentHashSet<KubernetesNodeDO> kubernetesNodeDO = kubernetesServiceTopologyUtils.getKubernetesNodesDO(nodeMks);
        // Get the compute manager from kubernetes node denormalised object
        kubernetesServiceTopologyUtils.getVCFromNodes(kubernetesNodeDO, nodesVcMksMap);
        // Populate ports and l2network from nodes
        kubernetesServiceTopologyUtils.populatePortsAndL2Network(nodesPortMks, l2nToNodesPortMap, nodesl2nMksMap, portEntityMksMap);
        // Get L2Network to teir1 router and tier1 rotuer to tier-0 router relation
        kubernetesServiceTopologyUtils.getL2NetworkToTierRouter(nodesl2nMksMap, nodesTier1RouterMks, tier0RouterMks, l2nToTierRouterMap, tier1ToTier0Map);
        logger.info("Time taken for nodes computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();

        return true;
    }

    /**
     * Returns a new empty bag on every call, so nodes and paths never share one property list.
     */
    private PropertyBag getPropertyBag() {
        return new PropertyBag();
    }

    /**
     * Builds one path per node and one per distinct pod L2 network on that node, each ending at
     * unknownIpAddress. A missing link marks the path partial and skips every later hop, since the
     * next lookup needs the key just found. For example, node N with pods P1 and P2 on network A
     * and P3 on network B yields three paths: N's own path, one starting at P1 or P2, and one
     * starting at P3. Each pod path carries its node key as a NODE property.
     */
    private void addPath(Set<ModelKey> nodeMks, Iterable<LogicalRouter> logicalRouters, Map<ModelKey, ModelKey> nodesl2nMksMap, Map<ModelKey , ModelKey> podsl2nMksMap, Map<ModelKey, Set<ModelKey>> nodeToPodMap) {
        for(ModelKey nodeMk : nodeMks) {
            Path path = new Path();
            ModelKey tier1RouterMk = null;
            ModelKey l2Mk = null;
            path.addPathNode(pathNode(nodeMk));
            // No L2 network for the node leaves l2Mk null, so the router checks below also fail
            // and the path stays partial.
            if (nodesl2nMksMap.containsKey(nodeMk)) {
                l2Mk = nodesl2nMksMap.get(nodeMk);
                path.addPathNode(pathNode(l2Mk));
            }else {
                path.setPartial(true);
            }
            if(l2Mk != null && l2nToTierRouterMap.containsKey(l2Mk)) {
                tier1RouterMk = l2nToTierRouterMap.get(l2Mk);
                path.addPathNode(pathNode(tier1RouterMk));
            }else {
                path.setPartial(true);
            }

            if (tier1RouterMk != null && tier1ToTier0Map.containsKey(tier1RouterMk)) {
                ModelKey tier0Mk = tier1ToTier0Map.get(tier1RouterMk);
                path.addPathNode(pathNode(tier0Mk));
                // Physical hops are appended only when a tier-0 router was reached.
                addPhysicalPath(logicalRouters, tier0Mk, path);
            }else {
                path.setPartial(true);
            }
            path.addPathNode(pathNode(unknownIpAddress));
            topologyBuilder.addPath(path);
            // nodeToPodMap must hold an entry for every key in nodeMks; otherwise podsMks is null
            // and forEach throws.
            Set<ModelKey> podsMks = nodeToPodMap.get(nodeMk);
            Set<ModelKey> l2nMksSet = new HashSet<>();
            podsMks.forEach(podMk -> {
                // A pod with no L2 mapping adds null to the set, so those pods are grouped under a
                // null network.
                ModelKey l2nMk = podsl2nMksMap.get(podMk);
                l2nMksSet.add(l2nMk);
            });
            for(ModelKey l2nMk : l2nMksSet) {
                Path pathfromPod = new Path();
                ModelKey t1RouterMk = null;
                // Takes the first pod in the set's iteration order whose L2 network equals l2nMk;
                // Objects.equals also matches the null group.
                pathfromPod.addPathNode(pathNode(podsMks.stream().filter(podMk -> Objects.equals(podsl2nMksMap.get(podMk), l2nMk)).findFirst().get()));
                pathfromPod.addPathNode(pathNode(l2nMk));
                if (l2nToTierRouterMap.containsKey(l2nMk)) {
                    t1RouterMk = l2nToTierRouterMap.get(l2nMk);
                    pathfromPod.addPathNode(pathNode(l2nToTierRouterMap.get(l2nMk)));
                }else {
                    pathfromPod.setPartial(true);
                }
                if (t1RouterMk != null && tier1ToTier0Map.containsKey(t1RouterMk)) {
                    ModelKey tier0Mk = tier1ToTier0Map.get(t1RouterMk);
                    pathfromPod.addPathNode(pathNode(tier0Mk));
                    addPhysicalPath(logicalRouters, tier0Mk, pathfromPod);
                }else {
                    pathfromPod.setPartial(true);
                }
                PropertyBag propertyBag = getPropertyBag();
                propertyBag.getProperties().add(new PropertyBag.PropertyObject("NODE", nodeMk));
                pathfromPod.setPropertyBag(propertyBag);
                pathfromPod.addPathNode(pathNode(unknownIpAddress));
                topologyBuilder.addPath(pathfromPod);
            }
        }
    }

    /**
     * Walks the routers in iteration order and appends hops found after the tier-0 service router
     * whose parent VRF is tier0Mk. That matching router itself is not appended. After it,
     * distributed routers are skipped, and every other router is appended, whether it is a tier-0
     * service router under another parent or a physical hop. For example, [T1, T0-SR(tier0Mk), DR,
     * X, Y] appends X then Y. If no router matches, the path is left unchanged.
     */
    private void addPhysicalPath(Iterable<LogicalRouter> logicalRouters, ModelKey tier0Mk, Path path) {
        boolean foundFirstT0 = false;
        for (LogicalRouter logicalRouter : logicalRouters) {
            // The foundFirstT0 check means only the first match starts the walk; a later router
            // with the same parent falls through to the else branch below.
            if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER.getNumber()) && logicalRouter.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER.getNumber()) && logicalRouter.getParentVrf() != null && logicalRouter.getParentVrf().getModelKey().equals(tier0Mk) && foundFirstT0 == false) {
                logger.info("Found T0 in path");
                foundFirstT0 = true;
            } else if (foundFirstT0) {
                if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER.getNumber())) {
                    logger.info("Ignore the DR Logical Router in path {}", logicalRouter.getModelKey());
                    continue;
                } else if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER.getNumber()) && logicalRouter.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER.getNumber()) && logicalRouter.getParentVrf() != null && !logicalRouter.getParentVrf().getModelKey().equals(tier0Mk)) {
                    logger.info("Found Tier-0 in path {}", logicalRouter.getModelKey());
                    path.addPathNode(pathNode(logicalRouter));
                    continue;
                } else {
                    logger.info("Found physical in path {}", logicalRouter.getModelKey());
                    path.addPathNode(pathNode(logicalRouter));
                }
            }
        }
    }

}
