/*
 * Builds a segmentation topology as a grid job in two phases. On each shard, process turns the
 * request's entities, query parameters and time window into a graph request. It derives group
 * criteria, runs the group processor over that shard's flows, and returns the resulting groups and
 * relations as a graph, or an ERROR status. combine stops at the first failed shard; otherwise it
 * merges every shard's graph, checks it against node and edge limits, and feeds it into a
 * SegmentationTopology whose builder it returns. The data model, search utilities, flow store and
 * read session are built once in the constructor and shared by both phases.
 */
package com.pelvanix.plan2.topology;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.ByteArraySerDe;
import com.pelvanix.common.ProtoSerDe;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;
import com.pelvanix.common.utils.IPolicyManager;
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
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.FlowFilters;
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
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyLiteGraphBuilder;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.progress.ProgressConstants;
import com.pelvanix.progress.ProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskProgressResponse;
import com.pelvanix.progress.TaskType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowConstants;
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
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationTopologyGridTask implements ComputeTask<PlanGridRequest, PlanOut,
        SegmentationTopologyGridTask.GridTaskResult, TaskProgressResponse> {
  protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
  /**
   * One tracker instance is handed to the group computation, the helper, each TaskOutput and the
   * topology builder, so timings from both phases accumulate here.
   */
  private final TimeTracker tracker = new TimeTracker();
  private final DataModel dataModel;
  private final SearchUtils searchUtils;
  private final FlowStore flowStore;
  private final ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
  private final PolicyManager policyManager;
  private final IReadSession session;
  /**
   * Set by each process call and read by getJobProgress; it is null until process has run on this
   * instance.
   */
  private String progressRequestId;

  /**
   * A failure loading the data model or policy manager is rethrown unchecked, so no instance
   * exists with those final fields unset.
   */
  SegmentationTopologyGridTask() {
    try {
      dataModel = DataModelFactory.createFromResources();
      policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
    } catch (Exception e) {
      logger.error("Could not initialize the data model");
      throw new RuntimeException(e);
    }

    searchUtils =
        new SearchUtils(
            dataModel,
            resourceManager.getSchema(),
            resourceManager.getConfigStore(),
            resourceManager.getMetricStore(),
            resourceManager.getEsClient(),
            false);
    flowStore = FunctionLibraryQueryParams.getFlowStore();
    // The session's init time is fixed here and reused as the graph request time and the topology
    // spec time, so every request this instance handles sees the same snapshot time.
    session =
        SessionFactory.getInstance()
            .getReadSession(resourceManager.getConfigStore(), System.currentTimeMillis());
  }

  @Override
  public TaskOutput<PlanOut> process(PlanGridRequest request, JobContext jobContext) {

    // The job id doubles as the progress key, and the graph request and group processor report
    // under that same key.
    progressRequestId = jobContext.getJobId();

    ProgressManager.initProgressRequest(progressRequestId);
    ProgressManager.updateTaskType(
        progressRequestId, TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);
    ProgressManager.updateTaskType(
        progressRequestId, TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);

    PlanOut.Builder out = PlanOut.newBuilder();

    // Only the model keys are used afterwards, so the name half of each EntityKeyName is left
    // null.
    List<EntityKeyName> entities =
        request
            .getEntitiesList()
            .stream()
            .map(entityMk -> new EntityKeyName(entityMk, null))
            .collect(Collectors.toList());
    int cid = request.getCid();
    Query.TimeClause queryTime = new Query.TimeClause(request.getLower(), request.getUpper(), true);

    logger.info("entities passed: {}", entities);

    List<String> objectsOfInterest = Lists.newArrayList();
    entities.forEach(entity -> objectsOfInterest.add(entity.getModelKey()));
    logger.info("objects of interest: {}", objectsOfInterest);
    MultivaluedMap<String, String> queryParamsMap = new MultivaluedHashMap<>();

    // MultivaluedMap.addAll appends rather than replaces, so two entries for key "x" with values
    // [a] and [b] yield x -> [a, b].
    request
        .getQueryParamsList()
        .forEach(
            q -> {
              queryParamsMap.addAll(q.getKey(), q.getValueList());
            });
    GraphIdentifier<ModelKey> graphIdentifier =
        PlanUtils.getGraphIdentifier(cid, objectsOfInterest, queryParamsMap);
    GraphRequest graphRequest =
        PlanUtils.microSegGraphRequest(graphIdentifier, session.getSessionInitTime(), searchUtils);
    graphRequest.setProgressRequestId(progressRequestId);

    logger.info("Graph request: {}", graphRequest);
    try {

      GroupProcessor.Settings settings = getTopologySettings(policyManager);
      // Stays empty when the job context carries no shard ids; the helper receives it either way.
      Set<Integer> shards = new HashSet<>();
      if (jobContext.getShardIdCount() > 0) {
        shards.addAll(jobContext.getShardIdList());
      }

      AllGroupDefinition allGroupDefinition =
          GroupDefinitionLoader.getInstance().getAllGroupDefinition();
      StdGroupComputation groupComputation =
          new StdGroupComputation(
              graphRequest,
              allGroupDefinition,
              resourceManager,
              flowStore,
              searchUtils,
              settings);
      // Both collections start empty and are filled in place by getCriteriaForDefinition; the
      // criteria list goes to the group processor, and the others map is consumed by postProcess
      // after grouping.
      List<GroupCriteria> groupCriteria = Lists.newArrayList();
      Map<StdGroupComputation.OthersCriteria, GroupCriteria> otherCriteriaMap = new HashMap<>();
      MissingPropertyHandler handler = groupComputation.getHandler(tracker);
      // A mutable copy of the child groups, passed to the group processor.
      Set<String> childGroups = new HashSet<>(groupComputation.getChildGroups());
      groupComputation.getCriteriaForDefinition(
          graphRequest,
          GraphIdentifier.GraphType.SEGMENTATION_TOPOLOGY.name(),
          Collections.emptyList(),
          handler,
          groupCriteria,
          otherCriteriaMap);

      GroupProcessorHelper gpHelper =
          new GroupProcessorHelper(
              tracker, logger, resourceManager, flowStore, searchUtils, null, shards);
      Predicate<Set<Object>> othersPredicate =
          PlanUtils.getOthersPredicateForGroupType(graphRequest.getGroupType());
      GroupProcessor groupProcessorResult =
          gpHelper.callGroupProcessor(
              groupCriteria,
              childGroups,
              request.getFlowQuery(),
              queryTime,
              settings,
              othersPredicate,
              cid,
              progressRequestId,
              Sets.newHashSet(
                  PlanUtils.getObjectTypeFromModelKeyStr(graphRequest.getScopeId()),
                  graphRequest.getGroupType()));
      Collection<Relation> relations = groupProcessorResult.getRelations();
      Collection<Group> groups = groupProcessorResult.getGroups();

      // This step must follow the group processor, because it reworks the groups that processor
      // returned using the map filled by getCriteriaForDefinition.
      groupComputation.postProcess(groups, otherCriteriaMap);

      out.addGraph(GraphProtoHelper.groupsRelationsToGraphProto(groups, relations));

    } catch (Exception e) {
      logger.error("Error processing on grid", e);
      String message = e.getMessage() != null ? e.getMessage() : e.toString();
      out.setStatus(OutInfo.newBuilder().setStatus(Status.ERROR).setMessage(message).build());
    }

    return new TaskOutput<>(out.build(), tracker, jobContext.getJobId());
  }

  /**
   * Rebuilds the graph request from the input exactly as process does, because nothing from the
   * shard runs is carried here except their PlanOut results.
   */
  @Override
  public GridTaskResult combine(
      PlanGridRequest input, List<PlanOut> subResults, ComputeTaskSession<TaskProgressResponse> ts) {

    List<GraphInfo> graphs = new ArrayList<>();
    OutInfo.Builder outInfoBuilder = OutInfo.newBuilder();
    outInfoBuilder.setStatus(Status.OK);
    // Every status is checked before anything is merged; with three shards where the second
    // failed, the second's message is returned and the third is never looked at.
    for (PlanOut sr : subResults) {
      if (sr.getStatus().getStatus() == Status.ERROR) {
        outInfoBuilder
            .setStatus(sr.getStatus().getStatus())
            .setMessage(sr.getStatus().getMessage());
        return new GridTaskResult(outInfoBuilder.build());
      }
    }
    subResults.forEach(sr -> graphs.addAll(sr.getGraphList()));
    // The merged proto graph is converted back into Group and Relation objects so the limit check
    // and the topology can work on them.
    GraphInfo combinedGraph = GraphProtoHelper.combineGraphs(graphs);

    Graph graph =
        GraphProtoHelper.graphProtoToGroupsRelations(
            combinedGraph, dataModel, searchUtils.getQueryResultLoader());
    List<EntityKeyName> entities =
        input
            .getEntitiesList()
            .stream()
            .map(entityMk -> new EntityKeyName(entityMk, null))
            .collect(Collectors.toList());
    int cid = input.getCid();
    logger.info("entities passed: {}", entities);

    List<String> objectsOfInterest = Lists.newArrayList();
    entities.forEach(entity -> objectsOfInterest.add(entity.getModelKey()));
    logger.info("objects of interest: {}", objectsOfInterest);
    MultivaluedMap<String, String> queryParamsMap = new MultivaluedHashMap<>();

    input
        .getQueryParamsList()
        .forEach(
            q -> {
              queryParamsMap.addAll(q.getKey(), q.getValueList());
            });
    GraphIdentifier<ModelKey> graphIdentifier =
        PlanUtils.getGraphIdentifier(cid, objectsOfInterest, queryParamsMap);
    GraphRequest graphRequest =
        PlanUtils.microSegGraphRequest(graphIdentifier, session.getSessionInitTime(), searchUtils);
    logger.info("Graph request: {}", graphRequest);

    try {
      // Limits are read from policy again at this point; an ERROR from validation is returned as
      // is, with no topology.
      OutInfo outInfo = PlanUtils.validateLimits(graph, getTopologySettings(policyManager));
      if (outInfo.getStatus() == Status.ERROR) {
        return new GridTaskResult(outInfo);
      } else {

        // The proto flow filter is mapped to FlowConstants.FlowFilters by name; Enum.valueOf
        // throws IllegalArgumentException when no constant has that name, and the catch below
        // rethrows it.
        SegmentationTopology segmentationTopology =
            getSegmentationTopology(
                cid, graphRequest, graphIdentifier, dataModel, input.getFlowFilter());
        segmentationTopology.addToGraph(graph.getGroups(), graph.getRelations(), tracker);

        TopologyBuilder topologyBuilder = segmentationTopology.getTopologyBuilder();
        topologyBuilder.setTimetracker(tracker);

        return new GridTaskResult(topologyBuilder, outInfoBuilder.build());
      }

    } catch (Exception e) {
      logger.info("Cant initialize seg topology ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Declares two sub-tasks for progress reporting, fetching flow requests and then processing
   * flows, in that order.
   */
  public DistributedTaskProgressManager<TaskProgressResponse> getProgressManager() {
    List<String> subTasks = new ArrayList<>();
    subTasks.add(ProgressConstants.Tasks.FETCH_FLOW_REQUESTS.name());
    subTasks.add(ProgressConstants.Tasks.PROCESS_FLOWS.name());
    return (DistributedTaskProgressManager<TaskProgressResponse>)
        new SubTasksProgressManager(subTasks);
  }

  /**
   * Before process has run, or when nothing has been recorded for the id, this reports NOT_STARTED
   * at 0.0, with an empty request id if none is set yet.
   */
  @Override
  public TaskProgressResponse getJobProgress() {

    TaskProgressResponse currentProgress = ProgressManager.getUpdatedTaskProgress(progressRequestId);
    if (currentProgress == null) {
      return TaskProgressResponse.newBuilder()
          .setRequestId(progressRequestId == null ? "" : progressRequestId)
          .setProgress(0.0)
          .setStatus(ProgressStatus.NOT_STARTED)
          .build();
    } else {
      return currentProgress;
    }
  }

  /**
   * Defaults come from product features, and policy values under the MICRO_SEG_LIMITS namespace
   * override them. Any exception while reading either value resets both limits to the defaults, so
   * a failed edge read also discards a node limit that was already read.
   */
  public GroupProcessor.Settings getTopologySettings(PolicyManager policyManager) {

    GroupProcessor.Settings settings = new GroupProcessor.Settings();
    int defaultNodeLimit =
        (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_NODE_LIMIT).get();
    int defaultEdgeLimit =
        (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_EDGE_LIMIT).get();
    try {
      settings.nodeLimit =
          policyManager
              .getSystemValue(
                  0,
                  IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value,
                  "microSegNodeLimit",
                  defaultNodeLimit)
              .intValue();

      settings.edgeLimit =
          policyManager
              .getSystemValue(
                  0,
                  IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value,
                  "microSegEdgeLimit",
                  defaultEdgeLimit)
              .intValue();
    } catch (Exception e) {
      logger.error(
          "Error while reading policy. Falling back to old value Node = {}, Edge = {}",
          defaultNodeLimit,
          defaultEdgeLimit);

      settings.nodeLimit = defaultNodeLimit;
      settings.edgeLimit = defaultEdgeLimit;
    }
    return settings;
  }

  /**
   * Builds the chain executor -> TopologySpec -> TopologyLiteGraphBuilder -> TopologyBuilder ->
   * SegmentationTopology; the spec reuses the session init time so it matches the graph request.
   */
  SegmentationTopology getSegmentationTopology(
      int cid,
      GraphRequest request,
      GraphIdentifier<ModelKey> graphIdentifier,
      DataModel dataModel,
      FlowFilters flowFilter)
      throws Exception {
    ExecutorService executor =
        PelvanixExecutors.instance().getFixedSizeExecutor("topo-graph-builder-exec");
    TopologySpec topologySpec =
        new TopologySpec(
            graphIdentifier,
            true,
            cid,
            session.getSessionInitTime(),
            graphIdentifier.getGraphType().resolveContainerMemberNames);
    TopologyGraphBuilder graphBuilder =
        new TopologyLiteGraphBuilder(executor, topologySpec, session, dataModel, null);
    TopologyBuilder topologyBuilder = new TopologyBuilder(graphBuilder);

    return new SegmentationTopology(
        request,
        topologyBuilder,
        resourceManager,
        flowStore,
        FlowConstants.FlowFilters.valueOf(flowFilter.name()));
  }

  /**
   * Input and output serializers wrap the PlanGridRequest and PlanOut protobuf types.
   */
  public ByteArraySerDe<PlanGridRequest> getInputSerDe() {
    return new ProtoSerDe(PlanGridRequest.class);
  }

  public ByteArraySerDe<PlanOut> getOutputSerDe() {
    return new ProtoSerDe(PlanOut.class);
  }

  /**
   * Only the two-argument constructor sets topology, so on every error path topology is null and
   * outInfo holds the reason; callers must check outInfo before using topology.
   */
  static class GridTaskResult {
    TopologyBuilder topology;
    OutInfo outInfo;

    GridTaskResult(TopologyBuilder topology, OutInfo outInfo) {
      this.topology = topology;
      this.outInfo = outInfo;
    }

    GridTaskResult(OutInfo outInfo) {
      this.outInfo = outInfo;
    }
  }
}
