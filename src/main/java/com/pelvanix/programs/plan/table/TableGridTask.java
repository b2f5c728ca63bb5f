/*
 * Runs the segmentation graph build as a compute grid task. process runs in each subtask: it
 * rebuilds the graph request from the PlanGridRequest, computes groups and relations for its
 * shards, adds metrics and returns them as a GraphInfo inside PlanOut. combine merges the subtask
 * graphs, checks them against limits and yields a GridTaskResult; an error from any subtask stops
 * the merge and is passed on. process stores the job id in progressRequestId, and getJobProgress
 * reads progress under that id. Requests and outputs cross the grid as protobuf bytes through the
 * SerDe methods.
 */
package com.pelvanix.programs.plan.table;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.ByteArraySerDe;
import com.pelvanix.common.ProtoSerDe;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;
import com.pelvanix.components.computegrid.ComputeTask;
import com.pelvanix.components.computegrid.ComputeTaskSession;
import com.pelvanix.components.computegrid.JobContext;
import com.pelvanix.components.computegrid.SubTasksProgressManager;
import com.pelvanix.components.computegrid.TaskOutput;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.GraphInfo;
import com.pelvanix.plan.OutInfo;
import com.pelvanix.plan.PlanGridRequest;
import com.pelvanix.plan.PlanOut;
import com.pelvanix.plan.Status;
import com.pelvanix.plan2.Graph;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupDefinitionLoader;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.plan2.GroupProcessorHelper;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.StdGroupComputation;
import com.pelvanix.plan2.criteria.GroupCriteria;
import com.pelvanix.plan2.topology.GraphProtoHelper;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.progress.ProgressConstants;
import com.pelvanix.progress.ProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskProgressResponse;
import com.pelvanix.progress.TaskType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel execution of the group processor.
 */

// input: plan grid request
// output: planOut which incorporates graph info 
public class TableGridTask
        implements ComputeTask<PlanGridRequest, PlanOut, TableGridTask.GridTaskResult, TaskProgressResponse> {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * One tracker per task instance, so timings from process and the helpers it calls accumulate
     * in the same place.
     */
    private final TimeTracker tracker = new TimeTracker();

    private final DataModel dataModel;
    private final SearchUtils searchUtils;
    private final FlowStore flowStore;
    /**
     * Taken from FunctionLibraryQueryParams when the instance is created, not passed in by the
     * caller.
     */
    private final ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
    private final PolicyManager policyManager;
    /**
     * Opened at construction with the current time. Its init time is the reference time for the
     * graph requests that process and combine both build.
     */
    private final IReadSession session;
    /**
     * Stays null until process runs, which is why getJobProgress checks it for null.
     */
    private String progressRequestId;

    /**
     * The data model is built from resources here, not taken from the resource manager. A failure
     * in it or in loading policies is rethrown as a RuntimeException.
     */
    TableGridTask() {
        try {
            this.dataModel = DataModelFactory.createFromResources();
            this.policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        } catch (Exception e) {
            logger.error("Could not initialize the data model");
            throw new RuntimeException(e);
        }
        this.searchUtils = new SearchUtils(dataModel, resourceManager.getSchema(),
                resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(), false);
        flowStore = FunctionLibraryQueryParams.getFlowStore();
        session = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(),
                System.currentTimeMillis());
    }

    @Override
    public TaskOutput<PlanOut> process(PlanGridRequest request, JobContext jobContext) {
    	
    	// generate the segmentation groups/graph in the subtask 
        progressRequestId = jobContext.getJobId();
        // Progress is registered under the job id before any work, so getJobProgress can report on
        // it during the build.
        ProgressManager.initProgressRequest(progressRequestId);
        ProgressManager.updateTaskType(progressRequestId,TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);

        ProgressManager.updateTaskType(progressRequestId,TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);

        PlanOut.Builder out = PlanOut.newBuilder();
        // Entity keys are wrapped with no names; only their model keys are used below.
        List<EntityKeyName> entities = request.getEntitiesList().stream().
            map(e -> new EntityKeyName(e, null)).collect(Collectors.toList());
        int cid = request.getCid();
        Query.TimeClause queryTime = new Query.TimeClause(request.getLower(), request.getUpper(), true);
        logger.info("entities passed: {}", entities);
        final List<String> objectsOfInterest = new ArrayList<>();
        entities.forEach(i -> objectsOfInterest.add(i.getModelKey()));
        logger.info("objects of interest: {}", objectsOfInterest);

        final MultivaluedMap<String, String> queryParamsMap = new MultivaluedHashMap<String, String>();
        // Reverses the packing done in DistributedTableProcessor.getGraph, restoring every key
        // with all its values.
        request.getQueryParamsList().forEach(q -> queryParamsMap.addAll(q.getKey(), q.getValueList()));

        // The graph identifier depends on cid, the entities and the query parameters, so subtasks
        // given the same request build the same identifier.
        GraphIdentifier<ModelKey> graphIdentifier = PlanUtils.getGraphIdentifier(cid, objectsOfInterest, queryParamsMap);
        GraphRequest graphRequest = PlanUtils.microSegGraphRequest(graphIdentifier, session.getSessionInitTime(), searchUtils);
        graphRequest.setProgressRequestId(progressRequestId);
        logger.info("Graph request: {}", graphRequest);
        
        try {
            GroupProcessor.Settings settings =
                    TableViewUtil.getDefaultSettings(policyManager, cid);
            // Left empty when the job context lists no shard ids.
            Set<Integer> shards = new HashSet<>();
            if (jobContext.getShardIdCount() > 0) {
                shards.addAll(jobContext.getShardIdList());
            }
            // group definition 
            AllGroupDefinition allGroupDefinition =
                    GroupDefinitionLoader.getInstance().getAllGroupDefinition();
            StdGroupComputation groupComputation =
                    new StdGroupComputation(graphRequest, allGroupDefinition, resourceManager,
                                            flowStore, searchUtils, settings);
            
            // get criteria for the segmentation request
            List<GroupCriteria> groupCriteria = Lists.newArrayList();
            Map<StdGroupComputation.OthersCriteria, GroupCriteria> otherCriteriaMap = new HashMap<>();
            MissingPropertyHandler handler = groupComputation.getHandler(tracker);
            Set<String> childGroups = new HashSet<>(groupComputation.getChildGroups());
            // Fills groupCriteria and otherCriteriaMap in place. Both must be filled before
            // callGroupProcessor and postProcess read them.
            groupComputation.getCriteriaForDefinition(graphRequest, GraphIdentifier.GraphType
                            .SEGMENTATION_TOPOLOGY.name(), Collections.emptyList(), handler,
                    groupCriteria, otherCriteriaMap);

            // generate group/relation in grid
            GroupProcessorHelper gpHelper = new GroupProcessorHelper(
                    tracker, logger, resourceManager, flowStore, searchUtils, null, shards);
            // The predicate is chosen by the request's group type.
            Predicate<Set<Object>> othersPredicate =
                    PlanUtils.getOthersPredicateForGroupType(graphRequest.getGroupType());
            // The flow query arrives as a string built by the caller. The set of object types
            // holds the type of the scope key and the group type.
            GroupProcessor groupProcessorResult =
                    gpHelper.callGroupProcessor(groupCriteria, childGroups,
                    request.getFlowQuery(), queryTime, settings, othersPredicate, cid,
                    progressRequestId, Sets.newHashSet(PlanUtils.getObjectTypeFromModelKeyStr(graphRequest.getScopeId()),
                                                       graphRequest.getGroupType()));
            
            // get relations and groups
            Collection<Relation> relations = groupProcessorResult.getRelations();
            Collection<Group> groups = groupProcessorResult.getGroups();
            // Uses the others criteria collected earlier to adjust the groups before they are
            // serialized.
            groupComputation.postProcess(groups, otherCriteriaMap);

            // compute metrics
            TableViewUtil.computeMetrics(relations, dataModel, resourceManager, cid, queryTime, tracker);
            GraphInfo graphInfo = GraphProtoHelper.groupsRelationsToGraphProto(groups, relations);
            out.addGraph(graphInfo);
        } catch (Exception e) {
            logger.error("Error processing on grid", e);
            out.setStatus(
                    OutInfo.newBuilder().setStatus(Status.ERROR)
                            .setMessage(e.getMessage() != null ? e.getMessage() : e.toString()).build());
        }
        // Returned on both success and error; the caller tells them apart by the status in
        // PlanOut.
        return new TaskOutput<>(out.build(), tracker, jobContext.getJobId());
    }

    @Override
    public GridTaskResult combine(PlanGridRequest input, List<PlanOut> subResults,
                                  ComputeTaskSession<TaskProgressResponse> ts) {
        List<GraphInfo> graphs = new ArrayList<>();
        OutInfo.Builder outInfoBuilder = OutInfo.newBuilder();
        outInfoBuilder.setStatus(Status.OK);

        // The first failed subresult wins. Its message is passed on unchanged, and the other
        // subresults are ignored.
        for (PlanOut sr : subResults) {
            if (sr.getStatus().getStatus() == Status.ERROR) {
                // Set the error status in the outInfo before returning the GridTaskResult;
                outInfoBuilder.setStatus(sr.getStatus().getStatus()).setMessage(sr.getStatus().getMessage());
                return new GridTaskResult(outInfoBuilder.build());
            }
        }
        // Graphs from all subtasks are concatenated, then merged into one before conversion back
        // to groups and relations.
        subResults.forEach(i -> graphs.addAll(i.getGraphList()));

        GraphInfo combinedGraph = GraphProtoHelper.combineGraphs(graphs);
        Graph graph = GraphProtoHelper.graphProtoToGroupsRelations(combinedGraph,
                dataModel, searchUtils.getQueryResultLoader());
        List<EntityKeyName> entities = input.getEntitiesList().stream()
                .map(e -> new EntityKeyName(e, null)).collect(Collectors.toList());
        int cid = input.getCid();
        logger.info("entities passed: {}", entities);
        final List<String> objectsOfInterest = new ArrayList<>();
        entities.forEach(i -> objectsOfInterest.add(i.getModelKey()));
        logger.info("objects of interest: {}", objectsOfInterest);
        final MultivaluedMap<String, String> queryParamsMap = new MultivaluedHashMap<String, String>();
        input.getQueryParamsList()
                .forEach(q -> queryParamsMap.addAll(q.getKey(), q.getValueList()));
        GraphIdentifier<ModelKey> graphIdentifier =
                PlanUtils.getGraphIdentifier(cid, objectsOfInterest, queryParamsMap);
        GraphRequest graphRequest = PlanUtils
                .microSegGraphRequest(graphIdentifier, session.getSessionInitTime(), searchUtils);
        logger.info("Graph request: {}", graphRequest);

        try {
            // The limits are checked on the merged graph with the same default settings that
            // process used.
            OutInfo outInfo = PlanUtils.validateLimits(graph,
                    TableViewUtil.getDefaultSettings(policyManager, cid));
            // An error result carries no groups or relations, only the status.
            if (outInfo.getStatus() == Status.ERROR) return new GridTaskResult(outInfo);
            return new GridTaskResult(graph.getGroups(), graph.getRelations(), outInfoBuilder.build());
        } catch (Exception e) {
            logger.info("Cant initialize seg topology ", e);
            // Exceptions here are rethrown rather than turned into an error status, so they
            // surface from the grid future in the caller.
            throw new RuntimeException(e);
        }
    }

    /************ Helpers ****************/

    public DistributedTaskProgressManager<TaskProgressResponse> getProgressManager(){

        // Declares two ordered subtasks, fetching flow requests and then processing flows.
        List<String> subTasks = new ArrayList<>();
        subTasks.add(ProgressConstants.Tasks.FETCH_FLOW_REQUESTS.name());
        subTasks.add(ProgressConstants.Tasks.PROCESS_FLOWS.name());
        return new SubTasksProgressManager(subTasks);
    }

    @Override
    public TaskProgressResponse getJobProgress(){

        // Null when nothing has been recorded for this id. The fallback reports NOT_STARTED with
        // zero progress, using an empty request id if process has not yet run.
        TaskProgressResponse currentProgress = ProgressManager.getUpdatedTaskProgress(progressRequestId);
        if (currentProgress == null)
            return TaskProgressResponse.newBuilder()
                    .setRequestId(progressRequestId != null ? progressRequestId : "")
                    .setProgress(0.0)
                    .setStatus(ProgressStatus.NOT_STARTED)
                    .build();
        return currentProgress;
    }

    /************ Marshalling Methods *********************/

    public ByteArraySerDe<PlanGridRequest> getInputSerDe() {
        // Requests and outputs are protobuf messages, so each SerDe is bound to its message class.
        return new ProtoSerDe<>(PlanGridRequest.class);
    }

    public ByteArraySerDe<PlanOut> getOutputSerDe() {
        return new ProtoSerDe<>(PlanOut.class);
    }

    /**
     * Its fields are package-private and are read directly by DistributedTableProcessor.getGraph.
     */
    static class GridTaskResult {
        Collection<Group> groups;
        Collection<Relation> relations;
        OutInfo outInfo;

        GridTaskResult(Collection<Group> groups, Collection<Relation> relations,
                       OutInfo outInfo) {
            this.groups = groups;
            this.relations = relations;
            this.outInfo = outInfo;
        }

        /**
         * Error form: groups and relations stay null, so readers must check the outInfo status
         * first.
         */
        GridTaskResult(OutInfo outInfo) {
            this.outInfo = outInfo;
        }
    }
}
