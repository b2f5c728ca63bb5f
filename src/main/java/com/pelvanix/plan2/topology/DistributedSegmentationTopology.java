/*
 * Builds a segmentation topology on a compute grid and returns the resulting topology builder. The
 * constructor checks its dependencies and derives query helpers from the resource manager. call
 * resolves the graph request and picks a flow query. It packs that query with the time bounds,
 * filter, entities and query parameters into a grid request, then waits for the grid task. While
 * it waits, a shared single-thread scheduler copies the task's progress into the progress manager
 * every second. That polling is cancelled once the wait ends, with either a result or an
 * exception. An error status from the grid becomes a typed exception, chosen by matching its
 * message.
 */
package com.pelvanix.plan2.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.components.computegrid.ComputeGrid;
import com.pelvanix.components.computegrid.ComputeTask;
import com.pelvanix.components.computegrid.ComputeTaskFuture;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.FlowFilters;
import com.pelvanix.plan.MultiValue;
import com.pelvanix.plan.PlanGridRequest;
import com.pelvanix.plan.PlanOut;
import com.pelvanix.plan.Status;
import com.pelvanix.plan2.GroupDefinitionLoader;
import com.pelvanix.plan2.Query;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.progress.ProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskProgressResponse;
import com.pelvanix.progress.TaskType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedSegmentationTopology implements Callable<TopologyBuilder>
{
    private static final Logger logger = LoggerFactory.getLogger(SegmentationTopology.class);
    /**
     * This scheduler is shared by every instance, so one scheduled thread serves the progress
     * polling of all concurrent calls.
     */
    static ScheduledExecutorService progressUpdateScheduler = PelvanixExecutors.instance()
            .newSingleScheduledExecutor("distributed-seg-topology-exec");

    static {
        ((ScheduledThreadPoolExecutor) progressUpdateScheduler).setRemoveOnCancelPolicy(true);
    }

    private final TopologyBuilder topologyBuilder;
    private final GraphBuilder graphBuilder;
    protected final ResourceManager resourceManager;
    protected final FlowStore flowStore;
    protected final SearchUtils searchUtils;
    private final DataModel dataModel;
    private final QueryResultLoader queryResultLoader;
    protected final AllGroupDefinition allGroupDefinition;
    private final FlowConstants.FlowFilters flowFilter;
    private final boolean isAppletPayloadProcessor;
    protected final PolicyManager policyManager;
    private final ComputeGrid computeGrid;
    private final GraphIdentifier<ModelKey> gid;
    private final IReadSession session;
    private final String progressRequestId;

    /**
     * Throws NullPointerException at once when the builder, the resource manager, its config store
     * or data model, or the flow store is null. gid, session, computeGrid and progressRequestId
     * are not checked here.
     */
    public DistributedSegmentationTopology(GraphIdentifier<ModelKey> gid, String progressRequestId, IReadSession session, TopologyBuilder topologyBuilder, ResourceManager resourceManager, FlowStore flowStore, FlowConstants.FlowFilters flowFilter,
                                           ComputeGrid computeGrid) throws Exception
    {
        Preconditions.checkNotNull(topologyBuilder, "topology builder");
        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(resourceManager.getConfigStore(), "resource manager -> config store");
        Preconditions.checkNotNull(resourceManager.getDataModel(), "resource manager -> data model");
        Preconditions.checkNotNull(flowStore, "flow store");

        this.session = session;
        this.gid = gid;
        this.topologyBuilder = topologyBuilder;
        graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.resourceManager = resourceManager;
        dataModel = resourceManager.getDataModel();
        searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(), false);
        queryResultLoader = new QueryResultLoader(
                resourceManager.getEsClient(),
                resourceManager.getMetricStore(),
                resourceManager.getConfigStore(),
                resourceManager.getDataModel(),
                resourceManager.getSchema());
        this.flowStore = flowStore;
        // Read from the builder's own topology spec rather than from gid. When true, it lets the
        // document-id path in call run for filters other than ACTION_ALLOW.
        isAppletPayloadProcessor = graphBuilder.getTopologySpec().graphIdentifier.isAppletPayloadProcessor();
        allGroupDefinition = GroupDefinitionLoader.getInstance().getAllGroupDefinition();
        this.flowFilter = flowFilter;
        policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        this.computeGrid = computeGrid;
        this.progressRequestId = progressRequestId;
    }

    @Override
    public TopologyBuilder call() throws Exception
    {
        TimeTracker tracker = new TimeTracker();

        Query flowQuery;

        // initialize progress manager
        ProgressManager.initProgressRequest(progressRequestId);
        // The progress request is registered and marked as an in-progress sequential task before
        // any work starts, so the later polled updates apply to a known request id.
        ProgressManager.updateTaskType(progressRequestId, TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);

        final GraphRequest request;
        // start timer
        request = PlanUtils.getRequestFromGraphId(gid, session.getSessionInitTime());
        tracker.start("total");
        logger.info("Request {}", request);
        tracker.start("get_query");


        // The document-id path runs only when a document id is present and either the graph is an
        // applet payload processor or the filter is ACTION_ALLOW, and never for ACTION_DROP. For
        // example, with an id present, a non-applet graph and ACTION_DROP, the scope query in the
        // else branch is used.
        if (request.getFetchFlowsDocumentId() != null
                && (isAppletPayloadProcessor || flowFilter == FlowConstants.FlowFilters.ACTION_ALLOW)
                && (flowFilter != FlowConstants.FlowFilters.ACTION_DROP)
        ) {

            ObjectType ot = null;
            ModelKey modelKey = new ModelKey(request.getScopeId());

            // Only a workload scope key is parsed; its stored query is interpreted to find the
            // object type it selects. For any other scope type, ot stays null.
            if (modelKey.getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE) {
                QueryContext queryContext = queryResultLoader.getQueryContext(
                        new QueryResultLoader.QueryResultCache(), modelKey);
                QueryParser parser = new QueryParser(queryContext.getQuery(), dataModel, queryResultLoader, queryContext);
                QuerySemantics semantics = parser.interpret();
                ot = semantics.objectType.objectType;
            }
            // A valid document id wins whatever the scope's type. Otherwise the scope query is
            // used only when the scope selects FLOW_INFO objects. In every other case the builder
            // is returned unchanged, with no grid task and no progress polling.
            if (PlanUtils.validateDocId(request.getFetchFlowsDocumentId())) {
                flowQuery = PlanUtils.getFlowQueryForDocumentId(request, dataModel, queryResultLoader, null);
            } else if (ot != null && ot == ObjectType.FLOW_INFO) {
                flowQuery = PlanUtils.getFlowQueryForScope(request, queryResultLoader, dataModel, logger, flowFilter, true, null);
            } else {
                // fetchFlowsDocumentId is optional and not valid for this scope, so return the builder unchanged.
                return topologyBuilder;
            }

        } else {
            flowQuery = PlanUtils.getFlowQueryForScope(request, queryResultLoader, dataModel, logger, flowFilter, true, null);
        }
        // The grid receives the query as text, so it is turned into a string once and reused for
        // both the log and the request.
        final String flowQueryStr = flowQuery.toString();
        logger.info("Flow query {}", flowQueryStr);
        tracker.stop("get_query");
        // The window is the request's start and end. The filter is converted by enum name, so both
        // FlowFilters enums must share constant names, or valueOf throws IllegalArgumentException.
        PlanGridRequest.Builder planReq = PlanGridRequest.newBuilder()
                .setCid(gid.getCustomerId())
                .setLower(request.getStart())
                .setUpper(request.getEnd())
                .setFlowQuery(flowQueryStr)
                .setFlowFilter(FlowFilters.valueOf(flowFilter.name()))
                .addAllEntities(gid.getObjectsOfInterest().stream().map(ModelKey::toString).collect(Collectors.toList()));

        // Each parameter key becomes one MultiValue holding all its values. A key with values a
        // and b therefore gives one entry with two values, not two entries.
        MultivaluedMap<String, String> queryParamsMap = gid.getParamPropertyBag();
        queryParamsMap.keySet().forEach(key-> {
            MultiValue queryParam = MultiValue.newBuilder()
                    .setKey(key)
                    .addAllValue(queryParamsMap.get(key)).build();

            planReq.addQueryParams(queryParam);
        });

        final ComputeTask<PlanGridRequest, PlanOut, SegmentationTopologyGridTask.GridTaskResult, TaskProgressResponse> planTask = new SegmentationTopologyGridTask();
        // Submission returns a future straight away; the result is read later by a blocking get.
        final ComputeTaskFuture<SegmentationTopologyGridTask.GridTaskResult, TaskProgressResponse> groupProcessorResultFuture = computeGrid.execute(planTask, planReq.build());

        //start a scheduler to periodically pull and update task progress
        Future<?> progressFuture = progressUpdateScheduler.scheduleAtFixedRate(
                        () -> {
                            // The first run is one second after scheduling, and runs repeat every
                            // second. Exceptions are caught and logged, because a throwing task
                            // would stop scheduleAtFixedRate from running it again.
                            try {
                                ProgressManager.updateTaskFromResponse(progressRequestId, groupProcessorResultFuture.getTaskProgress().get());
                            } catch (Exception e) {
                                logger.error("Error while updating progress", e);
                            }
                        }, 1, 1, TimeUnit.SECONDS
        );

        try {

                // Blocks until the grid task completes. Any exception from get propagates out of
                // call after the finally block cancels polling.
                SegmentationTopologyGridTask.GridTaskResult result = groupProcessorResultFuture.get();

                if(result.outInfo.getStatus() == Status.ERROR) {
                    String errorMessage = result.outInfo.getMessage();
                    // Known messages are matched ignoring case and mapped to distinct exception
                    // types; the too-many-segments case passes -1 for all four numbers. Any other
                    // message becomes a plain RuntimeException.
                    if (errorMessage.equalsIgnoreCase("Too many micro-segments to analyse. Please select a different entity or micro-segmentation criteria")) {
                        throw new TooManyElementsException(errorMessage, -1, -1, -1, -1);
                    } else if (errorMessage.equalsIgnoreCase("Flow store cache not yet initialized")) {
                        throw new FlowStore.FlowStoreCacheNotInitialisedException(errorMessage);
                    } else if (errorMessage.equalsIgnoreCase("RESOURCE_NOT_AVAILABLE")) {
                        throw new ResourceNotAvailableException(errorMessage);
                    } else {
                        throw new RuntimeException(result.outInfo.getMessage());
                    }
                } else {
                    return result.topology;
                }
        } finally {
            // Polling stops on every exit path, and interruption is allowed. The removal policy
            // set in the static block then drops the task from the shared queue.
            progressFuture.cancel(true);
        }

    }
}
