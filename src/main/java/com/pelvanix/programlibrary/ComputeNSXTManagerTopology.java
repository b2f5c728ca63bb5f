/*
 * Builds the topology graph for one NSX-T manager as a Callable run by a caller-supplied executor:
 * call times the work, fills the GraphBuilder taken from the TopologyBuilder, and returns that
 * same TopologyBuilder with the timings attached. createTopology first loads the manager and puts
 * its version, VIP, name and events in the graph's property bag. It then adds either
 * management-node group nodes or controller nodes, depending on a version check. Next it submits
 * one query task per category node to the executor and waits for the categories that form edges.
 * It links each data source or VC node to its pod or VM node, and finally waits for the remaining
 * categories.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class builds the topology graph of an nsxt manager and exposes it through the topology builder
 *
 */
public class ComputeNSXTManagerTopology implements Callable<TopologyBuilder> {

    private final Logger logger = LoggerFactory.getLogger(ComputeNSXTManagerTopology.class);
    private final IReadSession session;
    private final TopologyBuilder topologyBuilder;
    private final NSXTTopologyService nsxtTopologyService;
    /**
     * Key of the first object of interest; every query in createTopology is scoped to this
     * manager, either by its key or, for data source queries, by the manager's name.
     */
    private final ModelKey nsxtManagerMK;
    private final ResourceManager resourceManager;
    /**
     * Taken from topologyBuilder, so the nodes, edges, ids, properties and errors written here end
     * up in the builder that call returns. The addNode tasks write to it from executor threads.
     */
    private final GraphBuilder graphBuilder;
    /**
     * Property keys set on the manager's own graph-level property bag in createTopology.
     */
    public static final String VERSION_KEY = "VERSION";
    public static final String NAME = "NAME";
    public static final String VIP_KEY = "VIP";
    public static final String NOT_SET = "NOT_SET";
    private final SessionUtils sessionUtils;
    /**
     * Node names for the category nodes; getNodeId derives node ids from these names and the
     * undirected edges refer to the same names, so a change here must stay consistent with both.
     */
    public static final String ESXI_KEY = "ESXI";
    public static final String EDGE_CLUSTER_KEY = "EDGE_CLUSTER";
    public static final String FIREWALL_KEY = "FIREWALL";
    public static final String NSGROUP_KEY = "NSGROUP";
    public static final String L2_NW_KEY = "L2_NETWORK";
    public static final String COMPUTE_MANAGED_VMS_KEY = "COMPUTE_MANAGED_VMS";
    public static final String VC_KEY = "VC";
    public static final String PKS_PODS_KEY = "PKS_PODS";
    public static final String PKS_KEY = "PKS";
    public static final String OPENSHIFT_PODS_KEY = "OPENSHIFT_PODS";
    public static final String OPENSHIFT_DS_KEY = "OPENSHIFT";
    public static final String NATIVE_K8S_PODS_KEY = "NATIVE_PODS";
    public static final String NATIVE_K8S_DS_KEY = "NATIVE_K8S";
    public static final String STANDALONE_VMS_KEY = "STANDALONE_VMS";
    /**
     * Runs each category query task; it is supplied by the caller and is not shut down here.
     */
    private final ListeningExecutorService executor;

    /**
     * Only the first object of interest is used as the manager, and any others are ignored. A null
     * identifier fails with NullPointerException and an empty list with IllegalArgumentException,
     * before any service is created.
     */
    public ComputeNSXTManagerTopology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
        TopologyBuilder topologyBuilder, ListeningExecutorService graphExecutor, SearchUtils searchUtils) {
        super();
        Preconditions.checkNotNull(graphIdentifier, "empty graph nsxtManagerMK");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 1, "at least 1 object of interest");
        this.resourceManager = FunctionLibraryQueryParams.getResourceManager();
        this.session = session;
        this.topologyBuilder = topologyBuilder;
        this.nsxtManagerMK = graphIdentifier.getObjectsOfInterest().get(0);
        // The service is scoped to the manager's customer id and is shared by every query task in
        // createTopology.
        this.nsxtTopologyService = new NSXTTopologyService(nsxtManagerMK.getCustomerId(), session, searchUtils);
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.sessionUtils = new SessionUtils(session);
        this.executor = graphExecutor;
    }

    @Override
    public TopologyBuilder call() throws Exception {
        TimeTracker tracker = new TimeTracker();
        tracker.start("compute_topology");
        createTopology(tracker);
        tracker.stop("compute_topology");
        logger.info("For nsxtManager: {}, Time taken for graph computation is \n{}", nsxtManagerMK.getKey(), tracker.toString());
        // The tracker carries both the overall span and the per-phase spans from createTopology,
        // and is attached to the builder for the caller.
        topologyBuilder.setTimetracker(tracker);
        return topologyBuilder;
    }

    private void createTopology(TimeTracker tracker) throws ExecutionException, InterruptedException {
        // fetch nsxt manager.
        tracker.start("manager_properties_setup");
        // Loads the manager's canonical entity; the cast assumes the key refers to an NSXTManager,
        // and a failure here ends the whole computation.
        NSXTManager nsxtManager = (NSXTManager) session.get(nsxtManagerMK,
            BaseCoreEntity.PropertyName._canonical.name()).get();
        //set the ids
        graphBuilder.setIds(Arrays.asList(nsxtManagerMK.getKey()));
        // The manager's attributes go on the graph-level property bag, not on a node.
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.setProperty(VERSION_KEY, nsxtManager.getVersion());
        // When the manager has no VIP, or IpAddressUtils reports its IP as the default address,
        // VIP is still written, but with a null value.
        if (nsxtManager.getVip() != null && !IpAddressUtils.isDefaultIp(nsxtManager.getVip().getIpAddress())) {
            propertyBag.setProperty(VIP_KEY, nsxtManager.getVip().getIpAddress());
        } else {
            propertyBag.setProperty(VIP_KEY, null);
        }
        propertyBag.setProperty(NAME, nsxtManager.getName());
        // Adds the manager's events into the same bag before the bag is attached to the graph.
        nsxtTopologyService.getAllEventsOnEntity(nsxtManagerMK, propertyBag);
        graphBuilder.setPropertyBag(propertyBag);
        tracker.stop("manager_properties_setup");
        // Cluster membership is best effort: any exception from either branch, including a failed
        // entity fetch or a null controller reference, becomes an NSXT_MP_CLUSTER_FETCH_ERROR on
        // the graph. The rest of the topology is still built.
        try {
            tracker.start("mp_cluster_related_time");
            // When versionGreaterOrEqual returns true for "2.4" and the manager's version,
            // management nodes become group nodes; otherwise controllers become plain nodes.
            if (CommonUtils.versionGreaterOrEqual("2.4", nsxtManager.getVersion()))
                createMPClusterNodes(nsxtManager);
            else
                createControllerClusterNodes(nsxtManager);
            tracker.stop("mp_cluster_related_time");
        } catch (Exception e) {
            logger.error("Failed to fetch cluster details for managerID {} : {}", nsxtManagerMK.getKey(), e.getMessage());
            Graph.Error error = new Graph.Error(Graph.ErrorStatus.NSXT_MP_CLUSTER_FETCH_ERROR);
            error.addProperty("ERROR", e.getMessage());
            graphBuilder.setError(error);
        }
        // Tasks are split by whether their node takes part in an edge, so edges can be added once
        // those nodes exist without waiting for the other categories.
        List<ListenableFuture<?>> futuresForNonEdges = new ArrayList<>();
        List<ListenableFuture<?>> furutesForEdges = new ArrayList<>();
        tracker.start("time_to_fetch_edges");
        // Compute-managed VMs are those whose NSX manager and whose VC's associated manager are
        // both this manager; the standalone category uses the same query with != on the VC side.
        furutesForEdges.add(executor.submit(() -> addNode(COMPUTE_MANAGED_VMS_KEY, ObjectType.VM,
                nsxtTopologyService.getPropertyBag("vm where " + "nsxManager.modelkey = '%s' and "
                                + "vc.associatedManagers.modelkey = '%s'",
                        nsxtManager.getModelKey().getKey(), nsxtManager.getModelKey().getKey()))));

        // VC node holds the VCs associated with this manager and forms an edge with the
        // compute-managed VMs. The Kubernetes tasks that follow pair a pod node, filtered by the
        // cluster's runningAs value, with a data source node filtered by the manager's name rather
        // than its key.
        furutesForEdges.add(executor.submit(() -> addNode(VC_KEY, ObjectType.VC_MANAGER,
                nsxtTopologyService.getPropertyBag("vc where associatedManagers.modelKey = '%s'", nsxtManager.getModelKey().getKey()))));

        //adding entry for PKS pods
        furutesForEdges.add(executor.submit(() -> addNode(PKS_PODS_KEY, ObjectType.KUBERNETES_POD,
                nsxtTopologyService.getPropertyBag("Kubernetes Pod where objectMeta.k8scluster.nsxManager.modelkey= '%s' and " +
                                "objectMeta.k8scluster.runningAs = '%s'", nsxtManager.getModelKey().getKey(),
                        ModelConstants.KubernetesConstants.RunningAs.TKGI.toString()))));
        //adding PKS data source node
        furutesForEdges.add(executor.submit(() -> addNode(PKS_KEY, ObjectType.PKS_DATA_SOURCE,
                nsxtTopologyService.getPropertyBag("TKGI Data Source where nsxManagerId = '%s'", nsxtManager.getName()))));

        //adding entry for OPENSHIFT pods
        furutesForEdges.add(executor.submit(() -> addNode(OPENSHIFT_PODS_KEY, ObjectType.KUBERNETES_POD,
                nsxtTopologyService.getPropertyBag("Kubernetes Pod where objectMeta.k8scluster.nsxManager.modelkey= '%s' and " +
                                "objectMeta.k8scluster.runningAs = '%s'", nsxtManager.getModelKey().getKey(),
                        ModelConstants.KubernetesConstants.RunningAs.OPENSHIFT.toString()))));

        //adding OPENSHIFT data source node
        furutesForEdges.add(executor.submit(() -> addNode(OPENSHIFT_DS_KEY, ObjectType.KUBERNETES_DATA_SOURCE,
                nsxtTopologyService.getPropertyBag("Kubernetes Data Source where dataSourceType = 'OPENSHIFT' AND nsxManagerId = '%s'", nsxtManager.getName()))));

        //adding entry for NATIVE K8S pods
        furutesForEdges.add(executor.submit(() -> addNode(NATIVE_K8S_PODS_KEY, ObjectType.KUBERNETES_POD,
                nsxtTopologyService.getPropertyBag("Kubernetes Pod where objectMeta.k8scluster.nsxManager.modelkey= '%s' and " +
                                "objectMeta.k8scluster.runningAs = '%s'", nsxtManager.getModelKey().getKey(),
                        ModelConstants.KubernetesConstants.RunningAs.NATIVE.toString()))));

        //adding NATIVE K8S data source node
        furutesForEdges.add(executor.submit(() -> addNode(NATIVE_K8S_DS_KEY,
                ObjectType.KUBERNETES_DATA_SOURCE,
                nsxtTopologyService.getPropertyBag("Kubernetes Data Source where dataSourceType = 'NATIVE_KUBERNETES' AND nsxManagerId = '%s'", nsxtManager.getName()))));

        // The remaining tasks add nodes that no edge refers to. ESXi transport nodes are limited
        // to host fabric nodes with an ESXI OS type.
        futuresForNonEdges.add(executor.submit(() -> addNode(ESXI_KEY, ObjectType.NSXT_TRANSPORT_NODE,
                nsxtTopologyService.getPropertyBag("NSX-T Transport Node where manager.modelkey = '%s' and " +
                        "fabricnode.nodetype = 'HostNode' and fabricnode.ostype = 'ESXI'",
                    nsxtManager.getModelKey().getKey()))));
        futuresForNonEdges.add(executor.submit(() -> addNode(EDGE_CLUSTER_KEY, ObjectType.NSXT_EDGE_CLUSTER,
                nsxtTopologyService.getPropertyBag("NSX-T Edge Cluster where manager.modelkey = '%s'",
                    nsxtManager.getModelKey().getKey()))));
        futuresForNonEdges.add(executor.submit(() -> addNode(FIREWALL_KEY, ObjectType.NSXT_FIREWALL,
                nsxtTopologyService.getPropertyBag("NSX-T Firewall where Manager.modelkey = '%s'", nsxtManager.getModelKey().getKey()))));
        futuresForNonEdges.add(executor.submit(() -> addNode(NSGROUP_KEY, ObjectType.NSGROUP,
                nsxtTopologyService.getPropertyBag("NSGroup where manager.modelKey = '%s'", nsxtManager.getModelKey().getKey()))));
        // System-created layer 2 networks are left out.
        futuresForNonEdges.add(executor.submit(() -> addNode(L2_NW_KEY, ObjectType.NSXT_L2_NETWORK,
                nsxtTopologyService.getPropertyBag("NSX-T Layer2 Network where Manager.modelkey = '%s' and " +
                        "creator != 'SYSTEM'", nsxtManager.getModelKey().getKey()))));
        // The literal TIER0 serves as both the node name and the router type filter; TIER1 below
        // follows the same pattern.
        futuresForNonEdges.add(executor.submit(() -> addNode("TIER0", ObjectType.NSXT_ROUTER_DEVICE,
                nsxtTopologyService.getPropertyBag(
                        "nsx-t routers where manager.modelKey = '%s' and tierRouterType = '%s'",
                        nsxtManager.getModelKey().getKey(), "TIER0"))));
        futuresForNonEdges.add(executor.submit(() -> addNode("TIER1", ObjectType.NSXT_ROUTER_DEVICE,
                nsxtTopologyService.getPropertyBag(
                        "nsx-t routers where manager.modelKey = '%s' and tierRouterType = '%s'",
                        nsxtManager.getModelKey().getKey(), "TIER1"))));
        // Counterpart of the compute-managed VM query: the same manager, but a VC whose associated
        // manager differs.
        futuresForNonEdges.add(executor.submit(() -> addNode(STANDALONE_VMS_KEY, ObjectType.VM,
                nsxtTopologyService.getPropertyBag("vm where nsxManager.modelkey = '%s' and " +
                        "vc.associatedManagers.modelkey != '%s'",
                    nsxtManager.getModelKey().getKey(), nsxtManager.getModelKey().getKey()))));
        // successfulAsList never fails because of a failed task; a failed category just leaves its
        // node out, and its exception is not rethrown here. The wait ends only once each edge task
        // has finished.
        Futures.successfulAsList(furutesForEdges).get();
        tracker.stop("time_to_fetch_edges");

        // Edges are added by node name after the wait, so both endpoints have been added unless
        // their task failed.
        graphBuilder.addUndirectedEdge(VC_KEY, COMPUTE_MANAGED_VMS_KEY);
        graphBuilder.addUndirectedEdge(PKS_KEY, PKS_PODS_KEY);
        graphBuilder.addUndirectedEdge(OPENSHIFT_DS_KEY, OPENSHIFT_PODS_KEY);
        graphBuilder.addUndirectedEdge(NATIVE_K8S_DS_KEY, NATIVE_K8S_PODS_KEY);

        //wait for non edge forming futures to complete
        Futures.successfulAsList(futuresForNonEdges).get();
    }

    /**
     * Used when the version check fails. Each controller attached to this manager becomes a plain
     * node keyed by its model key, with no property bag, and an empty result adds no nodes.
     */
    private void createControllerClusterNodes(NSXTManager nsxtManager) throws Exception {
        Set<ModelKey> controllerMks = nsxtTopologyService
                .getAllMks("nsx-t controller where manager.modelkey = '%s'",
                        nsxtManager.getModelKey().getKey());
        // Fetches all controllers in one batched read of their canonical form and blocks on it.
        Iterable<IEntity> controllerNodes =
                sessionUtils.getEntities(controllerMks,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        controllerNodes.forEach(controller -> {
            addNode(controller.getModelKey(), controller.getName(), ObjectType.NSXT_CONTROLLER, null);
        });
    }

    /**
     * Each management node becomes a group node holding its controller as the only member. The
     * cast assumes every returned entity is an NSXTMPNode. A missing controller reference throws
     * inside addGroupNode, and createTopology records that as a cluster fetch error.
     */
    private void createMPClusterNodes(NSXTManager nsxtManager) throws Exception {
        Set<ModelKey> mpNodeMks = nsxtTopologyService
                .getAllMks("nsx-t management node where manager.modelkey = '%s'",
                        nsxtManager.getModelKey().getKey());
        Iterable<IEntity> mpNodes =
                sessionUtils.getEntities(mpNodeMks,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        mpNodes.forEach(mpNode -> {
            // Each group node gets a fresh, empty property bag.
            addGroupNode(Reference.createCanonicalRef(mpNode), ((NSXTMPNode) mpNode).getControllerNode(), new PropertyBag());
        });
    }

    /**
     * Category node: the id comes from getNodeId(name), and the container has an object type but
     * no model key, since it stands for a query result rather than one entity. The query's
     * property bag is attached as is.
     */
    private void addNode(String name, ObjectType ot, PropertyBag propertyBag) {
        Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(name));
        DataContainer container = new DataContainer();
        container.setGroupNode(false);
        container.setObjectType(ot.getNumber());
        container.setName(name);
        node.setData(container);
        node.setPropertyBag(propertyBag);
        graphBuilder.addNode(node);
    }

    /**
     * Entity node: the id is first derived by getNodeId from the model key and then replaced by
     * the raw key itself, and the name and model key go into the container.
     */
    private void addNode(ModelKey mk, String name, ObjectType ot, PropertyBag propertyBag) {
        Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(mk.getKey()));
        DataContainer container = new DataContainer();
        container.setGroupNode(false);
        container.setModelKey(mk.getKey());
        container.setObjectType(ot.getNumber());
        container.setName(name);
        node.setId(mk.getKey());
        node.setData(container);
        node.setPropertyBag(propertyBag);
        graphBuilder.addNode(node);
    }

    /**
     * Group node keyed by the management node's model key. Unlike the other builders, its object
     * types come from the references' model keys rather than from an ObjectType argument.
     */
    private void addGroupNode(Reference mpNode, Reference controllerNode, PropertyBag propertyBag) {
        Node<DataContainer> node = new Node<>(graphBuilder.getNodeId(mpNode.getModelKey().getKey()));
        DataContainer mpNodeContainer = new DataContainer();
        mpNodeContainer.setGroupNode(true);
        mpNodeContainer.setObjectType(mpNode.getModelKey().getObjectType());
        mpNodeContainer.setName(mpNode.getName());
        mpNodeContainer.setModelKey(mpNode.getModelKey().getKey());
        // The controller is stored only as a member container of the group, not as its own graph
        // node, so no edge to it is made.
        DataContainer controllerNodeContainer = new DataContainer();
        controllerNodeContainer.setName(controllerNode.getName());
        controllerNodeContainer.setGroupNode(false);
        controllerNodeContainer.setObjectType(controllerNode.getModelKey().getObjectType());
        controllerNodeContainer.setModelKey(controllerNode.getModelKey().getKey());
        mpNodeContainer.addMember(controllerNodeContainer);
        node.setData(mpNodeContainer);
        node.setPropertyBag(propertyBag);
        graphBuilder.addNode(node);

    }
}
