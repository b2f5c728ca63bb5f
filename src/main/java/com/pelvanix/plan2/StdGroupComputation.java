package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SecurityGroupDO;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.criteria.GroupCriteria;
import com.pelvanix.plan2.criteria.GroupCriteriaCreator;
import com.pelvanix.plan2.topology.LimitExceededException;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.progress.ProgressConstants;
import com.pelvanix.progress.ProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskType;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard Expanded Group Computation Logic with the following major components:
 * 1. Create Group Criteria from the Group Definition
 * 2. Create a {@link GroupProcessor}
 * 3. Use the Flow Store to get the flows that match the groups 
 * 4. Get the Groups and Relations
 */
public class StdGroupComputation implements GroupComputation {

  private static final Logger logger = LoggerFactory.getLogger(StdGroupComputation.class);

  protected final GraphRequest request;
  protected final ModelKey scopeId;
  protected final int customerId;
  protected final ObjectType groupType;
  protected final Query.TimeClause timeClause;

  private final AllGroupDefinition allGroupDefinition;
  protected final ResourceManager resourceManager;
  private final FlowStore flowStore;
  protected final SearchUtils searchUtils;
  private final GroupProcessor.Settings settings;
  protected ArkinGroupInfo arkinGroupInfo;
  private final Set<String> childSecGroup;
  // Helper predicate for determining which group ids corresponds to others. For most object types, this
  // is just based on empty string. For GENERIC_TAG, we need to do additional checks but this is contained
  // within the predicate implementation itself
  private final Predicate<Set<Object>> othersPredicate;
  private boolean appTopologyPageHandling = false;
  private static final String APP_FLOW_LIMIT_ERROR  = "APP_FLOW_LIMIT_ERROR";

  public StdGroupComputation(GraphRequest request, AllGroupDefinition allGroupDefinition,
      ResourceManager resourceManager, FlowStore flowStore, SearchUtils searchUtils, GroupProcessor.Settings settings) {
    Preconditions.checkNotNull(request, "request");
    // The request is validated before any of its fields are read below.
    request.validate();
    this.request = request;
    this.scopeId = ModelKey.create(request.getScopeId());
    this.customerId = scopeId.getCustomerId();
    this.groupType = request.getGroupType();
    this.timeClause =
        new Query.TimeClause(request.getStart(), request.getEnd(), true);

    this.settings = settings;
    Preconditions.checkNotNull(allGroupDefinition, "all group definition");
    // Zero is an accepted limit; negative limits are rejected.
    Preconditions.checkArgument(settings.nodeLimit >= 0, "node limit %s", settings.nodeLimit);
    Preconditions.checkArgument(settings.edgeLimit >= 0, "edge limit %s", settings.edgeLimit);

    this.allGroupDefinition = allGroupDefinition;
    Preconditions.checkNotNull(resourceManager, "res mgr");
    Preconditions.checkNotNull(flowStore, "flow store");
    Preconditions.checkNotNull(searchUtils, "search utils");
    this.resourceManager = resourceManager;
    this.flowStore = flowStore;
    this.searchUtils = searchUtils;
    childSecGroup = new HashSet<>();
    if (groupType == ObjectType.GENERIC_TAG) {
      // For GENERIC_TAG, a null or empty id set counts as others. So does a set holding the id
      // PlanUtils.getGroupId derives from a single empty value, which is recomputed on each call.
      othersPredicate = groupIds -> {
        // For GENERIC_TAG, groups whose membership is the empty virtual data center
        // are also treated as others.
        Set<Object> values = Sets.newHashSet("");
        String emptyDCVirtualName =
            PlanUtils.getGroupId(values, true, false, false, false, false).iterator().next()
                .toString();
        return NullOrEmpty.isTrue(groupIds) || groupIds.contains(emptyDCVirtualName);
      };
    } else {
      // For every other group type, only a null or empty id set counts as others.
      othersPredicate = (groupIds) -> {
        return NullOrEmpty.isTrue(groupIds);
      };
    }

    // This changes the settings instance passed in, so any other holder of the same object also
    // sees includeProtectionStatus set. It sends compute down the protection status path.
    if (GraphIdentifier.GraphType.APPLICATION_TOPOLOGY.equals(request.getGraphType())) {

      // protection status is only fetched for the application topology view
      this.settings.includeProtectionStatus = true;
      appTopologyPageHandling = true;
    }
  }

  /**
   * Generates a missing property handler to be used by the search ctx when either the group by
   * type or the underlying scope type is an Arkin Group. The handler adds the contextual Arkin
   * Group information ({@code FlowSearchContext} by default won't feed this back in and hence the
   * need for adding in this additional info).
   * 
   * @return {@code MissingPropertyHandler} or {@code null} if no such handler is required
   * @throws Exception error in loading contextual info
   */
  @Override
  public MissingPropertyHandler getHandler(TimeTracker tracker) throws Exception {
    // A handler is needed only when the group by type or the scope's underlying type is an Arkin
    // group. Otherwise this returns null and arkinGroupInfo stays unset.
    boolean present = DataModel.anyArkinGroup(groupType, PlanUtils.getUnderlyingType(scopeId, resourceManager));
    if (present) {
      tracker.start("arkin_grp");
      arkinGroupInfo = new ArkinGroupInfo();
      /* External app data is not fetched for the app topology page */
      populateArkinGroupInfo(scopeId, groupType, resourceManager.getConfigStore(), searchUtils, timeClause, arkinGroupInfo,
          !appTopologyPageHandling, settings.populateIPInfo,resourceManager);
      tracker.stop("arkin_grp");
      return new ArkinGroupPropertyHandler(arkinGroupInfo);
    }
    return null;
  }

  /**
   * Computes the group criteria for the group definition. Criteria marked as Others are put in
   * {@code otherCriteriaMap} (except for the app topology page); all others are added to
   * {@code filteredCriteria}.
   * 
   * @param groupCriteriaDef The group definition for which to generate the group criteria
   */
  public void getCriteriaForDefinition(GraphRequest request, String groupCriteriaDef,
      List<PropertyBag> propertyBags, MissingPropertyHandler handler, List<GroupCriteria> filteredCriteria, Map<OthersCriteria, GroupCriteria> otherCriteriaMap) {
    getCriteriaForDefinition(request, groupCriteriaDef, propertyBags, handler, allGroupDefinition,
        resourceManager, filteredCriteria, otherCriteriaMap);
  }

  private void getCriteriaForDefinition(GraphRequest request, String groupCriteriaDef,
      List<PropertyBag> propertyBags, MissingPropertyHandler handler,
      AllGroupDefinition allGroupDefinition, ResourceManager resourceManager, List<GroupCriteria> filteredCriteria, Map<OthersCriteria, GroupCriteria> otherCriteriaMap) {
    GroupCriteriaCreator creator =
        new GroupCriteriaCreator(request, allGroupDefinition, resourceManager);
    List<GroupCriteria> criteria = creator.computeCriteria(request, groupCriteriaDef, propertyBags, handler, resourceManager.getDataModel());
    criteria.forEach(gc -> {
      GroupCriteriaCreator.Criteria memberCriteria = gc.getMemberCriteria();
      PropertyBag propertyBag = memberCriteria.propertyBag;
      Object otherProp = propertyBag.getProperty("Others");
      // Only a Boolean TRUE Others flag counts. On the app topology page every criterion goes to
      // filteredCriteria, so no Others post processing happens there.
      if (!appTopologyPageHandling && otherProp != null && otherProp.equals(Boolean.TRUE)) {
        Object internalProp = propertyBag.getProperty("Internal");
        // Internal is checked before the parent group id, so an internal Others criterion is never
        // filed under a DC or Internet kind. An Others criterion matching none of the four kinds
        // is put in neither the map nor the list.
        if (internalProp != null && (Boolean) internalProp == true) {
          otherCriteriaMap.put(OthersCriteria.INTERNAL_OTHERS, gc);
        } else if (propertyBag.getProperty("PARENT_GROUP_ID").equals(PlanConstants.DC_PHYSICAL)) {
          otherCriteriaMap.put(OthersCriteria.DC_PHYSICAL_OTHERS, gc);
        } else if (propertyBag.getProperty("PARENT_GROUP_ID").equals(PlanConstants.DC_VIRTUAL)) {
          otherCriteriaMap.put(OthersCriteria.DC_VIRTUAL_OTHERS, gc);
        } else if (propertyBag.getProperty("PARENT_GROUP_ID").equals("Internet")) {
          otherCriteriaMap.put(OthersCriteria.INTERNET_OTHERS, gc);
        }
      } else {
        filteredCriteria.add(gc);
      }
    });

  }
  /**
   * Returns a pair of Groups and Relations for the corresponding Group Request in the context of 
   * this group computation
   * 
   */
  @Override
  public Pair<Collection<Group>, Collection<Relation>> compute(Query flowQuery,  String groupCriteriaDef,
      List<PropertyBag> propertyBags, MissingPropertyHandler handler, Set<String> relationProperties, TimeTracker tracker)
          throws Exception {    
 
    String flowQueryStr = flowQuery.toString();
    logger.info("Flow query {}", flowQueryStr);
    tracker.start("processor_create");
    // This reads arkinGroupInfo, which only getHandler assigns. If getHandler has not run, or
    // returned null, only security child groups can be used here.
    Set<String> childGroups = getChildGroups();
    List<GroupCriteria> filteredCriteria = new ArrayList<>();
    Map<OthersCriteria, GroupCriteria> otherCriteriaMap = new HashMap<>();
    getCriteriaForDefinition(request, groupCriteriaDef, propertyBags, handler, allGroupDefinition,
        resourceManager, filteredCriteria, otherCriteriaMap);

    GroupProcessor processor =
        new GroupProcessor(filteredCriteria, resourceManager, settings, relationProperties,
            childGroups, othersPredicate, null);
    tracker.stop("processor_create");

    tracker.start("processor_init");
    RelationsMissingPropertyHandler rulesModelKeysHandler = new RelationsMissingPropertyHandler();
    // The processor keeps this same handler object, and the branches below add properties to it
    // after init. Those later additions still reach the processor during processFlows.
    processor.init(customerId, timeClause, rulesModelKeysHandler);
    tracker.stop("processor_init");

    ProgressManager.updateTaskType(request.getProgressRequestId(), TaskType.SEQUENTIAL, ProgressStatus.IN_PROGRESS);
    tracker.start("get_flow_requests");

    // The fetch sub task is registered with 15.0 and the processing sub task with 85.0, which
    // together make 100.0.
    ProgressManager.registerSubTask(request.getProgressRequestId(), ProgressConstants.Tasks.FETCH_FLOW_REQUESTS,
                                   I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.FETCHING_FLOW_REQUESTS"),
                                   15.0,
                                   50.0,
                                   ProgressStatus.IN_PROGRESS);
 
    long [] requests;
    // Protection status takes precedence over addRulesToFlows, so at most one of the two property
    // sets is loaded. The chosen branch must fill the handler before processFlows below, because
    // processing reads these properties per flow.
    if (settings.includeProtectionStatus) {
      DocIds documentIdsOfFlowsWithProtStatus = PlanUtils.getDocumentIdsProtectionStatus(flowQueryStr,
          searchUtils, customerId); 
      // Only the protection status path enforces the app flow limit, and it checks before any
      // handler property is set. The limit itself is allowed: with appFlowLimit 5000, 5000
      // documents pass and 5001 throw.
      if (documentIdsOfFlowsWithProtStatus.size() > settings.appFlowLimit){
        throw new LimitExceededException(APP_FLOW_LIMIT_ERROR, documentIdsOfFlowsWithProtStatus.size(), settings.appFlowLimit);
      }
      setProtectionStatusForFlowsInPropHandler(rulesModelKeysHandler, documentIdsOfFlowsWithProtStatus);
      requests = FlowProviderViaQuery.convert(documentIdsOfFlowsWithProtStatus);
   } else if (settings.addRulesToFlows) {
      DocIds documentIdsOfFlowsWithRules = PlanUtils.getDocumentIdsFlowsWithRules(flowQueryStr,
          searchUtils, customerId);
      setRulesForFlowsInPropertyHandler(rulesModelKeysHandler, documentIdsOfFlowsWithRules);
      requests = FlowProviderViaQuery.convert(documentIdsOfFlowsWithRules);
    } else {
      requests = PlanUtils.getRequests(flowQueryStr, searchUtils, customerId);
    }
    // The requests array holds two entries per flow document, so halving it gives the document
    // count, e.g. 200 longs are logged and reported as 100 flows.
    logger.info("Search {} Fetched {} docs - proceeding to processing ", flowQueryStr, requests.length/2);

    ProgressManager.updateSubTaskProgress(request.getProgressRequestId(), ProgressConstants.Tasks.FETCH_FLOW_REQUESTS,
                                          I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.TOTAL_FLOWS_FETCHED",
                                                              String.valueOf(requests.length/2)),
                                          100.0, ProgressStatus.FINISHED);
    tracker.stop("get_flow_requests");

    tracker.start("flow_store");
 
    ProgressManager.registerSubTask(request.getProgressRequestId(), ProgressConstants.Tasks.PROCESS_FLOWS,
                                   I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.PROCEED_FLOWS_PROCESSING"),
                                   85.0,
                                   0.0,
                                   ProgressStatus.IN_PROGRESS);
    FlowStore.RequestSummary summary =
        flowStore.processFlows(customerId, requests, processor, null,
            -1L, Sets.newHashSet(PlanUtils.getObjectTypeFromModelKeyStr(request.getScopeId()), request.getGroupType()),
            request.getProgressRequestId());

    ProgressManager.updateSubTaskProgress(request.getProgressRequestId(), ProgressConstants.Tasks.PROCESS_FLOWS,
                                          I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.FLOWS_PROCESSING_COMPLETED"),
                                          100.0, ProgressStatus.FINISHED);
    tracker.stop("flow_store");
    logger.info("Flow processing summary {}", summary);
    tracker.start("processor_finish");
    processor.finish();
    tracker.stop("processor_finish");
    tracker.start("post_process_handling_for_other_groups");
    // This runs after finish so that the final groups are renamed in place. The groups returned
    // below are read after this change.
    postProcess(processor.getGroups(), otherCriteriaMap);
    tracker.stop("post_process_handling_for_other_groups");
    return Pair.of(processor.getGroups(), processor.getRelations());
  }

  /**
   * Returns Arkin subgroups or security child groups set based on input scope and group by
   * object types.
   * 
   * @return child Groups set
   * @throws Exception error in getting child groups
   */
  public Set<String> getChildGroups() throws Exception {
    Set<String> childGroups = new HashSet<>();
    Set<Integer> securityGroupTypes = PlanUtils.getAllSecurityGroupTypes(resourceManager);
    ObjectType underLyingOt = PlanUtils.getUnderlyingType(scopeId, resourceManager);
    // Security child groups are collected only when both the scope's underlying type and the group
    // by type are security group types.
    if (securityGroupTypes.contains(underLyingOt.getNumber())
        && securityGroupTypes.contains(request.getGroupType().getNumber())) {
      // A query result context scope is expanded to each model key it holds, and each one
      // contributes its own child groups.
      if (scopeId.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
        for (String modelKey : PlanUtils.loadDocIds(scopeId, resourceManager)) {
          populateChildSecurityGroups(ModelKey.create(modelKey));
        }
      } else {
        populateChildSecurityGroups(scopeId);
      }
    }
    // Arkin subgroups win over security child groups, but only when both the scope and group by
    // types are Arkin groups. If neither set has entries, an empty set is returned.
    Set<String> subGroups = (arkinGroupInfo == null ? null : arkinGroupInfo.arkinSubGroups);
    if (NullOrEmpty.isFalse(subGroups) && DataModel.isArkinGroup(underLyingOt) && DataModel.isArkinGroup(request.getGroupType())) {
      childGroups = subGroups;
    } else if (NullOrEmpty.isFalse(childSecGroup)) {
      childGroups = childSecGroup;
    }
    return childGroups;
  }

  
  
  private void setRulesForFlowsInPropertyHandler(RelationsMissingPropertyHandler rulesModelKeyshandler, DocIds documentIdsOfFlowsWithRules) {
    // Only the rule model key field is requested, so values[0] holds its values for this flow.
    // They are stored under the flow's model key.
    documentIdsOfFlowsWithRules.docIdFieldsIter(ImmutableList.of("attribute.rule.modelKey"), (idx, cid, ot, oid, ts, name, values) -> {
      String mk = ModelKey.createKey(cid, ot, oid);
      rulesModelKeyshandler.addAllProperties(mk, "ruleProtocolMks", values[0]);
      return true;
    });
  }

  private void setProtectionStatusForFlowsInPropHandler(RelationsMissingPropertyHandler rulesModelKeyshandler, DocIds documentIdsOfFlowsWithProtection) {
      // Only the protection status field is requested, so values[0] holds its values for this
      // flow.
      documentIdsOfFlowsWithProtection.docIdFieldsIter(ImmutableList.of("protectionStatus"), (idx, cid, ot, oid, ts, name, values) -> {
        String mk = ModelKey.createKey(cid, ot, oid);
        rulesModelKeyshandler.addAllProperties(mk, "protectionStatus", values[0]);
        return true;
      });
  }


  /**
   * Performs the necessary post processing on the naming of groups and their membership queries
   * (which need to be disjoint from each other for the Others group)
   * 
   * @param groups Groups for post processing
   * @param otherCriteriaMap criteria of the Others groups by kind
   */
  public void postProcess(Collection<Group> groups, Map<OthersCriteria, GroupCriteria> otherCriteriaMap) {
    groups.forEach(g -> {
      // Groups whose id starts with Others are retyped as OTHERS_GROUP. Their withScope membership
      // query is replaced with one built from the criteria of the matching Others kind.
      if (!appTopologyPageHandling && g.id.startsWith("Others")) {
        g.propertyBag.setProperty("Others", true);
        g.objectType = ObjectType.OTHERS_GROUP;
        String finalExp = null;
        // Internal is tested first, then Internet, then DC physical, then DC virtual, in the same
        // order as when the criteria were sorted.
        if (g.isInternal()) {
          // The internal group does not inherit the shared property.
          g.propertyBag.removeProperty("Shared");
          finalExp = otherCriteriaMap.get(OthersCriteria.INTERNAL_OTHERS).getGroupMembershipExpression(g, MembershipType.withScope);
        } else if (g.isInternetExpanded()) {
          finalExp = otherCriteriaMap.get(OthersCriteria.INTERNET_OTHERS).getGroupMembershipExpression(g, MembershipType.withScope);
        } else if (g.isDCPhysicalExpanded()) {
          finalExp = otherCriteriaMap.get(OthersCriteria.DC_PHYSICAL_OTHERS).getGroupMembershipExpression(g, MembershipType.withScope);
        } else if (g.isDCVirtualExpanded()) {
          finalExp = otherCriteriaMap.get(OthersCriteria.DC_VIRTUAL_OTHERS).getGroupMembershipExpression(g, MembershipType.withScope);
        }
        g.membershipQueryMap.put(MembershipType.withScope, new Query(ObjectType.MICRO_SEG_ENDPOINT, finalExp, timeClause, resourceManager.getDataModel(),
            searchUtils.getQueryResultLoader()));
      }
    });
  }
  
  private void populateChildSecurityGroups(ModelKey scopeId) throws Exception {
    SecurityGroupDO securityGroup =
        (SecurityGroupDO) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(), scopeId, SecurityGroupDO.newBuilder(),
            timeClause.getUpperBound()).get();
    // When no security group is stored for this key at the upper time bound, nothing is added, not
    // even the scope key itself.
    if (securityGroup == null) {
      return;
    }
    Set<Integer> securityGroupTypes = PlanUtils.getAllSecurityGroupTypes(resourceManager);
    // Only children whose own object type is a security group type are kept. The scope key is then
    // added so the scope counts among its own child groups.
    childSecGroup.addAll(securityGroup.getAllChildGroupsList()
                               .stream()
                               .filter(cg -> securityGroupTypes.contains(ModelKey.create(cg.getModelKey()).getObjectType()))
                               .map(ReferenceDO::getModelKey)
                               .collect(Collectors.toSet()));
    childSecGroup.add(scopeId.getKey());
  }

  
  /**
   * Populates the {@code ArkinGroupInfo} based on the scope and group by fields. Note that for the latter,
   * the group by can also be an Arkin object which is why we need an object type to indicate this.
   * If the scope we need to get the related group properties in addition to those related to the group by.
   * 
   * @param scopeId scopeId based on the toplogy filetrs whose group we need to find
   * @param groupByOt group by OT i.e Application, Tier
   * @param configStore config store for getting the related Arkin entities
   * @param searchUtils search utils for getting the member groups
   * @param timeClause time clause for the query filters
   * @param info the Arkin Group properties will populated in this object
   * @throws Exception error in searches / data access
   */
  public static void populateArkinGroupInfo(ModelKey scopeId, ObjectType groupByOt,
      ConfigStore configStore, SearchUtils searchUtils, Query.TimeClause timeClause, ArkinGroupInfo info, ResourceManager resourceManager)
      throws Exception {
    // This overload always fetches external app data and never populates IP info.
    populateArkinGroupInfo(scopeId, groupByOt, configStore, searchUtils, timeClause, info, true, false /*populateIPInfo*/, resourceManager);
  }

  
  /**
   * Populates the {@code ArkinGroupInfo} based on the scope and group by fields. Note that for the latter,
   * the group by can also be an Arkin object which is why we need an object type to indicate this.
   * If the scope we need to get the related group properties in addition to those related to the group by.
   * 
   * @param scopeId scopeId based on the toplogy filetrs whose group we need to find
   * @param groupByOt group by OT i.e Application, Tier
   * @param configStore config store for getting the related Arkin entities
   * @param searchUtils search utils for getting the member groups
   * @param timeClause time clause for the query filters
   * @param info the Arkin Group properties will populated in this object
   * @param fetchExternalAppData whether external app data is fetched for the scope groups
   * @param populateIPInfo whether the IP info of the member groups is populated
   * @throws Exception error in searches / data access
   */
  public static void populateArkinGroupInfo(ModelKey scopeId, ObjectType groupByOt,
      ConfigStore configStore, SearchUtils searchUtils, Query.TimeClause timeClause, ArkinGroupInfo info, boolean fetchExternalAppData, boolean populateIPInfo, ResourceManager resourceManager)
          throws Exception {
    logger.info("Arkin Groups Plan Scope {} Group By {}", scopeId.getKey(), groupByOt.name());
    // The scope's own type is used when it is an Arkin group. Otherwise its underlying type is
    // checked, for example for a scope that resolves to an Arkin group.
    if (DataModel.isArkinGroup(ObjectType.valueOf(scopeId.getObjectType()))) {
      ObjectType idObjectType = ObjectType.valueOf(scopeId.getObjectType());
      info.srcGroupProperties.addAll(getGroupProperties(idObjectType, true));
      info.dstGroupProperties.addAll(getGroupProperties(idObjectType, false));
    } else if (DataModel.isArkinGroup(PlanUtils.getUnderlyingType(scopeId, resourceManager))) {
      ObjectType idObjectType = PlanUtils.getUnderlyingType(scopeId, resourceManager);
      info.srcGroupProperties.addAll(getGroupProperties(idObjectType, true));
      info.dstGroupProperties.addAll(getGroupProperties(idObjectType, false));
    }
    if (DataModel.isArkinGroup(groupByOt)) {
      // Group by properties are skipped when the group by type equals the scope's own type, since
      // those were already added above.
      if (scopeId.getObjectType() != groupByOt.getNumber()) {
        info.srcGroupProperties.addAll(getGroupProperties(groupByOt, true));
        info.dstGroupProperties.addAll(getGroupProperties(groupByOt, false));
      }          
    }
    logger.info("Group Properties {} Src {} Dst", info.srcGroupProperties, info.dstGroupProperties);

    Pair<Set<ReferenceDO>, Set<String>> groups =
        PlanUtils.getArkinGroupsForScope(configStore, scopeId, groupByOt,  fetchExternalAppData, timeClause.getUpperBound(), resourceManager);
    for (ReferenceDO group: groups.getLeft()) {
      // Each scope group's key is mapped to the object type encoded in that same key.
      info.groupKeyObjectType.put(group.getModelKey(), ObjectType.valueOf(ModelKey.create(group.getModelKey()).getObjectType()));
    }
    info.arkinSubGroups.addAll(groups.getRight());
    Pair<Multimap<String, ReferenceDO>, ArkinGroupUtils.ArkinGroupIPInfo> memberGroupsAndIPNameInfo = searchUtils.getMemberGroupsLite(groups.getLeft(), timeClause.getUpperBound(), populateIPInfo);
    info.memberGroups = memberGroupsAndIPNameInfo.getLeft();
    // Logs 0 when the member groups are null or empty.
    logger.info("Member Groups # {}", (NullOrEmpty.isFalse(info.memberGroups) ? info.memberGroups.size() : 0));
    info.ipNameInfo = memberGroupsAndIPNameInfo.getRight();
  }

  /** Returns the set of relevant Group properties for the corresponding {@code objectType}.
   * For App and Tier, we will have to look at {@code ExpandedHostApp} and {@code ExpandedServerApp}
   * i.e we will return an unique combination of Pair<ObjectType, Pair<MetaPropKey, GroupPropKey> such as
   *  (ARKIN_TIER, (ExpandedHostApp.id, ExpandedHostApp.name)) and so on.
   * @param objectType object type based on which we find the relevant group fields
   * @param isSrc whether this src flow graph node group
   * @return list of relevant <ot, <metaPropertyKey, groupPropertyKey>> for this object type or an empty list
   */
  public static List<Pair<ObjectType, Pair<String, String>>> getGroupProperties(ObjectType objectType, boolean isSrc) {
    // App and Tier give one pair per expanded meta property. For example, the prop ExpandedHostApp
    // yields (ExpandedHostApp.<mapped field>, ExpandedHostApp.name). Every other type yields a
    // single pair from PlanUtils.
    if (objectType.equals(ObjectType.ARKIN_APPLICATION) || objectType.equals(ObjectType.ARKIN_TIER)) {
      List<Pair<ObjectType, Pair<String, String>>> properties = new ArrayList<>();
      List<String> props  = FlowConstants.getExpandedMetaProp(objectType, isSrc);
     for (String prop: props) {
       String srcGroupProp = prop + "." + FlowConstants.propertyFieldMap.get(objectType);
       String srcGroupNameProp = prop + "." + "name";
       properties.add(Pair.of(objectType, Pair.of(srcGroupProp, srcGroupNameProp)));
     }
     return properties;
    }
    return Lists.newArrayList(Pair.of(objectType, PlanUtils.getPropsPair(objectType, isSrc)));
  }

  /**
   * Helper enumeration for easily retrieving the criteria for the Others groups expansion
   * 
   */
  public static enum OthersCriteria {
    DC_VIRTUAL_OTHERS, DC_PHYSICAL_OTHERS, INTERNAL_OTHERS, INTERNET_OTHERS
  }
 }
