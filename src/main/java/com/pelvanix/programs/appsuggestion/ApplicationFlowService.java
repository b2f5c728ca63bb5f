/*
 * Computes per-application flow facts (extra properties, connections to other applications, top
 * talkers) by querying flow records in which an application group's members appear. Model keys are
 * turned into query expressions or strings, each search runs with a filter-only UTC context, and
 * the resulting doc ids are either streamed through a flow-store processor or resolved into
 * application docs. Extra-property results gather in caller-owned ExtraProps maps, and connection
 * results gather in caller-owned ConnectionEnd maps; getAppConnectionResponse and
 * getExtraPropsKeyVal then turn those maps into response objects. Every query uses the single time
 * clause fixed at construction, so one instance serves one time window.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.AppConnectionResponse;
import com.pelvanix.datacontracts.ApplicationData.KeyValue;
import com.pelvanix.datacontracts.GroupByUI;
import com.pelvanix.datacontracts.ListViewSearchResultSet;
import com.pelvanix.datacontracts.analytics.toptalkers.FilterOp;
import com.pelvanix.datacontracts.analytics.toptalkers.TopTalkersRequest;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.FirewallAction;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.ProtectionStatus;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.Query;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programs.analytics.toptalkers.TopTalkersQueryHelper;
import com.pelvanix.programs.flow.store.FlowStoreField;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.SearchUtils.QueryResult;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BinaryOp;
import com.pelvanix.query.parser.Expression.BooleanExpression;
import com.pelvanix.query.parser.Expression.ConstantExpression;
import com.pelvanix.query.parser.Expression.ListConstantExpression;
import com.pelvanix.query.parser.Expression.OrExpression;
import com.pelvanix.query.parser.Expression.StringConstantExpression;
import com.pelvanix.query.parser.Expression.VariableExpression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryContext.QuerySource;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.query.parser.ParserUtils.parseVariable;

/**
 * Service class which operates on the application groups and their members.
 * Helper to run a query to fetch the flow records related to given application group.
 * Helpers to compute properties of a given application and/or VM group from the flow records that represent that group
 * and return a connectionResponse graph structure for the requested arkin group
 */
public class ApplicationFlowService {

  /**
   * Logger keyed by the simple class name rather than the fully qualified one.
   */
  private static final Logger logger = LoggerFactory.getLogger(ApplicationFlowService.class.getSimpleName());
  /**
   * Flow and application field paths used to build query strings and expressions; the source and
   * destination pairs are combined with "or" so that a flow matches when either end qualifies.
   */
  private static final String APP_MK = "application.modelKey";
  private static final String VM_MK = "vm.modelKey";
  private static final String SRC_IP_ENTITY_APP = "srcMsegApplication.modelKey";
  private static final String DST_IP_ENTITY_APP = "dstMsegApplication.modelKey";
  private static final String SRC_MEM_ENTITY_APP = "srcAppEndpointMembers.modelKey";
  private static final String DST_MEM_ENTITY_APP = "dstAppEndpointMembers.modelKey";
  private static final String SRC_IP_ENTITY_DISCOVERED_APP =
      "srcIpEntity.discoveredApplication.modelKey";
  private static final String DST_IP_ENTITY_DISCOVERED_APP =
      "dstIPEntity.discoveredApplication.modelKey";

  /**
   * Public property names; callers pass them in requestedExtraProps, and they are the keys of
   * extraPropFlowAttributeMap and of the KeyValue list built by getExtraPropsKeyVal.
   */
  public static final String DROPPED_FLOWS = "dropped_flows";
  public static final String PROTECTED_FLOWS = "protected_flows";
  public static final String UNPROTECTED = "unprotected";
  public static final String SHARED = "shared";
  public static final String TALKING_TO_INTERNET = "talking_to_internet";

  /**
   * Key of the timestamp entry that getExtraPropsKeyVal appends whether or not it was requested.
   */
  private static final String UPDATED_TIMESTAMP = "updatedTs";
  /**
   * Maps each extra-property name to the flow predicate that marks a flow as contributing to it;
   * it is built once in the constructor and read-only afterwards.
   */
  private final ImmutableMap<String, BaseBinaryExpression> extraPropFlowAttributeMap;

  /**
   * Filled with one application model key, for example "application.modelKey = 'K'"; it is used as
   * the top-talkers filter.
   */
  private static final String APP_MK_FORMAT = APP_MK + " = '%s'";
  /**
   * Filled with start and end epoch milliseconds to form the top-talkers time filter.
   */
  private static final String TIME_FILTER_FORMAT = "between timestamp %s and timestamp %s";
  /**
   * Takes the same group model key twice, once per end, so flows whose source or destination
   * application matches are both selected.
   */
  private static final String ENTITY_APP_FORMAT = DST_IP_ENTITY_APP + " = '%s' or " + SRC_IP_ENTITY_APP + " = '%s'";
  private static final String ENTITY_DISCOVERED_APP_FORMAT = DST_IP_ENTITY_DISCOVERED_APP + " = '%s' or " + SRC_IP_ENTITY_DISCOVERED_APP + " = '%s'";
  /**
   * Filled with a quoted, comma-separated list from getCommaSeparatedQuotedValues, for example
   * "translatedMemberIp.modelKey in ('a','b')".
   */
  private static final String APP_EXPRESSION_FORMAT = "translatedMemberIp.modelKey" + " in (%s)";
  private static final String APP_VIRTUAL_MEM_EXPRESSION_FORMAT = "translatedVirtualMembers.modelKey" + " in (%s)";

  /**
   * Nested query that first finds the VMs of a discovered application and then selects flows on
   * those VMs.
   */
  private static final String DISCOVERED_APP_VM_BASED_FLOWS = "vm in (vm where discoveredApplication.modelKey = '%s')";

  private final int customerId;
  private final SearchUtils searchUtils;
  private final ResourceManager resourceManager;
  private final QueryResultLoader queryResultLoader;
  /**
   * Time window applied to every flow and application query built here; it may be null, and
   * runTopTalkersQueryHelper falls back to defaults in that case.
   */
  private final Query.TimeClause timeClause;

  /**
   * Maximum number of distinct members whose flows are searched in one extra-properties
   * computation; see applyMaxEntityLimit.
   */
  private final int entityLimitForExtraProps;

  /**
   * Only stores its collaborators and precomputes predicates; no query runs until a compute method
   * is called.
   */
  public ApplicationFlowService(int customerId, SearchUtils searchUtils,
                                ResourceManager resourceManager, Query.TimeClause timeClause, int entityLimitForExtraProps) {
    this.customerId = customerId;
    this.searchUtils = searchUtils;
    this.resourceManager = resourceManager;
    // A dedicated result loader is built from the resource manager's stores and passed to every
    // Query built in computeExtraProps and computeVMAppConnections.
    this.queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(),
        resourceManager.getMetricStore(), resourceManager.getConfigStore(),
        resourceManager.getDataModel(), resourceManager.getSchema());
    this.timeClause = timeClause;
    this.entityLimitForExtraProps = entityLimitForExtraProps;
    // Each entry is a flow variable compared for equality with an enum name, for example
    // flowAction = DENY for dropped flows; the variables are parsed against the FLOW_INFO schema
    // once, here.
    this.extraPropFlowAttributeMap =
        ImmutableMap.<String, BaseBinaryExpression>builder()
            .put(DROPPED_FLOWS, new BaseBinaryExpression(
                    parseVariable(resourceManager.getDataModel(), ObjectType.FLOW_INFO, "flowAction", false),
                    BinaryOp.EQ, new StringConstantExpression(FirewallAction.DENY.name())))
            .put(PROTECTED_FLOWS, new BaseBinaryExpression(
                    parseVariable(resourceManager.getDataModel(), ObjectType.FLOW_INFO, "protectionStatus", false),
                    BinaryOp.EQ, new StringConstantExpression(ProtectionStatus.PROTECTED.name())))
            .put(UNPROTECTED, new BaseBinaryExpression(
                    parseVariable(resourceManager.getDataModel(), ObjectType.FLOW_INFO, "protectionStatus", false),
                    BinaryOp.EQ, new StringConstantExpression(ProtectionStatus.UN_PROTECTED.name())))
            .put(SHARED, new BaseBinaryExpression(
                    parseVariable(resourceManager.getDataModel(), ObjectType.FLOW_INFO, "typeTag", false),
                    BinaryOp.EQ, new StringConstantExpression(FlowTag.TAG_SHARED_SERVICE.name())))
            .put(TALKING_TO_INTERNET, new BaseBinaryExpression(
                    parseVariable(resourceManager.getDataModel(), ObjectType.FLOW_INFO, "typeTag", false),
                    BinaryOp.EQ, new StringConstantExpression(FlowTag.TAG_INTERNET_TRAFFIC.name())))
            .build();
  }

  /**
   * Computes the default extra props (shared, talking to internet, unprotected, dropped)
   * from the flow records in which members of the given applications are present
   */
  public void computeExtraProps(Multimap<String, String> memMkAppIdMap,
                                Set<String> appIds, Map<String, ExtraProps> extraPropsMap,
                                TimeTracker timeTracker, boolean isVm) {
    //by default we compute these extra props: "shared", "talking_to_internet", "unprotected", "dropped_flows"
    computeExtraProps(memMkAppIdMap, appIds, extraPropsMap,
            ImmutableList.of(SHARED, TALKING_TO_INTERNET, UNPROTECTED, DROPPED_FLOWS), timeTracker, isVm);
  }

  /**
   * Computes the requested extra props from the flow records
   * in which members of the given applications are present
   */
  public void computeExtraProps(Multimap<String, String> memMkAppIdMap,
                                Set<String> appIds, Map<String, ExtraProps> extraPropsMap, List<String> requestedExtraProps,
                                TimeTracker timeTracker, boolean isVm) {

    // Trims the member-to-app map to the entity limit; when nothing remains, no search runs and
    // extraPropsMap is left untouched.
    Multimap<String, String> memMkAppIdMapLimited =
        applyMaxEntityLimit(memMkAppIdMap, appIds);
    if (NullOrEmpty.isTrue(memMkAppIdMapLimited.keySet())) {
      return;
    }
    // VM members match through the parsed vm.modelKey variables, while IP entity and Kubernetes
    // members match through the source and destination app endpoint member fields.
    Expression.BooleanExpression memMkExpression;
    if (isVm)
      memMkExpression = getVMMkExpression(memMkAppIdMapLimited.keySet());
    else
      memMkExpression = getIPEntityMkExpression(memMkAppIdMapLimited.keySet());
    try {
      // One flow search runs per requested property; names that are not keys of
      // extraPropFlowAttributeMap are skipped without notice, so asking only for an unknown name
      // leaves only the default-filling step after the loop.
      for (String prop : requestedExtraProps) {
        if (extraPropFlowAttributeMap.containsKey(prop)) {
          timeTracker.start(prop);
          // Narrows the member match to flows that also satisfy the property predicate, for
          // example members AND typeTag = TAG_SHARED_SERVICE for "shared".
          BooleanExpression expression = new AndExpression(memMkExpression,
              extraPropFlowAttributeMap.get(prop));
          final Query query = new Query(null, null,
              ObjectType.FLOW_INFO, expression.toQueryStr(), timeClause,
              resourceManager.getDataModel(), queryResultLoader);
          timeTracker.start(prop + ".runSearch");
          // Blocks on the search future; result.get() is called twice, and both calls return the
          // same completed result.
          final ListenableFuture<QueryResult> result =
              searchUtils.runSearch(customerId, query.toString(), null, getFilterOnlyQueryContext());
          logger.info("flows found for {}: {}", prop, result.get().totalHits);
          timeTracker.stop(prop + ".runSearch");
          timeTracker.start(prop + ".processor");
          // The processor receives the full member-to-app map, not the limited one, to attribute
          // each flow back to its applications.
          final ExtraPropsFlowStoreProcessor extraPropsProcessor =
              new ExtraPropsFlowStoreProcessor(isVm, customerId, prop, memMkAppIdMap, extraPropFlowAttributeMap);
          FunctionLibraryQueryParams.getFlowStore()
              .processFlows(customerId, FlowProviderViaQuery.convert(result.get().getDocIds()), extraPropsProcessor, null, -1);

          // Folds this property's per-application results into the caller's map, so results from
          // earlier properties in the loop are kept.
          ExtraPropsFlowStoreProcessor.mergeExtraProps(extraPropsProcessor.getExtraPropsMap(), extraPropsMap);
          timeTracker.stop(prop + ".processor");
          timeTracker.stop(prop);
        }
      }
      logger.info("extraPropsMap size: {}", extraPropsMap.size());
      // Applications from the limited map that got no entry from any search are handed to
      // updateExtraProps with an empty map.
      Set<String> appMks = Sets.newHashSet(memMkAppIdMapLimited.values());
      appMks.removeAll(extraPropsMap.keySet());
      ExtraPropsFlowStoreProcessor.updateExtraProps(extraPropsMap, ImmutableMap.of(), appMks);
    } catch (Exception e) {
      logger.error("Error while processing flows for getting application extra properties", e);
    }
  }

  /**
   * Select applications while considering maximum entity limit of members
   */
  private Multimap<String, String> applyMaxEntityLimit(final Multimap<String, String> memMkAppIdMap,
                                                       final Set<String> appIds) {
    // A null or empty appIds means every application in the map is a candidate.
    boolean computeAll = NullOrEmpty.isTrue(appIds);
    // Fast path: with all applications requested and fewer distinct members than the limit, the
    // map is returned as is, not copied.
    if (computeAll && memMkAppIdMap.keySet().size() < this.entityLimitForExtraProps) {
      return memMkAppIdMap;
    }

    // Inverts the map to app -> members, keeping only requested applications, so applications can
    // be ranked by member count.
    final Multimap<String, String> appMemMap = HashMultimap.create();
    for (final String memMk : memMkAppIdMap.keySet()) {
      for (final String appId : memMkAppIdMap.get(memMk)) {
        if (computeAll || appIds.contains(appId)) {
          appMemMap.put(appId, memMk);
        }
      }
    }
    final List<String> sortedAppIds = getAppIdsSortedOnMember(appMemMap);
    final Multimap<String, String> memAppMap = HashMultimap.create();

    final Set<String> members = new HashSet<>();
    // Applications are taken smallest first, and the distinct members seen so far are counted in
    // the set. With limit 5 and disjoint apps A(1), B(2), C(3), the count reaches 1 and then 3,
    // and C pushes it to 6, so the loop stops and only A and B are kept. An application whose
    // members bring the count to the limit or past it is excluded, and so is everything after it.
    for (final String appKey : sortedAppIds) {
      final Collection<String> appMems = appMemMap.get(appKey);
      members.addAll(appMems);
      if (members.size() >= this.entityLimitForExtraProps) {
        break;
      }
      for (final String appMem : appMems) {
        memAppMap.put(appMem, appKey);
      }
    }
    return memAppMap;
  }

  /**
   * Uses multimap.keys() as a multiset, where each app's count is its number of members, and
   * orders apps by that count ascending.
   */
  private List<String> getAppIdsSortedOnMember(Multimap<String, String> multimap) {
    List<String> sortedAppIds = new ArrayList<>();
    for (Multiset.Entry<String> entry : ASCENDING_COUNT_ORDERING.sortedCopy(multimap.keys().entrySet()))
      sortedAppIds.add(entry.getElement());
    return sortedAppIds;
  }

  /**
   * Compares multiset entries only by count; ties stay in the multiset's iteration order because
   * sortedCopy keeps equal elements in place.
   */
  private static final Ordering<Multiset.Entry<?>> ASCENDING_COUNT_ORDERING =
      new Ordering<Multiset.Entry<?>>() {
        @Override
        public int compare(Multiset.Entry<?> left, Multiset.Entry<?> right) {
          return Ints.compare(left.getCount(), right.getCount());
        }
      };

  /**
   * Computes the connectivity of appVMMKs to other VM mks and thus to other App groups (VM based applications)
   * from the flows of these VM MKs and populate the appConnectionMap.
   */
  public void computeVMAppConnections(Set<String> appVMMks,
                                      Multimap<String, String> vmMkAppIdMap,
                                      Map<String, ConnectionEnd> appConnectionMap) {
    // A null or empty VM set does nothing and leaves appConnectionMap unchanged.
    if (NullOrEmpty.isFalse(appVMMks)) {
      String vmMkExpression =
          getVMMkExpression(appVMMks)
              .toQueryStr();
      String flowQuery =
          new Query(null, null,
              ObjectType.FLOW_INFO, vmMkExpression, timeClause,
              resourceManager.getDataModel(), queryResultLoader).toString();
      try {
        ListenableFuture<QueryResult> result =
            searchUtils.runSearch(customerId, flowQuery, null, getFilterOnlyQueryContext());
        DocIds elements = SearchUtils.queryResultToDocIds(result).get();
        // The processor is told the object ids of the given VMs; its IP and Kubernetes member sets
        // are passed empty.
        final Set<Long> appVmOids =
            appVMMks.stream().map(vmMK -> ModelKey.create(vmMK).getObjectId()).collect(Collectors.toSet());
        AppConnectionsFlowStoreProcessor connProcessor =
            new AppConnectionsFlowStoreProcessor(customerId, new HashSet<>(), new HashSet<>(),
                appVmOids);
        // Only the VM id and VM object-type fields are loaded from the flow store, which is all
        // the processor needs to report source and destination VMs.
        FunctionLibraryQueryParams.getFlowStore().processFlows(customerId, FlowProviderViaQuery.convert(elements), connProcessor, null,
            new HashSet<>(Arrays.asList(FlowStoreField.srcVm, FlowStoreField.dstVm, FlowStoreField.srcVmOt, FlowStoreField.dstVmOt)), -1);

        Set<String> clientVMs = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.SRC_VM_KEY);
        Set<String> serverVms = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.DST_VM_KEY);
        Set<String> clientAppMks = new HashSet<>();
        Set<String> serverAppMks = new HashSet<>();
        // Each client or server VM is mapped to every application it belongs to; a VM missing from
        // vmMkAppIdMap gets an empty collection and adds nothing.
        for (String clientVmMk : clientVMs) {
          clientAppMks.addAll(new HashSet<>(vmMkAppIdMap.get(clientVmMk)));
        }

        for (String serverVmMk : serverVms) {
          serverAppMks.addAll(new HashSet<>(vmMkAppIdMap.get(serverVmMk)));
        }

        // An application found on both sides ends up with both flags set, which
        // getAppConnectionResponse renders as a bidirectional edge.
        for (String clientAppDoc : clientAppMks) {
          ConnectionEnd connectionEnd =
              appConnectionMap.computeIfAbsent(clientAppDoc, k -> new ConnectionEnd());
          connectionEnd.setClient(true);
        }

        for (String serverAppDoc : serverAppMks) {
          ConnectionEnd connectionEnd =
              appConnectionMap.computeIfAbsent(serverAppDoc, k -> new ConnectionEnd());
          connectionEnd.setServer(true);
        }
      } catch (Exception e) {
        logger.error("Error while processing flows for getting connection", e);
        Throwables.propagate(e);
      }
    }
  }

  /**
   * Builds "var IN (mk1, mk2, ...)" for each variable that vm.modelKey resolves to on flows and
   * ORs them together; if parsing yields no variables, null is returned.
   */
  private BooleanExpression getVMMkExpression(Set<String> vmMks) {
    List<VariableExpression> vmExpVars = ParserUtils.parseVariables(resourceManager.getDataModel(), ObjectType.FLOW_INFO, VM_MK, false);
    List<ConstantExpression> vmMkValues = convertStringToConstantExpression(vmMks);
    ConstantExpression vmListExp = new ListConstantExpression(vmMkValues);
    BooleanExpression expr = null;
    for (VariableExpression var : vmExpVars) {
      BooleanExpression vmMkExp = new BaseBinaryExpression(var, BinaryOp.IN, vmListExp);
      expr = (expr == null) ? vmMkExp : new OrExpression(expr, vmMkExp);
    }
    return expr;
  }

  /**
   * Unlike the VM case, the two endpoint-member variables are built directly from their paths
   * without schema parsing, and both share one list constant.
   */
  private BooleanExpression getIPEntityMkExpression(Set<String> ipEntityMks) {
    VariableExpression srcIpEntityVar = new VariableExpression(SRC_MEM_ENTITY_APP);
    VariableExpression dstIpEntityVar = new VariableExpression(DST_MEM_ENTITY_APP);
    List<ConstantExpression> ipMkValues = convertStringToConstantExpression(ipEntityMks);
    ConstantExpression ipListExp = new ListConstantExpression(ipMkValues);
    BooleanExpression srcIPEntityMkExp = new BaseBinaryExpression(srcIpEntityVar, BinaryOp.IN, ipListExp);
    BooleanExpression dstIPEntityMkExp = new BaseBinaryExpression(dstIpEntityVar, BinaryOp.IN, ipListExp);
    return new OrExpression(srcIPEntityMkExp, dstIPEntityMkExp);
  }

  /**
   * Wraps each string as a StringConstantExpression, in the iteration order of the input.
   */
  private List<ConstantExpression> convertStringToConstantExpression(Iterable<String> values) {
    List<ConstantExpression> stringExpressions = Lists.newArrayList();
    for (String val : values) {
      stringExpressions.add(new StringConstantExpression(val, true));
    }
    return stringExpressions;
  }

  /**
   * Computes the connectivity of given arkinGroupId mk to other mks (K8S and IP based applications)
   * from the flows in which this application is at either end and populate the appConnectionMap.
   */
  public void computeMyAppsConnections(String arkinGroupMk, Map<String, ConnectionEnd> appIdConnectionEndMap) throws Exception {
    // A null or empty group key returns at once without touching the map.
    if (NullOrEmpty.isTrue(arkinGroupMk)) {
      return;
    }
    final Set<FlowStoreField> fieldsToBePopulated = new HashSet<>(Arrays.asList(FlowStoreField.srcIpEntity, FlowStoreField.dstIpEntity, FlowStoreField.srcK8sService, FlowStoreField.dstK8sService));
    String flowQuery = getQuery(ObjectType.FLOW_INFO, String.format(ENTITY_APP_FORMAT, arkinGroupMk, arkinGroupMk), null);
    logger.info("flowQuery : {}", flowQuery);
    // The group is read from the config store as of the current time, not as of the query's time
    // window.
    ArkinGroup arkinGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(),
        ModelKey.create(arkinGroupMk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
    // Member IPs are passed as object ids; virtual members count as Kubernetes members only when
    // their object type is KUBERNETES_SERVICE, so other virtual member types are ignored here.
    Set<Long> memberIps = arkinGroup.getTranslatedMemberIpList().stream().map(x -> ModelKey.create(x.getModelKey()).getObjectId()).collect(Collectors.toSet());
    Set<Long> memberK8S = new HashSet<>();
    arkinGroup.getTranslatedVirtualMembersList().stream().forEach(x -> {
      ModelKey mk = ModelKey.create(x.getModelKey());
      if (mk.getObjectType() == ObjectType.KUBERNETES_SERVICE.getNumber()) {
        memberK8S.add(mk.getObjectId());
      }
    });
    // Both IP entities and Kubernetes services are loaded so that the processor can report both
    // kinds of source and destination members.
    AppConnectionsFlowStoreProcessor connProcessor = populateFieldsInFlowStore(flowQuery, fieldsToBePopulated, memberIps, memberK8S, Sets.newHashSet());
    final Set<String> clientIPMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.SRC_IP_KEY);
    final Set<String> clientK8SMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.SRC_K8S_KEY);
    final Set<String> serverIPMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.DST_IP_KEY);
    final Set<String> serverK8SMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.DST_K8S_KEY);
    logger.info("clientIPMks size {}, clientK8SMks size {}, serverIPMks size {}, serverK8SMks size {}", clientIPMks.size(),
        clientK8SMks.size(), serverIPMks.size(), serverK8SMks.size());
    // The collected member keys are resolved to ARKIN_APPLICATION docs that contain them, and
    // those applications are marked as client or server.
    computeConnectionsToOtherApps(appIdConnectionEndMap, clientIPMks, serverIPMks, clientK8SMks, serverK8SMks, ObjectType.ARKIN_APPLICATION);
  }

  /**
   * Runs the flow search, feeds its doc ids through a new processor seeded with the member id
   * sets, and loads only the given flow fields; the caller reads the member sets back by key.
   */
  private AppConnectionsFlowStoreProcessor populateFieldsInFlowStore(String flowQuery, Set<FlowStoreField> fieldsToBePopulated,
                                                                     Set<Long> memberIps, Set<Long> memberK8S, Set<Long> memberVMs) throws Exception {
    final ListenableFuture<QueryResult> results =
        searchUtils.runSearch(customerId, flowQuery, null, getFilterOnlyQueryContext());
    AppConnectionsFlowStoreProcessor connProcessor =
        new AppConnectionsFlowStoreProcessor(customerId, memberIps, memberK8S, memberVMs);
    FunctionLibraryQueryParams.getFlowStore().processFlows(customerId,
        FlowProviderViaQuery.convert(results.get().docIds), connProcessor, null,
        fieldsToBePopulated, -1);
    return connProcessor;
  }

  /**
   * Computes the connectivity of given discovered applications from flow records
   * and populates the appConnectionMap.
   */
  public void computeFlowBasedAppConnections(String arkinGroupMk, Map<String, ConnectionEnd> appIdConnectionEndMap)
      throws Exception {
    if (NullOrEmpty.isTrue(arkinGroupMk)) {
      return;
    }

    // Only source and destination VM fields are needed, because this group's flows are selected by
    // VM.
    final Set<FlowStoreField> fieldsToBePopulated = new HashSet<>(Arrays.asList(FlowStoreField.srcVm, FlowStoreField.dstVm));
    String flowQuery = getQuery(ObjectType.FLOW_INFO, String.format(DISCOVERED_APP_VM_BASED_FLOWS, arkinGroupMk), null);
    logger.info("flowQuery : " + flowQuery);
    final ArkinGroup arkinGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(),
        ModelKey.create(arkinGroupMk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
    // Every translated virtual member becomes a member VM id, with no object-type filter, unlike
    // computeMyAppsConnections.
    Set<Long> memberVMs = arkinGroup.getTranslatedVirtualMembersList().stream().map(x -> ModelKey.create(x.getModelKey()).getObjectId()).collect(Collectors.toSet());
    AppConnectionsFlowStoreProcessor connProcessor = populateFieldsInFlowStore(flowQuery, fieldsToBePopulated, Sets.newHashSet(), Sets.newHashSet(), memberVMs);

    final Set<String> clientVMMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.SRC_VM_KEY);
    final Set<String> serverVMMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.DST_VM_KEY);
    logger.info("clientVMMks size {}, serverVMMks size {}", clientVMMks.size(), serverVMMks.size());
    // VM keys go in the virtual-member slots, so they are matched against translatedVirtualMembers
    // of DISCOVERED_APPLICATION docs.
    computeConnectionsToOtherApps(appIdConnectionEndMap, Sets.newHashSet(), Sets.newHashSet(), clientVMMks, serverVMMks, ObjectType.DISCOVERED_APPLICATION);
  }


  /**
   * Computes the connectivity of given discovered applications from flow records
   * and populates the appConnectionMap.
   */
  public void computeServiceNowAppConnections(String arkinGroupMk, Map<String, ConnectionEnd> appIdConnectionEndMap) throws Exception {
    if (NullOrEmpty.isTrue(arkinGroupMk)) {
      return;
    }
    final Set<FlowStoreField> fieldsToBePopulated = new HashSet<>(Arrays.asList(FlowStoreField.srcIpEntity, FlowStoreField.dstIpEntity));
    // Selects flows where either end's IP entity belongs to this discovered application.
    String flowQuery = getQuery(ObjectType.FLOW_INFO, String.format(ENTITY_DISCOVERED_APP_FORMAT, arkinGroupMk, arkinGroupMk), null);
    logger.info("flowQuery : " + flowQuery);
    final ArkinGroup arkinGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(),
        ModelKey.create(arkinGroupMk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
    Set<Long> memberIps = arkinGroup.getTranslatedMemberIpList().stream().map(x -> ModelKey.create(x.getModelKey()).getObjectId()).collect(Collectors.toSet());
    // No Kubernetes members are tracked here; the set is passed empty.
    Set<Long> memberK8S = new HashSet<>();
    AppConnectionsFlowStoreProcessor connProcessor = populateFieldsInFlowStore(flowQuery, fieldsToBePopulated, memberIps, memberK8S, Sets.newHashSet());

    final Set<String> clientIPMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.SRC_IP_KEY);
    final Set<String> serverIPMks = connProcessor.getMemberOfType(AppConnectionsFlowStoreProcessor.DST_IP_KEY);
    logger.info("clientIPMks size {}, serverIPMks size {}", clientIPMks.size(), serverIPMks.size());
    // Only IP keys are supplied, so only translatedMemberIp is matched when looking up other
    // applications.
    computeConnectionsToOtherApps(appIdConnectionEndMap, clientIPMks, serverIPMks, Sets.newHashSet(), Sets.newHashSet(), ObjectType.DISCOVERED_APPLICATION);
  }

  /**
   * Given the client and server ip and k8s service mks
   * this method computes and populates connections to other ip and/or k8s service based applications
   * and populates the appIdConnectionEndMap.
   */
  private void computeConnectionsToOtherApps(Map<String, ConnectionEnd> appIdConnectionEndMap,
                                             Set<String> clientIpMks, Set<String> serverIpMks,
                                             Set<String> clientVirtualMemMks, Set<String> serverVirtualMemMks, ObjectType objectType) throws Exception {
    // Client and server keys are resolved by separate searches so that each found application can
    // be flagged by the side it was seen on.
    List<DocIds> clientAppDocs = getAppDocs(clientIpMks, clientVirtualMemMks, objectType);
    List<DocIds> serverAppDocs = getAppDocs(serverIpMks, serverVirtualMemMks, objectType);
    logger.info("clientAppDocs: {}, serverAppDocs: {}", clientAppDocs.size(), serverAppDocs.size());
    updateMyAppConnectionMap(appIdConnectionEndMap, clientAppDocs, serverAppDocs);
  }

  private List<DocIds> getAppDocs(Set<String> ipMks, Set<String> virtualMemMks, ObjectType objectType) throws Exception {
    List<DocIds> appDocs = new ArrayList<>();
    // Splits both key sets into chunks of 99999 and pairs the i-th IP chunk with the i-th virtual
    // chunk in one query. For example, 150000 IPs and 10 virtual keys give two queries: 99999 IPs
    // with the 10 virtual keys, then the remaining 50001 IPs alone.
    List<List<String>> subIps = Lists.partition(new ArrayList<>(ipMks), 99999);
    List<List<String>> virtualMks = Lists.partition(new ArrayList<>(virtualMemMks), 99999);
    for (int i = 0; i < subIps.size() || i < virtualMks.size(); i++) {
      String appQuery = getAppQuery(subIps.size() > i ? new HashSet<>(subIps.get(i)) : new HashSet<>(),
          virtualMks.size() > i ? new HashSet<>(virtualMks.get(i)) : new HashSet<>(), objectType);
      // A null query means both chunks were empty; no search runs for it.
      if (appQuery != null) {
        ListenableFuture<QueryResult> appResults =
            searchUtils.runSearch(customerId, appQuery, null, getFilterOnlyQueryContext());
        appDocs.add(SearchUtils.queryResultToDocIds(appResults).get());
      }
    }
    return appDocs;
  }

  /**
   * Returns query for getting application docs.
   */
  private String getAppQuery(Set<String> ipMks, Set<String> k8sMks, ObjectType objectType) {
    String appQuery = null;
    // Returns null when both sets are empty. Otherwise the result has one or two "in" clauses
    // joined by "or", for example "translatedMemberIp.modelKey in ('a') or
    // translatedVirtualMembers.modelKey in ('c')".
    if (NullOrEmpty.isFalse(ipMks) || NullOrEmpty.isFalse(k8sMks)) {
      String expression = "";
      if (NullOrEmpty.isFalse(ipMks)) {
        String iPMksValueExp = getCommaSeparatedQuotedValues(ipMks);
        expression = String.format(APP_EXPRESSION_FORMAT, iPMksValueExp);
      }
      if (NullOrEmpty.isFalse(k8sMks)) {
        if (!expression.isEmpty())
          expression = expression + " or ";
        String k8SMksValueExp = getCommaSeparatedQuotedValues(k8sMks);
        expression = expression + String.format(APP_VIRTUAL_MEM_EXPRESSION_FORMAT, k8SMksValueExp);
      }
      appQuery = getQuery(objectType, expression, null);
    }
    return appQuery;
  }

  /**
   * Builds a query string for the given object type and filter with the service's time clause;
   * projections may be null.
   */
  private String getQuery(ObjectType objectType, String expression, List<String> projections) {
    return new Query(projections, null,
        objectType, expression, timeClause,
        resourceManager.getDataModel(),
        searchUtils.getQueryResultLoader()).toString();
  }

  /**
   * Joins with "','" and wraps in single quotes, so {a, b} becomes "'a','b'". Values are not
   * escaped, and callers only pass non-empty sets.
   */
  private String getCommaSeparatedQuotedValues(final Set<String> values) {
    String valueString = String.join("','", values);
    return "'" + valueString + "'";
  }

  /**
   * MyApp: process the client and server app docs for a given arkin group.
   */
  private void updateMyAppConnectionMap(Map<String, ConnectionEnd> appIdConnectionEndMap, final Iterable<DocIds> clientAppDocs, final Iterable<DocIds> serverAppDocs) {
    // Each doc id is turned back into a model key, and that application is flagged as a client;
    // returning true keeps the iteration going.
    for (DocIds clientAppDoc : clientAppDocs) {
      if (!DocIds.isNullOrEmpty(clientAppDoc)) {
        clientAppDoc.mkIter((idx, cid, ot, oid) -> {
          String mk = ModelKey.createKey(cid, ot, oid);
          ConnectionEnd connectionEnd = appIdConnectionEndMap.computeIfAbsent(mk, k -> new ConnectionEnd());
          connectionEnd.setClient(true);
          return true;
        });
      }
    }
    // Same as the client pass, but it sets the server flag, so an application found in both passes
    // has both flags.
    for (DocIds serverAppDoc : serverAppDocs) {
      if (!DocIds.isNullOrEmpty(serverAppDoc)) {
        serverAppDoc.mkIter((idx, cid, ot, oid) -> {
          String mk = ModelKey.createKey(cid, ot, oid);
          ConnectionEnd connectionEnd = appIdConnectionEndMap.computeIfAbsent(mk, k -> new ConnectionEnd());
          connectionEnd.setServer(true);
          return true;
        });
      }
    }
  }

  /**
   * MyApp: Compute the extra props for the App list part.
   */
  @VisibleForTesting
  public void computeMyAppsExtraProps(final List<String> keys, final Map<String, ExtraProps> appToExtraProps,
      List<String> requestedExtraProps, final TimeTracker timeTracker) throws Exception {
    // An empty key list returns without any lookup.
    if (keys.isEmpty()) {
      return;
    }

    // fetch member groups map
    final List<ModelKey> groupMks = keys.stream().map(ModelKey::create).collect(Collectors.toList());
    final Multimap<ModelKey, ModelKey> memGroupMap =
        searchUtils.getMemberGroups(groupMks, Clock.instance().getCurrentTimeMillis(), null);
    logger.info("memGroupMap size {}", memGroupMap.size());
    final Multimap<String, String> epAppMap = HashMultimap.create();
    for (ModelKey mk : memGroupMap.keySet()) {
      // Only endpoint IP entities and Kubernetes services are kept as members, because
      // computeExtraProps is called with isVm false, which matches on the app endpoint member
      // fields.
      if (mk.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE || mk.getObjectType() == ObjectType.KUBERNETES_SERVICE_VALUE) {
        final String key = mk.getKey();
        final Collection<ModelKey> gpMks = memGroupMap.get(mk);
        final Set<String> grpKeys = gpMks.stream().map(ModelKey::getKey).collect(Collectors.toSet());
        epAppMap.putAll(key, grpKeys);
      }
    }
    logger.info("ipAppMap size {}", epAppMap.size());
    // A null appIds makes applyMaxEntityLimit treat every group in epAppMap as requested.
    computeExtraProps(epAppMap, null, appToExtraProps, requestedExtraProps, timeTracker, false);
  }

  public AppConnectionResponse getAppConnectionResponse(final String appId,
                                                        final Map<String, ConnectionEnd> appConnectionMap, boolean isConnectedToNonAppIps) {
    final AppConnectionResponse appConnectionResponse = new AppConnectionResponse();
    appConnectionResponse.id = appId;
    // A null or empty map yields a response with no edges; only the id and the "others" flag are
    // set.
    if (NullOrEmpty.isFalse(appConnectionMap)) {
      logger.info("appConnectionMap size {}", appConnectionMap.size());
      for (Map.Entry<String, ConnectionEnd> connectionEndEntry : appConnectionMap
                                                                     .entrySet()) {
        final String app = connectionEndEntry.getKey();
        final ConnectionEnd connectionEnd = connectionEndEntry.getValue();
        // Direction follows the flags: both gives a BI edge from appId to app, client only gives
        // an edge from app to appId, and server only gives an edge from appId to app; an entry
        // with neither flag adds no edge.
        if (connectionEnd.isClient() && connectionEnd.isServer()) {
          appConnectionResponse.addEdge(appId, app, AppConnectionResponse.Direction.BI);
        } else if (connectionEnd.isClient()) {
          appConnectionResponse.addEdge(app, appId, AppConnectionResponse.Direction.UNI);
        } else if (connectionEnd.isServer()) {
          appConnectionResponse.addEdge(appId, app, AppConnectionResponse.Direction.UNI);
        }
      }
    }
    appConnectionResponse.setOthers(isConnectedToNonAppIps);
    return (appConnectionResponse);
  }

  public List<KeyValue> getExtraPropsKeyVal(final ExtraProps extraProps, List<String> requestedProps) {
    final List<KeyValue> extraPropKVList = new ArrayList<>();
    // With no computed props, each requested key gets a default (false for flags, 0 for counts),
    // and updatedTs is 0.
    if (extraProps == null) {
      addExtraProps(extraPropKVList, requestedProps, UNPROTECTED, false);
      addExtraProps(extraPropKVList, requestedProps, SHARED, false);
      addExtraProps(extraPropKVList, requestedProps, DROPPED_FLOWS, 0);
      addExtraProps(extraPropKVList, requestedProps, PROTECTED_FLOWS, 0);
      addExtraProps(extraPropKVList, requestedProps, TALKING_TO_INTERNET, false);
      extraPropKVList.add(new KeyValue(UPDATED_TIMESTAMP, 0));
    } else {
      // Only names present in requestedProps are emitted, in a fixed order; updatedTs is always
      // appended.
      addExtraProps(extraPropKVList, requestedProps, UNPROTECTED, extraProps.isUnprotected());
      addExtraProps(extraPropKVList, requestedProps, SHARED, extraProps.isShared());
      addExtraProps(extraPropKVList, requestedProps, DROPPED_FLOWS, extraProps.isDropped());
      addExtraProps(extraPropKVList, requestedProps, PROTECTED_FLOWS, extraProps.getProtectedFlowCount());
      addExtraProps(extraPropKVList, requestedProps, TALKING_TO_INTERNET, extraProps.isTalkingToInternet());
      extraPropKVList.add(new KeyValue(UPDATED_TIMESTAMP, extraProps.getUpdatedTs()));
    }
    return extraPropKVList;
  }

  /**
   * Return TopTalker results for a single application
   * Result entries are filtered based on nameFilter and limited within startIndex and maxCount range
   * @param appMk Application model key, only one application is allowed
   * @param startIndex index of the first entry to return
   * @param maxCount maximum number of entries to return, negative for no limit
   * @param nameFilter An empty string if we do not need to filter on name
   * @return GroupByUI to show every possible entry of this application
   */
  public GroupByUI getSingleAppTopTalker(String appMk,
                                         int startIndex,
                                         int maxCount,
                                         String nameFilter) throws Exception {
    // A negative start is rejected before any lookup, so no store or search work is wasted.
    if (startIndex < 0) {
      throw new RuntimeException("startIndex can not be negative");
    }
    // createIfValid is used so that a malformed key reaches the null check and not a parse
    // failure.
    final ArkinGroup arkinGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(),
        ModelKey.createIfValid(appMk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
    if(arkinGroup == null){
      throw new RuntimeException("application not found with modelKey "+appMk);
    }
    // TopTalker query need to specify all members of this application
    final Set<ModelKey> memberMks = getMemberMks(arkinGroup);
    // we use "endpoint" as the group by field because endpoint stores vm, kubernetes service or ip
    GroupByUI topTalkerResult = runTopTalkersQueryHelper(appMk, ImmutableList.of("endpoint"), memberMks).get(0);

    // Filters and pages the result in place, so the returned object is the trimmed one.
    filterTopTalkerResult(topTalkerResult, nameFilter, startIndex, maxCount);
    return topTalkerResult;
  }

  /**
   * Return TopTalker results for a single application
   * Result entries are filtered based on nameFilter and limited within startIndex and maxCount range
   * @param appMk Application model key, only one application is allowed
   * @param startIndex index of the first entry to return
   * @param maxCount maximum number of entries to return, negative for no limit
   * @param nameFilter An empty string if we do not need to filter on name
   * @param groupBy List of fields to be grouped
   * @return one GroupByUI per query result of this application
   */
  public List<GroupByUI> getSingleAppTopTalker(String appMk,
                                         int startIndex,
                                         int maxCount,
                                         String nameFilter, List<String> groupBy) throws Exception {
    if (startIndex < 0) {
      throw new RuntimeException("startIndex can not be negative");
    }
    final ArkinGroup arkinGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(resourceManager.getConfigStore(),
        ModelKey.createIfValid(appMk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
    if(arkinGroup == null){
      throw new RuntimeException("application not found with modelKey "+appMk);
    }
    final Set<ModelKey> memberMks = getMemberMks(arkinGroup);
    List<GroupByUI> topTalkerResult = runTopTalkersQueryHelper(appMk, groupBy, memberMks);
    // The same name filter and page window are applied to each grouped result independently, so
    // one result with fewer entries than startIndex throws for the whole call.
    for(GroupByUI t : topTalkerResult){
      filterTopTalkerResult(t, nameFilter, startIndex, maxCount);
    }
    return topTalkerResult;
  }

  private List<GroupByUI> runTopTalkersQueryHelper(String appMk, List<String> groupBy, final Set<ModelKey> allowedMksInGroups) throws Exception{
    // Positive bounds from the time clause are used as given; otherwise the end is now and the
    // start is one day earlier, for example end T gives start T - 86400000.
    long endTime = (timeClause != null && timeClause.getUpperBound() != null && timeClause.getUpperBound() > 0) ? timeClause.getUpperBound() : Clock.instance().getCurrentTimeMillis();
    // defaults to one day before the end time
    long startTime = (timeClause != null && timeClause.getLowerBound() != null && timeClause.getLowerBound() > 0) ? timeClause.getLowerBound() : (endTime - 86400000L);
    final TopTalkersQueryHelper topTalkersQueryHelper =
        new TopTalkersQueryHelper(customerId, resourceManager.getDataModel(), FunctionLibraryQueryParams.getFlowStore(),
            searchUtils, resourceManager,
            PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore()),
            resourceManager.getConfigStore());
    // The application filter and time filter are passed as query strings; the member keys limit
    // which group entries are allowed, and paging is applied afterwards by filterTopTalkerResult.
    final TopTalkersRequest topTalkersRequest =
        new TopTalkersRequest(customerId, String.format(APP_MK_FORMAT, appMk),
            String.format(TIME_FILTER_FORMAT, startTime, endTime), groupBy,
            0, -1, startTime, endTime, allowedMksInGroups, FilterOp.OR);
    return topTalkersQueryHelper.getQueryResult(topTalkersRequest).stream().map(
        ListViewSearchResultSet::getGroupBy).collect(Collectors.toList());
  }

  private void filterTopTalkerResult(GroupByUI groupByResult, String nameFilter, int startIndex, int maxCount){
    // A null or empty filter becomes "", which every name contains, so only entries with no name
    // values are dropped in that case.
    final String nameFilterLower = NullOrEmpty.isTrue(nameFilter) ? "" : nameFilter.toLowerCase();
    // An entry is kept when any of its names contains the filter, ignoring case; entries without
    // name values are removed.
    groupByResult.getEntries().removeIf(entry -> {
      boolean hasNameFilter = false;
      List<String> names = getValueFromGroupUIEntry(entry.getValue(), "name");
      if (NullOrEmpty.isFalse(names)) {
        for (String name : names) {
          hasNameFilter |= name.toLowerCase().contains(nameFilterLower);
        }
      }
       return !hasNameFilter;
    });
    // Cardinality is set to the exact filtered count, before paging trims the list.
    groupByResult.setCardinality(groupByResult.getEntries().size());
    groupByResult.setCardinalityApprox(false);
    // If there is no need to paging, continuation token need to be -1
    if (groupByResult.getEntries().size() == 0 && startIndex == 0) {
      groupByResult.setContinuationToken(-1);
    } else {
      if (startIndex < 0 || startIndex >= groupByResult.getEntries().size()) {
        throw new RuntimeException("startIndex parameter is out of bound. startIndex: " + startIndex + " resultSize: " + groupByResult.getEntries().size());
      } else {
        int continuationToken;
        // If there is no need to paging
        if (maxCount < 0 || groupByResult.getEntries().size() <= startIndex + maxCount) {
          continuationToken = -1;
        } else { // If the result set is larger than the requested page
          continuationToken = startIndex + maxCount;
          // The tail is cleared before the head so that continuationToken still indexes the
          // original positions.
          groupByResult.getEntries().subList(continuationToken, groupByResult.getEntries().size()).clear();
        }
        groupByResult.setContinuationToken(continuationToken);
        groupByResult.getEntries().subList(0, startIndex).clear();
      }
    }
  }

  /**
   * Collects the string values of the given field from a GroupUI entry value.
   * Lists are traversed recursively, maps are read by field name and
   * any other value is converted to its string form.
   */
  public static List<String> getValueFromGroupUIEntry(Object entryValue, String fieldName){
    // For example, [{name: a}, {name: b}] with field "name" yields ["a", "b"], and a plain value x
    // yields [x.toString()].
    List<String> values = new ArrayList<>();
    if(entryValue instanceof List){
      ((List<?>)entryValue).forEach( e -> values.addAll(getValueFromGroupUIEntry(e, fieldName)) );
    }else if(entryValue instanceof Map){
      values.add(((Map<?,?>)entryValue).get(fieldName).toString());
    }else{
      values.add(entryValue.toString());
    }
    return values;
  }

  /**
   * Adds the pair only when the key was requested, which keeps the output limited to what the
   * caller asked for.
   */
  private void addExtraProps(List<KeyValue> extraPropKVList, List<String> requestedProps, String key, Object value) {
    if (requestedProps.contains(key))
      extraPropKVList.add(new KeyValue(key, value));
  }

  /**
   * Each call builds a fresh filter-only UTC context marked as a program query, with the hit
   * limits taken from searchUtils.
   */
  private QueryContext getFilterOnlyQueryContext() {
    QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
    context.setQuerySource(QuerySource.PROGRAM);
    context.setMaxHitsFetchMk(searchUtils.getMaxHitsFetchMk());
    context.setMaxHitsNoMkPerShard(searchUtils.getMaxHitsNoMkPerShard());
    return context;
  }

  /**
   * Unions virtual members and member IPs into one set, so a key present in both lists appears
   * once.
   */
  private static Set<ModelKey> getMemberMks(ArkinGroup arkinGroup) {
    Set<ModelKey> memberMks = new HashSet<>();
    arkinGroup.getTranslatedVirtualMembersList()
        .forEach(ref -> memberMks.add(ModelKey.create(ref.getModelKey())));
    arkinGroup.getTranslatedMemberIpList()
        .forEach(ref -> memberMks.add(ModelKey.create(ref.getModelKey())));
    return memberMks;
  }

  /**
   * Per-application flow facts gathered across several searches; the update methods only ever turn
   * flags on and the count only grows, so merging partial results in any order gives the same
   * flags.
   */
  public static class ExtraProps {
    private int protectedFlowCount = 0;
    private boolean unprotected = false;
    private boolean dropped = false;
    private boolean shared = false;
    private boolean talkingToInternet = false;
    private long updatedTs = 0L;

    public int getProtectedFlowCount() {
      return protectedFlowCount;
    }

    public boolean isUnprotected() {
      return unprotected;
    }

    public boolean isDropped() {
      return dropped;
    }

    public boolean isShared() {
      return shared;
    }

    public boolean isTalkingToInternet() {
      return talkingToInternet;
    }

    /**
     * Package-private mutators, so only code in this package updates the values.
     */
    void incProtectedFlowCount() {
      this.protectedFlowCount++;
    }

    void incProtectedFlowCount(int increase) {
      this.protectedFlowCount += increase;
    }

    /**
     * OR-latch: once true, a later false does not clear it.
     */
    void updateUnprotected(boolean unprotected) {
      this.unprotected = this.unprotected || unprotected;
    }

    void updateDropped(boolean dropped) {
      this.dropped = this.dropped || dropped;
    }
    void updateShared(boolean shared) {
      this.shared = this.shared || shared;
    }
    void updateTalkingToInternet(boolean talkingToInternet) {
      this.talkingToInternet = this.talkingToInternet || talkingToInternet;
    }

    public long getUpdatedTs() {
      return this.updatedTs;
    }

    /**
     * Returns the value it stores, which lets callers assign and use it in one expression.
     */
    public long setUpdatedTs(long ts) {
      this.updatedTs = ts;
      return ts;
    }

    @Override
    public String toString() {
      return "ExtraProps{" +
                 "protectedFlowCount=" + protectedFlowCount +
                 ", unprotected=" + unprotected +
                 ", dropped=" + dropped +
                 ", shared=" + shared +
                 ", talkingToInternet=" + talkingToInternet +
                 ", updatedTs=" + updatedTs +
                 '}';
    }
  }

  /**
   * Marks whether another application was seen on the client side, the server side or both of a
   * connection; the flags start false, and the code here only ever sets them to true.
   */
  public static class ConnectionEnd {

    private boolean server;
    private boolean client;

    public boolean isServer() {
      return server;
    }

    void setServer(boolean server) {
      this.server = server;
    }

    public boolean isClient() {
      return client;
    }

    void setClient(boolean client) {
      this.client = client;
    }

  }

}
