/*
 * Turns observed flows into a generated rule set for one of three request shapes: a single node
 * (arg1 with a parent), an edge between arg1 and arg2, or a whole scope ("all"). The constructor
 * derives the scope key, the flow search document key, the mode flags and the graph definition id
 * from ScopeArgs. generateRules then builds a GraphRequest and a flow query for that mode, and
 * rejects the run when the flow count is over the limit. It computes groups and relations through
 * SegmentGroupComputation and passes them to RuleGenerator. With P2P export on, endpoint IP
 * members are collected under two caps and their names gathered into ipNameInfo; warnings go to
 * logs, and callers read both after generateRules.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.ArkinGroupPropertyHandler;
import com.pelvanix.plan2.ExpressionUtils;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupComputation;
import com.pelvanix.plan2.GroupDefinitionLoader;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.RelationQueryHelper;
import com.pelvanix.plan2.SegmentGroupComputation;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.plan.ScopeArgs;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one ScopeArgs request. ipNameInfo and logs only grow across calls to
 * generateRules and are never cleared.
 */
public class FlowToRuleGenerator {

    public static final Logger logger = LoggerFactory.getLogger(FlowToRuleGenerator.class);

    private final ModelKey flowSearchDocumentId;
    private ModelKey scopeId;
    private final ObjectType groupType;
    /**
     * Set when arg1 has no parent, or its parent has no keys; the scope key is then read from arg1
     * itself instead of from the parent.
     */
    private boolean all = false;
    /**
     * Can be true together with all when arg1 has a parent whose key list is empty. defId and
     * getPropertyBags test all first, but getFlowQuery tests edge, then node, then all.
     */
    private final boolean node;
    /**
     * Since arg1 is required non-null, this amounts to "arg2 is present".
     */
    private final boolean edge;
    private boolean biDirectional = false;
    private final ScopeArgs args;
    /**
     * Only the first key of arg1 is used, and it stays null when arg1 has no keys; getGroup
     * receives it as the group id.
     */
    private String sourceKey;
    private String dstKey;
    private final Query.TimeClause timeClause;
    private final SearchUtils searchUtils;
    private ResourceManager resourceManager;
    private final DataModel dataModel;
    private final FlowStore flowStore;
    private final QueryResultLoader queryResultLoader;
    private final AllGroupDefinition allGroupDefinition;
    private String defId;
    private final FlowConstants.FlowFilters flowFilter;
    private final Settings settings;
    /**
     * Filled only by populateIPNameInfo, keyed by the endpoint IP's model key string and holding
     * its display name.
     */
    private final HashMap<String, String> ipNameInfo = Maps.newHashMap();
    /**
     * Cap on distinct endpoint IPs across the whole P2P export, checked in populateIPNameInfo and
     * addMembers.
     */
    private final Integer totalIPExportLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.TOTAL_IPs_IN_P2P_RULE_EXPORT_LIMIT).get();
    /**
     * Cap on endpoint IPs taken from any single group; extra members are dropped in list order.
     */
    private final Integer memberIPExportLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MEMBER_IPs_IN_P2P_RULE_EXPORT_LIMIT).get();
    /**
     * A set, so identical warning text is kept once; the total-limit warning has no entity name
     * and so appears at most once.
     */
    private final Set<String> logs = Sets.newHashSet();
    private final PolicyManager policyManager;
    private final int flowLimitForRules;
    private final boolean generateFineGrainedRules;

    /**
     * exportP2P turns on IP collection only when groupType is an Arkin group or SECURITY_GROUP;
     * for other types it has no effect.
     */
    public static class Settings {
        public boolean exportP2P;
    }

    public FlowToRuleGenerator(ScopeArgs args, ResourceManager resourceManager, FlowStore flowStore, Settings settings) throws Exception {
        // Fails fast with NullPointerException carrying the given label, before any field is
        // assigned.
        Preconditions.checkNotNull(args, "scope args");
        Preconditions.checkNotNull(args.arg1, "scope args arg1");
        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(resourceManager.getConfigStore(), "config store");
        Preconditions.checkNotNull(resourceManager.getDataModel(), "data model");
        Preconditions.checkNotNull(flowStore, "flow store");
        Preconditions.checkNotNull(settings, "settings");

        this.args = args;
        this.flowFilter = this.args.flowFilter;
        ScopeArgs.Scope scope = args.arg1;
        if (args.arg1 != null) {
            // Adds Internal=true to each scope's property bag unless the property already exists;
            // an existing value, even false, is left alone. This mutates the caller's ScopeArgs.
            addPropertiesIfNeeded(args.arg1.propertyBag);
        }

        if (args.arg2 != null) {
            addPropertiesIfNeeded(args.arg2.propertyBag);
        }

        this.biDirectional = args.biDirectional;
        if (NullOrEmpty.isFalse(args.arg1.key)) {
            this.sourceKey = args.arg1.key.iterator().next();
        }

        if (args.arg2 != null && NullOrEmpty.isFalse(args.arg2.key)) {
            this.dstKey = args.arg2.key.iterator().next();
        }

        this.node = args.arg2 == null && args.arg1.parent != null;
        this.edge = args.arg1 != null && args.arg2 != null;
        // Enum lookup by name; an unknown or null groupCriteria throws here, before the scope keys
        // are parsed.
        this.groupType = ObjectType.valueOf(args.groupCriteria);
        // arg1.parent is empty
        if (scope.parent == null || !NullOrEmpty.isFalse(scope.parent.key)) {
            this.all = true;
            if (scope.key.size() == 2) {
                // specific flow_search_doc and scope requested
                this.flowSearchDocumentId = ModelKey.create(scope.key.get(0));
                this.scopeId = ModelKey.create(scope.key.get(1));
            } else {
                // scope is contained in key
                this.scopeId = ModelKey.create(scope.key.get(0));
                this.flowSearchDocumentId = new ModelKey(scopeId.getCustomerId(), ObjectType.WORKLOAD_SCOPE_VALUE, 0L);
            }
        } else {
            // Same two-key or one-key rule as above, applied to the parent's key list.
            if (scope.parent.key.size() == 2) {
                // specific flow_search_doc and scope requested
                this.flowSearchDocumentId = ModelKey.create(scope.parent.key.get(0));
                this.scopeId = ModelKey.create(scope.parent.key.get(1));
            } else {
                // scope is contained in parent key
                this.scopeId = ModelKey.create(scope.parent.key.get(0));
                this.flowSearchDocumentId = new ModelKey(scopeId.getCustomerId(), ObjectType.WORKLOAD_SCOPE_VALUE, 0L);
            }
        }
        this.timeClause = new Query.TimeClause(args.lowerBound, args.upperBound, true);
        this.searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(), resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(),
                false);
        this.resourceManager = resourceManager;
        this.dataModel = resourceManager.getDataModel();
        this.flowStore = flowStore;
        this.queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());
        // Order sets precedence: all wins over edge, and edge over node. If none of the three
        // holds, defId stays null.
        if (all) {
            defId = GraphIdentifier.GraphType.FLOW_TO_RULE_TOPOLOGY_ALL.name();
        } else if (edge) {
            defId = GraphIdentifier.GraphType.FLOW_TO_RULE_TOPOLOGY_EDGE.name();
        } else if (node) {
            defId = GraphIdentifier.GraphType.FLOW_TO_RULE_TOPOLOGY.name();
        }
        this.allGroupDefinition = GroupDefinitionLoader.getInstance().getAllGroupDefinition();

        this.settings = settings;
        // Must be assigned before the next two lines, which both read policy values through it for
        // the scope's customer id.
        this.policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        this.flowLimitForRules = PlanUtils.getFlowLimitForOperation(scopeId.getCustomerId(), resourceManager.getEsClient(), policyManager, logger);
        this.generateFineGrainedRules = isFineGrainedRulesEnabled(scopeId.getCustomerId());
    }

    /**
     * Node and edge limits are read as system values under customer 0, falling back to the product
     * feature defaults if the policy read throws. Rules are attached to flows and flows are
     * counted per rule. createOthersSubGroups follows the fine-grained flag. IP info is gathered
     * only for P2P export of Arkin or security groups.
     */
    public GroupProcessor.Settings getRuleGeneratorSettings() {
        GroupProcessor.Settings settings = new GroupProcessor.Settings();
        int defaultNodeLimit = (int) ProductFeatures.get(ProductFeatures.FeatureName.RULE_GENERATOR_TOPOLOGY_NODE_LIMIT).get();
        int defaultEdgeLimit = (int) ProductFeatures.get(ProductFeatures.FeatureName.RULE_GENERATOR_TOPOLOGY_EDGE_LIMIT).get();
        try {
            settings.nodeLimit = this.policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, IPolicyManager.PROPERTY.RULE_GENERATOR_TOPOLOGY_NODE_LIMIT.value, defaultNodeLimit);
            settings.edgeLimit = this.policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, IPolicyManager.PROPERTY.RULE_GENERATOR_TOPOLOGY_EDGE_LIMIT.value, defaultEdgeLimit);
        } catch (Exception e) {
            logger.error("Error while reading policy. Falling back to old value Node = {}, Edge = {}", defaultNodeLimit, defaultEdgeLimit);
            settings.nodeLimit = defaultNodeLimit;
            settings.edgeLimit = defaultEdgeLimit;
        }

        settings.addRulesToFlows = true;
        settings.countFlowsPerRule = true;
        settings.includeMembershipQueryWithoutScope = true;
        settings.computePortFlowInfo = false;
        settings.createOthersSubGroups = generateFineGrainedRules;
        boolean hasExportToXML = DataModel.isArkinGroup(this.groupType) || (this.groupType == ObjectType.SECURITY_GROUP);
        if (this.settings.exportP2P && hasExportToXML) {
            settings.populateIPInfo = true;
        }
        return settings;
    }

    /**
     * Per-customer policy value that defaults to true when not configured.
     */
    private boolean isFineGrainedRulesEnabled(int cid) {
        return this.policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, IPolicyManager.PROPERTY.GENERATE_FINE_GRAINED_RULES.value, true);
    }

    /**
     * Steps run in a fixed order. The request is built, then the query, then the count check,
     * which must pass before the costly group computation. RuleGenerator runs next, and IP names
     * are filled last because they need the generated membership map. FlowLimitExceededException
     * escapes to the caller.
     */
    public GeneratedRuleSet generateRules() throws Exception {
        TimeTracker tracker = new TimeTracker();
        tracker.start("total");
        GraphRequest request = new GraphRequest();
        request.setGroupType(groupType);
        request.setScopeId(this.scopeId.getKey());
        if (this.flowSearchDocumentId != null)
            request.setFetchFlowsDocumentId(this.flowSearchDocumentId.getKey());
        request.setStart(this.timeClause.getLowerBound());
        request.setEnd(this.timeClause.getUpperBound());
        // An empty list is passed instead of null when no tag keys were given.
        request.setTagKeys(NullOrEmpty.isFalse(args.tagKeys) ? args.tagKeys : Collections.emptyList());

        // For a workload scope with a valid document id, the scope key goes into otherKeys.
        // getFlowQuery then treats the node case as not a flow scope, because its isFlowScope
        // requires otherKeys to be empty.
        if (scopeId.getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE) {
            if ((flowSearchDocumentId != null) && PlanUtils.validateDocId(flowSearchDocumentId.getKey())) {
                request.setOtherKeys(ImmutableSet.of(scopeId.getKey()));
            }
        }

        logger.info("Request {}", request);

        tracker.start("get_query");
        Query flowQuery = getFlowQuery(request);
        String flowQueryStr = flowQuery.toString();
        logger.info("Flow query {}", flowQueryStr);
        tracker.stop("get_query");

        tracker.start("check_query_count");
        int flowCount = searchUtils.getSearchCountResult(this.scopeId.getCustomerId(), flowQueryStr, QueryContext.QuerySource.PROGRAM);
        // Only a strictly greater count throws. With a limit of 100000, a count of 100000 proceeds
        // and 100001 fails with the template formatted with the limit.
        if (flowCount > flowLimitForRules) {
            String errMsg = String.format(ErrorCodes.RulesExportErrorCode.FLOWS_EXCEEDED_SUPPORTED_LIMIT.getErrorTemplate(), flowLimitForRules);
            FlowLimitExceededException flowLimitExceededException = new FlowLimitExceededException(
                    errMsg, ErrorCodes.RulesExportErrorCode.FLOWS_EXCEEDED_SUPPORTED_LIMIT);
            throw flowLimitExceededException;
        }
        tracker.stop("check_query_count");

        GroupProcessor.Settings settings = getRuleGeneratorSettings();
        logger.info("Overriding new limits for node = {} and edge = {}.", settings.nodeLimit, settings.edgeLimit);
        GroupComputation computation = new SegmentGroupComputation(request, this.allGroupDefinition, this.resourceManager, this.flowStore, this.searchUtils, settings);
        List<PropertyBag> propertyBags = getPropertyBags();
        MissingPropertyHandler handler = computation.getHandler(tracker);
        // The three names are passed as a set of property names for the computation to handle.
        Pair<Collection<Group>, Collection<Relation>> pair = computation.compute(flowQuery, defId, propertyBags, handler,
                ImmutableSet.of("port_protocol_p2p", "port_protocol_vm_associated", "pod_associated"), tracker);

        ArkinGroupUtils.ArkinGroupIPInfo ipInfo = new ArkinGroupUtils.ArkinGroupIPInfo();
        if (this.settings.exportP2P && DataModel.isArkinGroup(groupType)) {
            // For Arkin groups with P2P export, the handler must be an ArkinGroupPropertyHandler
            // or this cast throws ClassCastException. Security groups keep the empty default
            // ipInfo.
            ArkinGroupPropertyHandler groupPropertyHandler = (ArkinGroupPropertyHandler) handler;
            ipInfo = groupPropertyHandler.getIPInfo();
        }

        tracker.start("process_rules");
        GeneratedRuleSet generatedRuleSet =
                new RuleGenerator(args, this.resourceManager, edge, this.settings, ipInfo.memberIPsInfo, request, this.flowFilter, this.generateFineGrainedRules)
                        .generateRules(pair.getLeft(), pair.getRight(), tracker);
        tracker.stop("process_rules");

        tracker.start("populate_ip_names_exportP2P");
        boolean hasExportToXML = DataModel.isArkinGroup(groupType) || (groupType == ObjectType.SECURITY_GROUP);
        if (this.settings.exportP2P && hasExportToXML) {
            // The query's upper time bound serves as the point in time for the name lookups.
            populateIPNameInfo(generatedRuleSet, flowQuery.getTimeClause().getUpperBound(), ipInfo.ipNameInfo);
        }
        tracker.stop("populate_ip_names_exportP2P");

        tracker.stop("total");
        logger.info("##### Rule Computation Summary ########");
        logger.info(tracker.toString());
        logger.info("########################################");
        return generatedRuleSet;
    }

    /**
     * All and edge requests use no property bags. A node request uses one bag built from arg1's
     * properties.
     */
    private List<PropertyBag> getPropertyBags() {
        if (all || edge) {
            return Collections.emptyList();
        }
        List<ScopeArgs.KV> propertyList;
        List<PropertyBag> propertyBags = new ArrayList<>();
        if (node) {
            propertyList = this.args.arg1.propertyBag.properties;
            createPropertyBag(propertyList, propertyBags);
            return propertyBags;
        } else {
            throw new IllegalStateException("Illegal scope - has to be a node, edge or all");
        }
    }

    private void addPropertiesIfNeeded(ScopeArgs.PropertyBag propertyBag) {
        if (propertyBag != null && !propertyBag.hasProperty("Internal")) {
            propertyBag.setProperty("Internal", true);
        }
    }

    /**
     * Copies every key/value except those in PlanConstants.ruleGenSkipProps into a fresh bag and
     * appends it to the given list.
     */
    private void createPropertyBag(List<ScopeArgs.KV> properties, List<PropertyBag> propertyBags) {
        PropertyBag propertyBag = new PropertyBag();
        for (ScopeArgs.KV kv : properties) {
            if (!PlanConstants.ruleGenSkipProps.contains(kv.key)) {
                propertyBag.setProperty(kv.key, kv.value);
            }
        }
        propertyBags.add(propertyBag);
    }

    private Query getFlowQuery(GraphRequest request) {
        // The document-id clause is added only when the scope is not the all key, the request is
        // not a flow scope, the scope is a query-result context and the document id passes
        // validation.
        boolean withScopeSelect = !PlanUtils.isAllKey(this.scopeId) && !request.isFlowScope() && PlanUtils.isQueryResultContext(this.scopeId) && PlanUtils.validateDocId(request.getFetchFlowsDocumentId());
        if (edge) {
            Group from = getGroup(sourceKey, args.arg1);
            Group to = getGroup(dstKey, args.arg2);
            String exp1 = RelationQueryHelper.buildFlowQueryExpression(from, to, request.isFlowScope(), dataModel);
            String exp2 = null;

            // When bidirectional, the reverse direction is OR'd in so flows from either side
            // match.
            if (biDirectional) {
                exp2 = RelationQueryHelper.buildFlowQueryExpression(to, from, request.isFlowScope(), dataModel);
            }

            String exp3 = "";
            if (withScopeSelect) {
                exp3 = String.format(" and (__document_id = '%s')", request.getFetchFlowsDocumentId());
            }

            if (NullOrEmpty.isFalse(exp2)) {
                // Example shape: "((F) and ((A) or (B))) and (__document_id = 'D')". Here F is the
                // planning clause for flowFilter, A is from→to and B is to→from.
                return new Query(ObjectType.FLOW_INFO, String.format("((%s) and ((%s) or (%s)))%s", PlanUtils.getPlanningClauseForFilter(flowFilter), exp1, exp2, exp3), timeClause, dataModel, searchUtils.getQueryResultLoader());
            } else {
                // generate flow query such that flows only belonging to the query result set is taken into account
                return new Query(ObjectType.FLOW_INFO, String.format("((%s) and (%s))%s", PlanUtils.getPlanningClauseForFilter(flowFilter), exp1, exp3), timeClause, dataModel, searchUtils.getQueryResultLoader());
            }
        } else if (node) {
            Group from = getGroup(sourceKey, args.arg1);
            ObjectType scopeType = ObjectType.valueOf(this.scopeId.getObjectType());
            Expression.BooleanExpression e1 = RelationQueryHelper.buildGroupFlowExpression(from, true, request.isFlowScope(), dataModel);
            // The two expressions differ only in the boolean flag and are OR'd below, so a flow
            // matching either one is kept.
            Expression.BooleanExpression e2 = RelationQueryHelper.buildGroupFlowExpression(from, false, request.isFlowScope(), dataModel);

            String s1;
            String s2;
            boolean isFlowScope = PlanUtils.isQueryResultContext(this.scopeId) && NullOrEmpty.isTrue(request.getOtherKeys());
            // if external actor, add scope criteria

            if (!PlanUtils.isAllKey(this.scopeId) && !isFlowScope
                    && from.isChildOfExternal()) {
                ObjectType underlyingOt = PlanUtils.getUnderlyingType(
                        this.scopeId, resourceManager);
                String scope = PlanUtils.isQueryResultContext(this.scopeId) ? PlanUtils
                        .getFullyQualifiedPropertyName(underlyingOt, Boolean.FALSE)
                        : PlanUtils.getFullyQualifiedPropertyName(scopeType, Boolean.FALSE);
                Expression.BaseBinaryExpression scopeExp1 = new Expression.BaseBinaryExpression(new Expression.VariableExpression(scope), Expression.BinaryOp.EQ, new Expression.StringConstantExpression(this.scopeId.getKey(), true));
                s1 = ExpressionUtils.and(ImmutableList.of(e1.toQueryStr(), scopeExp1.toQueryStr()));

                scope = PlanUtils.isQueryResultContext(this.scopeId) ? PlanUtils
                        .getFullyQualifiedPropertyName(underlyingOt, Boolean.TRUE) : PlanUtils
                        .getFullyQualifiedPropertyName(scopeType, Boolean.TRUE);
                Expression.BaseBinaryExpression scopeExp2 = new Expression.BaseBinaryExpression(new Expression.VariableExpression(scope), Expression.BinaryOp.EQ, new Expression.StringConstantExpression(this.scopeId.getKey(), true));
                s2 = ExpressionUtils.and(ImmutableList.of(e2.toQueryStr(), scopeExp2.toQueryStr()));
            } else {
                s1 = e1.toQueryStr();
                s2 = e2.toQueryStr();
            }
            if (withScopeSelect) {
                // Unlike the edge case, the document-id clause sits inside the outer parentheses:
                // "((F) and ((S1) or (S2)) and __document_id = 'D')".
                return new Query(ObjectType.FLOW_INFO, String.format("((%s) and ((%s) or (%s)) and __document_id = '%s')", PlanUtils.getPlanningClauseForFilter(flowFilter), s1, s2, request.getFetchFlowsDocumentId()), timeClause, dataModel, searchUtils.getQueryResultLoader());
            } else {
                return new Query(ObjectType.FLOW_INFO, String.format("((%s) and ((%s) or (%s)))", PlanUtils.getPlanningClauseForFilter(flowFilter), s1, s2), timeClause, dataModel, searchUtils.getQueryResultLoader());
            }
        } else if (all) {
            // With the document-id condition met, flows are selected by document id; otherwise the
            // scope query is used.
            if (withScopeSelect) {
                return PlanUtils.getFlowQueryForDocumentId(request, dataModel, queryResultLoader, null);
            }
            return PlanUtils.getFlowQueryForScope(request, queryResultLoader, dataModel, logger, flowFilter, true, null);
        } else {
            throw new IllegalStateException(String.format("Not a valid option - node {%s} edge {%s} all {%s}", node, edge, all));
        }
    }

    /**
     * key becomes both the group id and, only if it parses as a model key, its modelKey. Scope
     * properties are copied and Internal defaults to true. The scope must carry a "query"
     * property, which becomes the withScope membership query, or a NullPointerException is thrown.
     */
    private Group getGroup(String key, ScopeArgs.Scope scope) {
        Group from = new Group();
        from.id = key;
        from.modelKey = ModelKey.isModelKey(key) ? key : null;
        from.propertyBag = new PropertyBag();

        for (ScopeArgs.KV kv : scope.propertyBag.properties) {
            from.propertyBag.setProperty(kv.key, kv.value);
        }

        // mark the group as internal unless the property is already set
        if (!from.propertyBag.find("Internal").isPresent()) {
            from.propertyBag.setProperty("Internal", true);
        }

        Object queryProp = from.propertyBag.getProperty("query");
        Preconditions.checkNotNull(queryProp, "query prop");
        from.membershipQueryMap.put(MembershipType.withScope, new Query(queryProp.toString(), timeClause, dataModel, searchUtils.getQueryResultLoader()));
        return from;
    }

    /**
     * Only group memberships whose entity has APPEARS_IN_P2P_RULE=true and is not omitted count,
     * and only their first endpoint IP member list. Names already known from the Arkin handler are
     * not fetched again. A fetch failure is logged and leaves only the Arkin names.
     */
    private void populateIPNameInfo(GeneratedRuleSet generatedRuleSet, long now, Map<ModelKey, String> arkinIPNameInfo) {
        Set<ModelKey> allEIPsInExport = Sets.newHashSet();
        generatedRuleSet.getGroupMembershipMap()
                .stream()
                .filter(map -> map.getEntity()
                        .propertyBag
                        .hasPropertyValue("APPEARS_IN_P2P_RULE", true) && !map.isOmitted())
                .forEach(map -> {

                    GeneratedRule.Entity entity = map.getEntity();
                    String entityName = entity.toString();

                    map.getMembers()
                            .stream()
                            .filter(groupMembers -> groupMembers.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE).findFirst()
                            .ifPresent(
                                    members -> {
                                        // Limit by number of EIPs in P2P export.
                                        if (allEIPsInExport.size() <= totalIPExportLimit) {
                                            addMembers(entityName,  members, allEIPsInExport);
                                        }
                                    }
                            );
                });

        Set<ModelKey> ipNamesToFetch = allEIPsInExport.stream().filter(eip -> !arkinIPNameInfo.keySet().contains(eip)).collect(Collectors.toSet());
        List<Pair<ModelKey, String>> fetchedNamesForKeys = Collections.emptyList();
        try
        {
           fetchedNamesForKeys = ConfigStoreUtils.getNamesForKeys(ipNamesToFetch, now, this.resourceManager.getConfigStore());
        } catch (Exception e) {
            logger.error("Error populating IPNameInfo", e);
        }
        fetchedNamesForKeys.forEach(p -> this.ipNameInfo.put(p.getLeft().getKey(), p.getRight()));

        // Arkin-supplied names are kept only for IPs that made it into the export. Their keys were
        // excluded from the fetch, so they do not overlap the fetched entries.
        Map<String, String> arkinIPNamesInExport = arkinIPNameInfo.entrySet().stream().filter(kv -> allEIPsInExport.contains(kv.getKey())).collect(Collectors.toMap(kv -> kv.getKey().getKey(), Map.Entry::getValue));
        this.ipNameInfo.putAll(arkinIPNamesInExport);
    }

    /**
     * The per-group cap is applied first, then the global cap. Example with a member limit of 500:
     * a group of 800 logs a truncation warning and offers its first 500. Those are added until the
     * shared set reaches totalIPExportLimit. IPs shared between groups count once because the set
     * removes duplicates.
     */
    private void addMembers(String entityName, GroupMembers members, Set<ModelKey> allEIPsInExport) {
        List<String> memberMKs;
        if (members.getModelKeys().size() > memberIPExportLimit) {
            logs.add(String.format("Warning, limit exceeded. Number of Member IPs of \"%s\" are be truncated to %s from %s", entityName, memberIPExportLimit, members.getModelKeys().size()));
            memberMKs = members.getModelKeys().stream().limit(memberIPExportLimit).collect(Collectors.toList());
        } else {
            memberMKs = members.getModelKeys();
        }

        for (String mk : memberMKs) {
            if (allEIPsInExport.size() >= totalIPExportLimit) {
                logs.add(String.format("Warning, limit exceeded. Member IPs may be truncated to %s", totalIPExportLimit));
                break;
            }
            allEIPsInExport.add(ModelKey.create(mk));
        }
    }

    /**
     * Returns the live map, so later generateRules calls on this instance change what the caller
     * holds.
     */
    public HashMap<String, String> getIPNameInfo() {
        return this.ipNameInfo;
    }

    /**
     * Returns the live set of warnings collected while adding IP members.
     */
    public Set<String> getLogs() {
        return logs;
    }
}
