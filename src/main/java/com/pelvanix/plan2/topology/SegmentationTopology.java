/*
 * Builds a segmentation topology graph from flow data. call() first chooses a flow query from the
 * request: a scope query, a query for the fetched-flows document, or no query, in which case it
 * returns early. It then runs a group computation that yields groups and relations. addToGraph
 * turns each group into a node and each relation into a directed edge on the graph builder taken
 * from the topology builder. A TimeTracker times each step and is attached to the topology builder
 * when the full path completes.
 */
package com.pelvanix.plan2.topology;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.day2ops.tshootctx.Edge;
import com.pelvanix.day2ops.tshootctx.EdgeMap;
import com.pelvanix.day2ops.tshootctx.EdgeMapLoader;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.system.Arguments;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.applet.AppletArgument;
import com.pelvanix.model.core.system.applet.BaseAppletArgument;
import com.pelvanix.model.core.system.applet.TimeSelection;
import com.pelvanix.model.core.system.applet.TimeSelectionComponentArgument;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupComputation;
import com.pelvanix.plan2.GroupDefinitionLoader;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.RelationQueryHelper;
import com.pelvanix.plan2.SegmentGroupComputation;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses can change behaviour through getGroupComputation, isAppTroubleshootingEnabled and
 * createContainer. Every other step is fixed here, and all state is set once in the constructor.
 */
public class SegmentationTopology implements Callable<TopologyBuilder>
{
    private static final Logger logger = LoggerFactory.getLogger(SegmentationTopology.class);
    /**
     * Key under which the context string returned by EdgeMapLoader is stored on the graph-level
     * property bag.
     */
    private static final String EDGE_MAP_PROPERTY = "edge_map";

    private final TopologyBuilder topologyBuilder;
    private final GraphBuilder graphBuilder;
    protected final ResourceManager resourceManager;
    protected final FlowStore flowStore;
    protected final SearchUtils searchUtils;
    protected final GraphRequest request;
    private final DataModel dataModel;
    private final QueryResultLoader queryResultLoader;
    protected final AllGroupDefinition allGroupDefinition;
    /**
     * Name of the topology spec's graph type enum, passed as the definition id to
     * GroupComputation.compute.
     */
    private final String defId;
    private final FlowConstants.FlowFilters flowFilter;
    private final boolean isAppletPayloadProcessor;
    protected final PolicyManager policyManager;
    protected final FeatureManager featureManager;
    protected final boolean isScopeSelect;

    /**
     * The null checks fail fast with a NullPointerException naming the missing dependency, before
     * request.validate() runs and before any field is assigned. The policy manager is loaded from
     * system properties through the config store, and the feature manager is built on top of it.
     */
    public SegmentationTopology(GraphRequest request, TopologyBuilder topologyBuilder,
                                ResourceManager resourceManager, FlowStore flowStore,
                                FlowConstants.FlowFilters flowFilter) throws Exception
    {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(topologyBuilder, "topology builder");
        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(resourceManager.getConfigStore(), "resource manager -> config store");
        Preconditions.checkNotNull(resourceManager.getDataModel(), "resource manager -> data model");
        Preconditions.checkNotNull(flowStore, "flow store");

        request.validate();

        this.request = request;
        this.topologyBuilder = topologyBuilder;
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.resourceManager = resourceManager;
        this.dataModel = resourceManager.getDataModel();
        this.searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(), resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(), false);
        this.queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(),
                resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());
        this.flowStore = flowStore;
        // defId and isAppletPayloadProcessor both come from the graph identifier of the builder's
        // topology spec, so the topology builder must already carry a spec.
        this.defId = graphBuilder.getTopologySpec().graphIdentifier.getGraphType().name();
        this.isAppletPayloadProcessor = graphBuilder.getTopologySpec().graphIdentifier.isAppletPayloadProcessor();
        this.allGroupDefinition = GroupDefinitionLoader.getInstance().getAllGroupDefinition();
        this.flowFilter = flowFilter;
        this.policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        this.featureManager = FeatureManager.createFrom(policyManager, resourceManager.getDataModel());
        // Computed once here and read in addToGraph to decide whether each relation's flow
        // expression is rewritten by PlanUtils.modify.
        this.isScopeSelect = PlanUtils.isScopeSelect(request);
    }

    @Override
    public TopologyBuilder call() throws Exception
    {
        TimeTracker tracker = new TimeTracker();

        tracker.start("total");

        logger.info("Request {}", this.request);

        Query flowQuery;
        tracker.start("get_query");
        // The scope query is used when there is no document id, or when the filter is ACTION_DROP,
        // or when this is not an applet payload processor and the filter is not ACTION_ALLOW. For
        // example, a document id with a payload processor and ACTION_ALLOW goes to the else
        // branch, while the same request with ACTION_DROP takes this branch.
        if (request.getFetchFlowsDocumentId() == null || (!isAppletPayloadProcessor && flowFilter != FlowConstants.FlowFilters.ACTION_ALLOW)
                || flowFilter == FlowConstants.FlowFilters.ACTION_DROP ) {
            flowQuery = PlanUtils.getFlowQueryForScope(this.request, this.queryResultLoader, this.dataModel, logger,
                    this.flowFilter, true, null);
        }
        else {
            // ot stays null unless the scope key is a workload scope. In that case the scope's
            // stored query is parsed to learn which object type it selects.
            ObjectType ot = null;
            ModelKey modelKey = new ModelKey(this.request.getScopeId());
            if (modelKey.getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE) {
                QueryContext queryContext = this.queryResultLoader.getQueryContext(
                    new QueryResultLoader.QueryResultCache(), modelKey);
                QueryParser parser = new QueryParser(queryContext.getQuery(), this.dataModel, this.queryResultLoader, queryContext);
                QuerySemantics semantics = parser.interpret();
                ot = semantics.objectType.objectType;
            }

            // A valid document id takes precedence. Only when it fails validation does a workload
            // scope that selects FLOW_INFO fall back to the scope query.
            if (PlanUtils.validateDocId(this.request.getFetchFlowsDocumentId())) {
                flowQuery = PlanUtils.getFlowQueryForDocumentId(this.request, this.dataModel, this.queryResultLoader, null);
            }
            else if (ot != null && ot == ObjectType.FLOW_INFO) {
                flowQuery = PlanUtils.getFlowQueryForScope(this.request, this.queryResultLoader, this.dataModel, logger,
                    this.flowFilter, true, null);
            }
            else {
                // Early exit: no group computation runs, the tracker's open timers are never
                // stopped, and no tracker is set on the builder, so the caller receives the
                // builder unchanged.
                return this.topologyBuilder;
            }
        }

        String flowQueryStr = flowQuery.toString();
        logger.info("Flow query {}", flowQueryStr);
        tracker.stop("get_query");

        // The missing-property handler comes from the same computation object that consumes it,
        // and both share the tracker so their timings land in the one summary.
        GroupComputation segmentComputation = this.getGroupComputation();
        MissingPropertyHandler handler = segmentComputation.getHandler(tracker);

        // The empty list and empty set are the computation's extra inputs, left empty here. The
        // left side of the pair holds the groups and the right side the relations between them.
        Pair<Collection<Group>, Collection<Relation>> groups = segmentComputation.compute(
                flowQuery, defId, Collections.emptyList(), handler, Collections.emptySet(), tracker);

        tracker.start("processor_graph");
        addToGraph(groups.getLeft(), groups.getRight(), tracker);
        tracker.stop("processor_graph");

        tracker.stop("total");

        logger.info("##### Graph Computation Summary ########");
        logger.info(tracker.toString());
        logger.info("########################################");

        topologyBuilder.setTimetracker(tracker);
        return this.topologyBuilder;
    }

    /**
     * The limits are re-read from policy each time this is called, so policy changes apply to the
     * next computation.
     */
    protected GroupComputation getGroupComputation() {
        GroupProcessor.Settings settings = this.getTopologySettings();
        return new SegmentGroupComputation(this.request, this.allGroupDefinition, this.resourceManager,
                this.flowStore, this.searchUtils, settings);
    }

    /**
     * Defaults come from product features; the feature lookups and their Integer casts sit outside
     * the try, so their failures propagate. Policy values under microSegNodeLimit and
     * microSegEdgeLimit override them. If either policy read throws, both limits reset to the
     * defaults, discarding a node limit that was already read successfully.
     */
    public GroupProcessor.Settings getTopologySettings() {
        GroupProcessor.Settings _settings = new GroupProcessor.Settings();
		int defaultNodeLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_NODE_LIMIT).get();
		int defaultEdgeLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_EDGE_LIMIT).get();
		try {
        	_settings.nodeLimit = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, "microSegNodeLimit", defaultNodeLimit).intValue();
        	_settings.edgeLimit = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, "microSegEdgeLimit", defaultEdgeLimit).intValue();
		} catch (Exception e) {
			logger.error("Error while reading policy. Falling back to old value Node = {}, Edge = {}", defaultNodeLimit, defaultEdgeLimit);
			_settings.nodeLimit = defaultNodeLimit;
			_settings.edgeLimit = defaultEdgeLimit;
		}
        return _settings;
    }

    /**
     * Hook that enables edge-map storage in addToGraph. It returns false here, so unless a
     * subclass overrides it, no edge map is built or stored.
     */
    protected boolean isAppTroubleshootingEnabled() {
        return false;
    }

    /**
     * Adds all groups as nodes first so that relation endpoints can be resolved through groupMap,
     * then adds relations as directed edges. Each relation edge carries a FLOW_INFO query string
     * under "query".
     */
    public void addToGraph(Collection<Group> groups, Collection<Relation> relations, TimeTracker tracker)
    {
        // Maps group id to group for the relation pass; a repeated id overwrites the earlier
        // group.
        Map<String, Group> groupMap = new HashMap<>();

        int customerId = graphBuilder.getTopologySpec().customerId;

        // These stay null unless troubleshooting is enabled, and they are used only inside blocks
        // guarded by the same flag.
        EdgeMapLoader edgeMapLoader = null;
        EdgeMap.Builder edgeMapBuilder = null;
        Map<String, Edge.Builder> stringToEdgeMap = null;

        boolean isAppTshootEnabled = this.isAppTroubleshootingEnabled();
        if(isAppTshootEnabled) {
            stringToEdgeMap = new HashMap<>();
            edgeMapLoader = new EdgeMapLoader(customerId, this.resourceManager.getConfigStore());
            edgeMapBuilder = EdgeMap.newBuilder();
        }
        boolean appTopologyContext = GraphIdentifier.GraphType.APPLICATION_TOPOLOGY.equals(request.getGraphType());

        tracker.start("graph_add_groups");
        for (Group group : groups) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding group {} key {}", group.id, group.modelKey);
            }
            groupMap.put(group.id, group);
            // Node ids come from graphBuilder.getNodeId. The edge-map keys below use the same
            // mapping, which is what lets graph edges be matched back to relations.
            Node<DataContainer> containerNode = new Node(graphBuilder.getNodeId(group.id));
            DataContainer container = createContainer(group);
            // In application topology only ARKIN_TIER containers get an applet argument; otherwise
            // every container except OTHERS_GROUP does. getAppletArg may still return null for
            // shared, dc or internet groups.
            if (appTopologyContext) {
                if (container.getObjectType() == ObjectType.ARKIN_TIER_VALUE) {
                    container.setAppletArgument(getAppletArg(group));
                }
            }
            else if(container.getObjectType() != ObjectType.OTHERS_GROUP.getNumber()) {
            	container.setAppletArgument(getAppletArg(group));
            }
            containerNode.setData(container);
            // Starts from the group's filtered property bag. Group values then overwrite
            // same-named properties, with the key "port" stored as "PORTS".
            PropertyBag propertyBag = PlanUtils.filterPropertyBag(group.propertyBag, null);
            // set group specific properties in a save way
            for (String key : group.values.keySet()) {
                if ("port".equals(key)) { //TODO - fix properties needed for cluster
                    propertyBag.setProperty("PORTS", group.values.get(key));
                }
                else {
                    propertyBag.setProperty(key, group.values.get(key));
                }
            }

            // The group must have a withScope membership query; a missing entry makes toString
            // throw and aborts the whole graph build.
            String membershipQuery = group.membershipQueryMap.get(MembershipType.withScope).toString();
            if(logger.isDebugEnabled()) {
                logger.debug("Group ID {} Membership Query {}", group.id, membershipQuery);
            }
            propertyBag.setProperty("query", membershipQuery);
            updateUnprotectedMembers(group,propertyBag);
            containerNode.setPropertyBag(propertyBag);
            graphBuilder.addNode(containerNode);
        }
        tracker.stop("graph_add_groups");

        tracker.start("graph_add_relations");
        // Object type numbers that GENERIC_VM expands to in the data model, used to test whether
        // both ends of a relation are VMs.
        Set<Integer> vmOTs = dataModel.expandTypes(ObjectType.GENERIC_VM)
            .stream().map(ObjectType::getNumber)
            .collect(Collectors.toSet());
        boolean isAppMemCall = isAppMemberTopologyCall(); // Check if this is an app group page for member topology

        for(Relation relation : relations) {
            String fromId = relation.fromId;
            String toId = relation.toId;
            if(logger.isDebugEnabled()) {
                logger.debug("Adding directed edge {} to {}", fromId, toId);
            }
            // Relation edges get a fresh bag rather than a filtered copy, with the same "port" to
            // "PORTS" renaming as group nodes.
            PropertyBag propertyBag = new PropertyBag();
            // set relation specific properties in a save way
            for (String key : relation.values.keySet()) {
                if ("port".equals(key)) { //TODO - fix properties needed for cluster
                    propertyBag.setProperty("PORTS", relation.values.get(key));
                }
                else {
                    propertyBag.setProperty(key, relation.values.get(key));
                }
            }

            // Either lookup yields null when a relation names an id that no group had; the null is
            // passed on to the expression builder.
            Group from = groupMap.get(fromId);
            Group to = groupMap.get(toId);
            // True only when both ids parse as model keys of VM types; derived group ids that are
            // not model keys give false.
            boolean isVMEps = isVMMk(fromId,vmOTs) && isVMMk(toId,vmOTs);

            // For VM-to-VM edges on an application topology page, the query has no projection and
            // groups by srcVm and dstVm. Every other edge sums flow total bytes grouped by
            // svcEp.name.
            ImmutableList<String> projections = (isAppMemCall && isVMEps)?null:ImmutableList.of("sum(flow.totalBytes.delta.summation.bytes)");
            ImmutableList<String> groupBy = (isAppMemCall && isVMEps)?ImmutableList.of("srcVm","dstVm"): ImmutableList.of("svcEp.name");
            String queryExpression = this.getQueryExpression(from, to, dataModel);
            if(this.isScopeSelect) {
                queryExpression = PlanUtils.modify(this.request, queryExpression);
            }

            // The where clause is the filter's planning clause joined with " and " to the pair
            // expression, and the time clause spans the request's start and end.
            Query query = new Query(
                projections,
                groupBy,
                ObjectType.FLOW_INFO,
                PlanUtils.getPlanningClauseForFilter(flowFilter) + " and " + queryExpression,
                new Query.TimeClause(request.getStart(), request.getEnd(), true),
                dataModel,
                queryResultLoader
            );

            String s = query.toString();

            if(logger.isDebugEnabled()) {
                logger.debug("Relation {} Query {}",  relation.id, s);
            }
            propertyBag.setProperty("query", s);
            graphBuilder.addDirectedEdge(fromId, toId, propertyBag);
            // The key is "fromNodeId-toNodeId". Two relations between the same pair share a key,
            // so the later one's flow ids replace the earlier one's.
            if(isAppTshootEnabled) {
                /* Store flowIds and from, to edge */
                Edge.Builder edgeBuilder = Edge.newBuilder();
                edgeBuilder.addAllFlowId(relation.memberObjectIds).setFromNode(fromId).setToNode(toId);
                stringToEdgeMap.put(graphBuilder.getNodeId(fromId) + "-" + graphBuilder.getNodeId(toId), edgeBuilder);
            }
        }
        // Edge ids are positions in getEdges order, 0 to n-1. Every edge in the graph must have a
        // map entry built in the loop above, otherwise the lookup returns null and setEdgeId
        // throws.
        if(isAppTshootEnabled) {
            List<com.pelvanix.model.graph.Edge> edges = graphBuilder.getEdges();
            int index = 0;
            for(com.pelvanix.model.graph.Edge edge : edges) {
                String fromNodeId = edge.getFromNodeId();
                String toNodeId = edge.getToNodeId();
                Edge.Builder edgeBuilder = stringToEdgeMap.get(fromNodeId + "-" + toNodeId);
                edgeBuilder.setEdgeId(String.valueOf(index));
                edgeMapBuilder.addEdge(edgeBuilder.build());
                index++;
            }

            // The whole edge map is stored once, and only the returned context string is kept on
            // the graph.
            String edgeMapContext = edgeMapLoader.storeEdgeMap(edgeMapBuilder.build());

            PropertyBag graphPropBag = graphBuilder.getPropertyBag();
            // Keeps any existing graph properties and creates a bag only when none exists.
            if(graphPropBag == null) {
                graphPropBag = new PropertyBag();
            }

            graphPropBag.setProperty(EDGE_MAP_PROPERTY, edgeMapContext);
            graphBuilder.setPropertyBag(graphPropBag);
        }
        tracker.stop("graph_add_relations");
    }

    private boolean isAppMemberTopologyCall() {
        return GraphIdentifier.GraphType.APPLICATION_TOPOLOGY.equals(request.getGraphType());
    }

    /**
     * Returns false for any id that is not a model key. Otherwise it tests the key's object type
     * against the expanded VM types.
     */
    private boolean isVMMk(String grpId, Set<Integer> vmOTs) {
        if(ModelKey.isModelKey(grpId)) {
            ModelKey mk = ModelKey.create(grpId);
            return vmOTs.contains(mk.getObjectType());
        }
        return false;
    }

    /**
     * ENDPOINT, APP_ELEMENT and VELOCLOUD_EDGE group types use the overload that also receives the
     * group type. All other types use the four-argument form.
     */
    private String getQueryExpression(Group from, Group to, DataModel dataModel) {
        if(ObjectType.ENDPOINT.equals(request.getGroupType()) || ObjectType.APP_ELEMENT.equals(request.getGroupType())
                || ObjectType.VELOCLOUD_EDGE.equals(request.getGroupType())){
            return RelationQueryHelper.buildFlowQueryExpression(from, to, request.isFlowScope(), dataModel,
                request.getGroupType()
            );

        }
        return RelationQueryHelper.buildFlowQueryExpression(from, to, request.isFlowScope(), dataModel);
    }

    /**
     * Merges unprotected members of every type into one set. The property is set only when the set
     * is non-empty, so its absence means there are none.
     */
    private void updateUnprotectedMembers(Group group,PropertyBag propertyBag) {

        Set<String> uniqueUnprotectedMembers = new HashSet<>();
        for (ObjectType memberType : group.unprotectedMembers.keySet()) {
            Collection<String> members = group.unprotectedMembers.get(memberType);
            uniqueUnprotectedMembers.addAll(members);
        }
        if(uniqueUnprotectedMembers.size()>0) {
            propertyBag.setProperty("unprotectedMembers", uniqueUnprotectedMembers);
        }

    }

    public TopologyBuilder getTopologyBuilder() {
        return this.topologyBuilder;
    }

    /**
     * Marks the container as a group node. Model key, object type and name are copied only when
     * present, so a group with no key yields a container without one.
     */
    protected DataContainer createContainer(Group group) {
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
        dc.setIncludeSecondary(false);
        // A member listed under several member types becomes a single leaf. Leaves follow
        // first-seen order over the member-type keys.
        Set<String> uniqMembers = new HashSet<>();
        for (ObjectType memberType : group.members.keySet()) {
            Collection<String> members = group.members.get(memberType);
            for (String member : members) {
                if(!uniqMembers.contains(member)) {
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

    /**
     * Returns null for shared non-internal groups, DC groups and internet groups. Otherwise it
     * builds a BaseAppletArgument whose single APPLET_ARGUMENTS value list holds, in order: group
     * key, scope key, tag tuple, filter clause and, for query-result scopes, the document id.
     */
    private AppletArgument getAppletArg(Group group) {

        if((group.isShared() && !group.isInternal()) || group.isDc() || group.isInternet()) {
            logger.info("Group {} - no applet args set", group.id);
            return null;
        }
        boolean childOfExt = group.isChildOfExternal();

        ModelKey id = ModelKey.create(request.getScopeId());
        // vmScope is the first of the request's other keys, or null when there are none; it
        // replaces the scope key in the cases below.
        ModelKey vmScope = NullOrEmpty.isFalse(request.getOtherKeys()) ? ModelKey.create(request.getOtherKeys().iterator().next()) : null;

        BaseAppletArgument appletArgument = new BaseAppletArgument();
        Arguments arguments = new Arguments();
        arguments.setArgumentsType(Arguments.ArgumentsType.APPLET);
        Arguments.Argument argument = new Arguments.Argument();
        argument.setName("APPLET_ARGUMENTS");
        List<String> values = new ArrayList<>();

        // args list
        // group's key
        // scope id key

        ObjectType ot = ObjectType.valueOf(id.getObjectType());

        //Arg1: key if INTERNAL_GROUP it is always without key so don't add the group object id
        if(group.objectType != ObjectType.INTERNAL_GROUP){
            // A group with a model key contributes that key. A keyless group contributes its id
            // with the port suffix trimmed, and SUBNET_CRITERIA uses only the name part of the id.
            if(group.hasKey()) {
                values.add(group.modelKey);
            } else {
                if(group.objectType == ObjectType.SUBNET_CRITERIA) {
                    values.add(PlanUtils.trimPortSuffix(Group.extractIdName(group.id)));
                } else {
                    values.add(PlanUtils.trimPortSuffix(group.id));
                }
            }
        }
        // SECURITY_ALL scopes add no scope argument. A query-result scope or a child of an
        // external group uses vmScope when one exists; every other case uses the scope key.
        if(ot != ObjectType.SECURITY_ALL) {
            if(ot == ObjectType.QUERY_RESULT_CONTEXT && vmScope != null) {
                values.add(vmScope.getKey());
            } else if(childOfExt && vmScope != null) {
                values.add(vmScope.getKey());
            } else {
                values.add(id.getKey());
            }
        }

        // Tag names joined by "~" become a quoted tuple, e.g. name "a~b" yields ("a","b"); every
        // other group type gets the ("NO_MATCH") tuple.
        if(group.objectType == ObjectType.GENERIC_TAG) {
            String gid = Group.extractIdName(group.id);
            String[] parts = gid.split("~");
            values.add("(\"" + Joiner.on("\",\"").join(parts) + "\")");
        } else {
            values.add("(\"NO_MATCH\")");
        }
        // Action
        values.add(PlanUtils.getClauseForFilter(flowFilter));
        //query context doc id
        if(ot == ObjectType.QUERY_RESULT_CONTEXT && vmScope != null) {
            // The document id is appended only for a query-result scope with a vmScope, matching
            // the extra entities added further down.
            values.add(request.getFetchFlowsDocumentId());
        }
        argument.setValues(values);
        if(logger.isDebugEnabled()) {
            logger.debug("Setting args for wedge {}", argument.getValues());
        }
        arguments.addArgument(argument);
        appletArgument.setArguments(arguments);

        // Current time and the custom time selection both use the request's window, so the applet
        // shows the same period as the topology.
        appletArgument.setCurrentTime(request.getEnd());

        TimeSelectionComponentArgument timeArg = new TimeSelectionComponentArgument();
        timeArg.setStart(request.getStart());
        timeArg.setEnd(request.getEnd());
        timeArg.setTimeSelection(TimeSelection.CUSTOM_SELECTION);
        appletArgument.setTimeSelectionComponentArgument(timeArg);
        String appletId = null;
        // Application topology uses a fixed applet id. Otherwise the suffix from PlanUtils is
        // appended to the all-wedge id for SECURITY_ALL scopes or INTERNAL_GROUP groups, and to
        // the plain wedge id for everything else.
        if(GraphIdentifier.GraphType.APPLICATION_TOPOLOGY.equals(request.getGraphType())){
            appletId = "APP_PAGE_TIER_APP";
        } else {
            String appletSuffix = PlanUtils.getAppletSuffix(group);
            if(ot != ObjectType.SECURITY_ALL && group.objectType != ObjectType.INTERNAL_GROUP) {
                appletId = "PLAN_WEDGE_APP" + appletSuffix;
            } else {
                appletId = "PLAN_ALL_WEDGE_APP" + appletSuffix;
            }
        }

        appletArgument.setId(appletId);

        // Entities are the scope key and a model key built from the scope's customer id, the
        // request's group type number and 0L.
        EntityKeyName keyScope = new EntityKeyName(id.getKey(), "");

        ObjectType oType = request.getGroupType();
        ModelKey oTypeId = new ModelKey(id.getCustomerId(), oType.getNumber(), 0L);
        EntityKeyName keyGroup = new EntityKeyName(oTypeId.getKey(),"");
        appletArgument.setEntities(Lists.newArrayList(keyScope, keyGroup));

        // For a query-result scope with a vmScope, two more entities are added: a model key of the
        // scope's underlying type under the vmScope customer, and the fetched-flows document id.
        if(ot == ObjectType.QUERY_RESULT_CONTEXT && vmScope != null) {
            /* Get scope corresponding to the underlying type */
            ObjectType underlyingOt = PlanUtils.getUnderlyingType(id, resourceManager);

            ModelKey mk = new ModelKey(vmScope.getCustomerId(), underlyingOt.getNumber(), 0L);
            EntityKeyName keyVMScope = new EntityKeyName(mk.getKey(), "");
            appletArgument.addEntity(keyVMScope);
            appletArgument.addEntity(new EntityKeyName(request.getFetchFlowsDocumentId(), ""));
        }

        return appletArgument;
    }

    /**
     * Returns the request's group type, the same value getQueryExpression tests.
     */
    public ObjectType getGroupByOt() {
        return this.request.getGroupType();
    }
}
