/*
 * Maps a graph identifier's type to a Callable<TopologyBuilder> that computes that topology, and
 * reads config objects at a point in time. computeGraph first builds a full
 * TopologyGraphBuilder-backed TopologyBuilder, a per-call "topo-graph-builder-exec" executor and a
 * DPHealthService, then a switch picks the computation. Several branches go to private helpers
 * that build their own builder over a TopologyLiteGraphBuilder on that same executor. The
 * segmentation, application, SD-WAN edge and static-analysis helpers first derive a GraphRequest
 * from the identifier and the session init time. Every path draws its stores from the resource
 * manager held by FunctionLibraryQueryParams and shares the static schema and GRAPH_EXECUTOR.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.computegrid.ComputeGrid;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.features.RestDistUtils;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IVObject;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.plan2.topology.ApplicationTopology;
import com.pelvanix.plan2.topology.DistributedSegmentationTopology;
import com.pelvanix.plan2.topology.SegmentationTopology;
import com.pelvanix.plan2.topology.sdwan.SDWANTopologyService;
import com.pelvanix.plan2.topology.sdwan.SDWanEdgeTopology;
import com.pelvanix.plan2.topology.sdwan.SDWanTunnelTopology;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyLiteGraphBuilder;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.graph.ui.ComputeL2Graph;
import com.pelvanix.programs.layer3.ComputeLayer3Topology;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.programs.layer3.SDWanHelper;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.ComputeHostTopology;
import com.pelvanix.programs.topology.ComputeVMToVMLayer3Topology;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.ComputeVMToVMviaLB;
import com.pelvanix.programs.topology.groups.ComputeGroupingObjectsTopology;
import com.pelvanix.programs.topology.groups.SecurityStaticAnalysisTopology;
import com.pelvanix.programs.topology.vmware.nsx.ComputeNSXTopology;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/***
 * Program library for the read session.
 **/
public class StoreProgramLibrary {

    /**
     * Every member is static, so an instance holds no state of its own.
     */
    public StoreProgramLibrary() {
    }

    /**
     * Loaded once when the class initialises and passed to most computations; because the field is
     * public and not final, reassigning it changes the schema for every later computeGraph call.
     */
    public static Schema schema = AnnotationSchemaFactory.getSchema();

    /**
     * Pool shared by the topology computations, separate from the "topo-graph-builder-exec" pool
     * that computeGraph hands to the graph builders and to the L2 graph computation.
     */
    public final static  ListeningExecutorService GRAPH_EXECUTOR = PelvanixExecutors.instance().getFixedSizeExecutor("topology-exec");

    /**
     * Reads the object of type tClass keyed by the input's context ModelKey from the config store,
     * as of input.timeStamp; the Optional in the future lets the caller handle an absent object.
     */
    public static <T extends IVObject> ListenableFuture<Optional<T>>  getObjectConfigPITOptional(Class<T> tClass, FunctionLibraryQueryParams.QueryBase<ModelKey> input) {
        T t = null;
        try {
            ModelKey modelKey = input.getContext();
            // A timeStamp of 0 means "now": 0 reads at the current Clock time, while 1500 reads as
            // of 1500.
            return  ConfigStoreUtils
                    .retrieveCanonicalObjectAsyncOptional(FunctionLibraryQueryParams.getResourceManager().getConfigStore(), modelKey, tClass, input.timeStamp == 0? Clock.instance().getCurrentTimeMillis() : input.timeStamp);

        } catch (Exception e) {
            // Exceptions raised while starting the read are rethrown unchecked, with the original
            // as the cause.
            throw new RuntimeException(e);
        }
    }

    /****************************************************
     * Specialized Compute routines for TopologyGraph generation
     ****************************************************/

    public static Callable<TopologyBuilder> computeGraph(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
                                                         TopologySpec topologySpec, boolean includeUnderlay, FlowConstants.FlowFilters flowFilter,
                                                         DomainUniqueIdService domainUniqueIdService, String progressRequestId,
                                                         ComputeGrid computeGrid) throws Exception {

        // A null identifier fails here with an NPE, before any executor, builder or service is
        // created; the other parameters are not checked.
        Preconditions.checkNotNull(graphIdentifier, "graphIdentifier empty");

        // Shared by the full graph builder below and by the helpers that build a lite builder, so
        // all graph-building work for one call runs on one named pool.
        ExecutorService executor = PelvanixExecutors.instance().getFixedSizeExecutor("topo-graph-builder-exec");
        // Built before the switch, so it exists even for the NSX, host, static-analysis,
        // segmentation, application and SD-WAN edge cases, whose helpers replace it with a lite
        // builder.
        TopologyGraphBuilder graphBuilder = new TopologyGraphBuilder(executor, topologySpec, session,
                                                              FunctionLibraryQueryParams.getResourceManager().getDataModel(),
                                                              FunctionLibraryQueryParams.getResourceManager().getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        // Only the VM-to-VM and VM-to-VM-via-LB computations receive this service.
        DPHealthService dpHealthService = new DPHealthService(session.getConfigStore());
        // Each case returns a computation for the caller to run; none returns null, and a type
        // that no case matches ends in the default branch.
        switch (graphIdentifier.getGraphType()) {
            case VM_TOPOLOGY:
                return new ComputeVMTopology(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR);
            case VM_TO_VM_TOPOLOGY:
            // Both VM-to-VM types get the same computation, each call with a fresh
            // VMRouteSelector, and includeUnderlay is passed through unchanged.
            case VM_TO_VM_TOPOLOGY2:
                return new ComputeVMToVMTopology(graphIdentifier,session, topologyBuilder, schema, GRAPH_EXECUTOR, dpHealthService,
                        new VMRouteSelector(), includeUnderlay);
            case VM_TO_VM_LB_TOPOLOGY:
                return new ComputeVMToVMviaLB(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR, dpHealthService,
                        new VMRouteSelector(), includeUnderlay);
            case VM_TO_VM_LAYER3_TOPOLOGY:
                return new ComputeVMToVMLayer3Topology(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR);
             case GROUPING_OBJECT_TOPOLOGY:
                 return new ComputeGroupingObjectsTopology(graphIdentifier, session, topologyBuilder);
            case SECURITY_GROUP_FW_TOPOLOGY:
                return new ComputeSGFirewallTopology(graphIdentifier, session, topologyBuilder, GRAPH_EXECUTOR);
            // This case and the next two use the lite builder from their helpers and ignore
            // topologyBuilder.
            case NSX_TOPOLOGY:
                return getNsxTopologyComputation(graphIdentifier, session, topologySpec, executor);
            case HOST_TOPOLOGY:
                return getHostTopologyComputation(graphIdentifier, session, topologySpec, executor);
            case SECURITY_GROUP_STATIC_ANALYSIS_TOPOLOGY:
                return getSecurityStaticAnalysisTopologyComputation(graphIdentifier, session, topologySpec, executor);
            // Only segmentation receives the progress request id and the compute grid, which its
            // helper uses to choose between distributed and local work.
            case SEGMENTATION_TOPOLOGY:
                return getSegmentationTopologyComputation(graphIdentifier, session, topologySpec, executor, flowFilter, progressRequestId, computeGrid);
            case APPLICATION_TOPOLOGY:
                return getApplicationTopology(graphIdentifier, session, topologySpec, executor, flowFilter);
            case SD_WAN_EDGE_TOPOLOGY:
                return getSDWanEdgeTopology(graphIdentifier, session, topologySpec, executor, flowFilter);
            case SD_WAN_EDGE_TUNNEL_TOPOLOGY:
                // The tunnel topology keeps the full builder, unlike the SD-WAN edge case above
                // it.
                return getSDWanTunnelTopology(graphIdentifier,session, topologyBuilder);
            case LAYER3_TOPOLOGY:
                return new ComputeLayer3Topology(session, topologyBuilder);
            case VXLAN_TOPOLOGY:
            // VXLAN and VLAN share the L2 computation, which runs on the per-call executor rather
            // than GRAPH_EXECUTOR.
            case VLAN_TOPOLOGY:
                return new ComputeL2Graph(session, graphIdentifier, topologyBuilder, executor);
            case VM_UNDERLAY_TOPOLOGY:
                // Only case that uses domainUniqueIdService.
                return new ComputeVMUnderlayTopology(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR, domainUniqueIdService);
            case EDGE_LAYER3_TOPOLOGY:
                return new ComputeEdgeLayer3Topology(graphIdentifier, session, topologyBuilder);
            case KUBERNETES_SERVICE_TOPOLOGY:
                return new KubernetesServiceTopolgy(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR);
            case NSXT_MANAGER_TOPOLOGY:
                return getNsxtManagerTopology(graphIdentifier, session, topologyBuilder);
            default:
                // The message includes the identifier's string form, so the unsupported type can
                // be read from it.
                throw new IllegalArgumentException("Unsupported graph id " + graphIdentifier);
        }
    }

    /**
     * Builds a SearchUtils from the resource manager's data model, schema, config store, metric
     * store and search client, with the last flag false, as the tunnel helper also does.
     */
    private static Callable<TopologyBuilder> getNsxtManagerTopology(GraphIdentifier<ModelKey> graphIdentifier,
                                                                    IReadSession session, TopologyBuilder topologyBuilder) {
        ResourceManager resourceManager =  FunctionLibraryQueryParams.getResourceManager();
        final SearchUtils searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                resourceManager.getConfigStore(), resourceManager.getMetricStore(),
                resourceManager.getEsClient(), false);
        return new ComputeNSXTManagerTopology(graphIdentifier, session,
                topologyBuilder, GRAPH_EXECUTOR, searchUtils);
    }

    /**
     * Replaces the caller's full builder with a lite one on the same executor; the topology itself
     * still runs on GRAPH_EXECUTOR.
     */
    private  static  Callable<TopologyBuilder> getNsxTopologyComputation(GraphIdentifier<ModelKey> graphIdentifier,
                                                                         IReadSession session, TopologySpec topologySpec, ExecutorService executor) throws Exception {
        TopologyGraphBuilder graphBuilder = new TopologyLiteGraphBuilder(executor, topologySpec, session,
                FunctionLibraryQueryParams.getResourceManager().getDataModel(),
                FunctionLibraryQueryParams.getResourceManager().getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        return new ComputeNSXTopology(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR);
    }

    /**
     * Same pattern as the NSX helper: a lite builder on the per-call executor, with the host
     * computation on GRAPH_EXECUTOR.
     */
    private  static  Callable<TopologyBuilder> getHostTopologyComputation(GraphIdentifier<ModelKey> graphIdentifier,
                                                                         IReadSession session, TopologySpec topologySpec, ExecutorService executor) throws Exception {
        TopologyGraphBuilder graphBuilder = new TopologyLiteGraphBuilder(executor, topologySpec, session,
                FunctionLibraryQueryParams.getResourceManager().getDataModel(),
                FunctionLibraryQueryParams.getResourceManager().getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        return new ComputeHostTopology(graphIdentifier, session, topologyBuilder, schema, GRAPH_EXECUTOR);
    }

    /**
     * Segmentation helper: builds a lite builder and a GraphRequest, then picks a distributed or
     * local computation from policy and from whether a grid was passed.
     */
    private  static  Callable<TopologyBuilder> getSegmentationTopologyComputation(GraphIdentifier<ModelKey> graphIdentifier,
                                                                                 IReadSession session, TopologySpec topologySpec,
                                                                                 ExecutorService executor, FlowConstants.FlowFilters flowFilter,
                                                                                 String progressRequestId,
                                                                                 ComputeGrid computeGrid) throws Exception {

        ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
        TopologyGraphBuilder graphBuilder = new TopologyLiteGraphBuilder(executor, topologySpec, session,
                resourceManager.getDataModel(), resourceManager.getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        // The request is keyed to the session init time, so the graph reflects the same moment as
        // the session's reads; graph type and progress id are then copied onto it.
        GraphRequest req = PlanUtils.getRequestFromGraphId(graphIdentifier, session.getSessionInitTime());
        req.setGraphType(graphIdentifier.getGraphType());
        req.setProgressRequestId(progressRequestId);

        // Policy is loaded again on each call, so a change to the distribution setting takes
        // effect on the next segmentation request.
        PolicyManager policyManager =
            PolicyManager.loadFromSystemProperties(FunctionLibraryQueryParams.getResourceManager().getConfigStore());
        boolean enableGridCompute = RestDistUtils.getInstance(policyManager).isRestDistributionEnabled();

        // Both conditions are needed: with distribution enabled but computeGrid null, the local
        // SegmentationTopology below is returned. The distributed path takes the identifier and
        // progress id directly and does not use req.
        if (enableGridCompute && computeGrid != null) {
            return new DistributedSegmentationTopology(graphIdentifier, progressRequestId, session, topologyBuilder, resourceManager,
                    FunctionLibraryQueryParams.getFlowStore(), flowFilter, computeGrid);
        }


        // The local path gets the prepared request together with the flow store and flow filter.
        return new SegmentationTopology(req, topologyBuilder, resourceManager, FunctionLibraryQueryParams.getFlowStore(), flowFilter);

    }

    /**
     * Application helper: a lite builder plus a request derived from the identifier, run against
     * the flow store with the given filter.
     */
    private static Callable<TopologyBuilder> getApplicationTopology(GraphIdentifier<ModelKey> graphIdentifier,
                                                                    IReadSession session, TopologySpec topologySpec,
                                                                    ExecutorService executor, FlowConstants.FlowFilters flowFilter) throws Exception {

        ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
        TopologyGraphBuilder graphBuilder = new TopologyLiteGraphBuilder(executor, topologySpec, session,
                resourceManager.getDataModel(), resourceManager.getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        // Writes to the caller's identifier before the request is derived, so the request and any
        // later reader of graphIdentifier see APPLICATION_TOPOLOGY.
        graphIdentifier.setGraphType(GraphIdentifier.GraphType.APPLICATION_TOPOLOGY);
        GraphRequest req = PlanUtils.getRequestFromGraphId(graphIdentifier, session.getSessionInitTime());
        req.setGraphType(graphIdentifier.getGraphType());

        return new ApplicationTopology(req, topologyBuilder, resourceManager, FunctionLibraryQueryParams.getFlowStore(), flowFilter);
    }

    /**
     * SD-WAN edge helper: loads the customer's layer-3 graph once and shares it between the SD-WAN
     * helper and Layer3Utils.
     */
    private static Callable<TopologyBuilder> getSDWanEdgeTopology(GraphIdentifier<ModelKey> graphIdentifier,
                                                                        IReadSession session, TopologySpec topologySpec,
                                                                        ExecutorService executor, FlowConstants.FlowFilters flowFilter) throws Exception {

        ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
        TopologyGraphBuilder graphBuilder = new TopologyLiteGraphBuilder(executor, topologySpec, session,
                resourceManager.getDataModel(), resourceManager.getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        GraphRequest req = PlanUtils.getRequestFromGraphId(graphIdentifier, session.getSessionInitTime());
        req.setGraphType(graphIdentifier.getGraphType());

        // The customer id comes from a ModelKey built from the request's scope id, and it picks
        // which L3 network graph is loaded.
        int customerId = ModelKey.create(req.getScopeId()).getCustomerId();
        Graph l3Graph = getL3Graph(customerId, session);

        SDWanHelper sdWanHelper = new SDWanHelper(customerId, session, l3Graph);
        Layer3Utils layer3Utils = new Layer3Utils(l3Graph, resourceManager.getDataModel());

        return new SDWanEdgeTopology(session, req, topologyBuilder, resourceManager,
                FunctionLibraryQueryParams.getFlowStore(), flowFilter, sdWanHelper, layer3Utils);
    }
    /**
     * Tunnel helper: takes its key and customer from the first object of interest; it keeps the
     * full builder that computeGraph passes in.
     */
    private static Callable<TopologyBuilder> getSDWanTunnelTopology(
                        GraphIdentifier<ModelKey> graphIdentifier,
                        IReadSession session,
                        TopologyBuilder topologyBuilder) throws Exception {

    		Preconditions.checkNotNull(graphIdentifier, "empty graph Identifier");
    		// An empty objects-of-interest list fails here with IllegalArgumentException; with
    		// several entries, only the first is used.
    		Preconditions.checkArgument((graphIdentifier.getObjectsOfInterest().size() > 0), "at least 1 object of interest");
            ResourceManager rm = FunctionLibraryQueryParams.getResourceManager();
            ModelKey mk = graphIdentifier.getObjectsOfInterest().get(0);
            // The tunnel service is scoped to the key's customer and gets its own SearchUtils and
            // MetricsHelper built from the same resource manager.
            SDWANTopologyService sdwanTopologyService = new SDWANTopologyService(mk.getCustomerId(), session,
                    new SearchUtils(rm.getDataModel(), rm.getSchema(), rm.getConfigStore(), rm.getMetricStore(), rm.getEsClient(), false), new MetricsHelper(rm.getDataModel(), rm.getMetricStore(), rm.getConfigStore(), rm.getSchema()));

            // Runs on its own "sdwan-topology-exec" pool rather than GRAPH_EXECUTOR.
            return new SDWanTunnelTopology(mk, session, topologyBuilder, rm,
                PelvanixExecutors.instance().getFixedSizeExecutor("sdwan-topology-exec"), sdwanTopologyService);

    }

    /**
     * Returns the graph of the customer's first L3 network that has a runtime property, or an
     * empty Graph when there is none.
     */
    private static Graph getL3Graph(int customerId, IReadSession session) throws Exception {
        // Blocks on the future; any failure propagates to the caller through the declared throws
        // Exception.
        Iterable<ModelKey> l3Mks = session.getAllModelKeys(customerId, ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get();
        // No L3 networks means an empty graph rather than an error, so SD-WAN edge computation
        // still proceeds.
        if (NullOrEmpty.isTrue(l3Mks)) {
            return new Graph();
        }

        // Only the iterator's first key is read, and the cast assumes the stored runtime value is
        // a Layer3NetworkRuntime; any other type throws ClassCastException.
        Layer3NetworkRuntime networkRuntime = (Layer3NetworkRuntime) session.get(l3Mks.iterator().next(), BaseCoreEntity.PropertyName._runtime.name()).get();

        // A missing runtime value also falls back to an empty graph.
        return networkRuntime != null ? networkRuntime.getGraph() : new Graph();
    }

    /**
     * Static-analysis helper: builds a lite builder on the per-call executor and a request keyed
     * to the session init time.
     */
    private  static  Callable<TopologyBuilder> getSecurityStaticAnalysisTopologyComputation(GraphIdentifier<ModelKey> graphIdentifier,
                                                                                           IReadSession session, TopologySpec topologySpec,
                                                                                           ExecutorService executor) throws Exception {
        ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
        TopologyGraphBuilder graphBuilder =
            new TopologyLiteGraphBuilder(executor, topologySpec, session, resourceManager.getDataModel(),
                resourceManager.getMetricStore());
        TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

        // Unlike the segmentation, application and SD-WAN edge helpers, this one does not set the
        // graph type on the request afterward.
        GraphRequest req = PlanUtils.getRequestFromGraphId(graphIdentifier, session.getSessionInitTime());
        return new SecurityStaticAnalysisTopology(req, topologyBuilder, resourceManager);
    }

}
