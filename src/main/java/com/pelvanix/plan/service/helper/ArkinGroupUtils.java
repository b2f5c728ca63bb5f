/*
 * Converts plan-level Group objects into denormalized ArkinGroup records. It enforces name,
 * version and size limits on applications and tiers, and keeps their curation info in step with
 * discovery sources. Lookups use two back ends: the config store for stored objects, ids and
 * key-value data, and SearchUtils queries for counts, name checks, discovered apps and member
 * details. Instance methods share the injected data model, search, config store and index helper,
 * plus a PolicyManager loaded at construction that supplies limits and timeouts, with built-in
 * defaults when it is absent. Work on one application can be serialized through a ZooKeeper-backed
 * semaphore with a single permit, keyed by the app's model key.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.analytics.common.AnalyticsGroupSettingStore;
import com.pelvanix.analytics.utils.AnalyticsStoreUtils;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.ApplicationData;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.datacontracts.ApplicationResponseData;
import com.pelvanix.datacontracts.application.UpdateStatus;
import com.pelvanix.datacontracts.plan.Group;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.DirectMembers;
import com.pelvanix.datacontracts.plan.application.MembershipCriteriaUtils;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.appdiscovery.FlowAppPathTagData;
import com.pelvanix.model.appdiscovery.OidPathTag;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.AnaConfigV2;
import com.pelvanix.model.denormalized.AnalyticsGroupSetting;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.CurationInfo;
import com.pelvanix.model.denormalized.CurationInfoSource;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.ArkinGroupConstants;
import com.pelvanix.plan2.ArkinGroupMembershipCache;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.StaleArkinGroupCacheException;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.appsuggestion.PropertyDataProviderResponse;
import com.pelvanix.programs.appsuggestion.QueryPropertyDataProvider;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.groups.arkingroups.ArkinGroupTranslationMetadata;
import com.pelvanix.programs.groups.arkingroups.ArkinGroupTranslationProgram;
import com.pelvanix.programs.subscription.SubscriptionManager;
import com.pelvanix.programs.utils.EventStrategyUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes static converters and checks, which need no state, with instance helpers that depend on
 * the collaborators passed to the constructor. Callers reach those collaborators through the
 * getters near the end rather than building their own.
 */
public class ArkinGroupUtils {

  /**
   * Used to expand object types into their subtypes and to look up display names such as the
   * singular name used in search queries.
   */
  private DataModel dataModel;
  private SearchUtils searchUtils;
  private ConfigStore configStore;
  private IndexOpsHelper indexOpsHelper;
  /**
   * Injected so a caller can route this helper's log lines into its own logger; the shorter
   * constructor supplies one named after this class.
   */
  private Logger logger;
  /**
   * Loaded once from system properties in the constructor; every limit and timeout getter checks
   * it for null and falls back to a constant default.
   */
  private PolicyManager policyManager;
  /**
   * Holds GENERIC_VM and every type the data model expands it to, so checkTierLimits can count any
   * VM flavour as a VM member with a single set lookup.
   */
  private Set<ObjectType> vmObjectTypes;

  /**
   * Main constructor; it can throw because loading the policy manager and expanding the VM types
   * both call into external code.
   */
  public ArkinGroupUtils(
      DataModel dataModel,
      SearchUtils searchUtils,
      ConfigStore configStore,
      IndexOpsHelper indexOpsHelper,
      Logger logger)
      throws Exception {
    this.dataModel = dataModel;
    this.searchUtils = searchUtils;
    this.configStore = configStore;
    this.indexOpsHelper = indexOpsHelper;
    this.logger = logger;
    // Policy values are read through this instance from then on; it is not reloaded if system
    // properties change later.
    this.policyManager = PolicyManager.loadFromSystemProperties(configStore);
    // Computed once here so the per-member type checks in checkTierLimits do not expand the type
    // tree again.
    this.vmObjectTypes = Sets.newHashSet(dataModel.expandTypes(ObjectType.GENERIC_VM));
  }

  public ArkinGroupUtils(
      DataModel dataModel,
      SearchUtils searchUtils,
      ConfigStore configStore,
      IndexOpsHelper indexOpsHelper)
      throws Exception {
    // Delegates to the main constructor with a logger named after this class, so both constructors
    // build the same state.
    this(dataModel, searchUtils, configStore, indexOpsHelper, LoggerFactory.getLogger(ArkinGroupUtils.class));
  }

  /**
   * Converts PlanV2 {@link Group} to Denorm {@link ArkinGroup}.
   *
   * @param group
   * @return
   * @throws Exception
   */
  public static ArkinGroup.Builder convertToArkinGroup(Group group) throws Exception {
    // Starts from the shared fields built by mapToObject and picks APPLICATION for an Application
    // instance and TIER for any other Group. The built message is merged into a fresh builder so
    // the member lists can still be appended below.
    ArkinGroup.Builder arkinGroup =
        ArkinGroup.newBuilder()
            .mergeFrom(
                mapToObject(
                    group,
                    (group instanceof Application) ? GroupType.APPLICATION : GroupType.TIER)
                    .build());
    // Setting Group Members
    group.getTranslatedVirtualMembers().forEach(member -> arkinGroup.addTranslatedVirtualMembers(
        Reference.toReferenceDO(member.modelKey, member.name)));
    // Member IPs are kept apart from virtual members; each is stored as a ReferenceDO holding the
    // model key and display name.
    group.getTranslatedMemberIps().forEach(member -> arkinGroup.addTranslatedMemberIp(
        Reference.toReferenceDO(member.modelKey, member.name)));


    // Setting Tier in App
    if (group instanceof Application) {
      ((Application) group).getTiers().forEach(tier -> {
        // Each tier becomes a subgroup reference on the application's group definition, and the
        // tier's own translated members are rolled up onto the application. An app with tiers A (2
        // VMs) and B (1 VM) and no members of its own ends with 3 virtual members.
        arkinGroup.getGroupDefBuilder()
            .addSubGroup(Reference.toReferenceDO(tier.getId(), tier.getName())).build();
        // Tier members are appended without de-duplication, so a member shared by two tiers
        // appears twice in the app's repeated field.
        tier.getTranslatedVirtualMembers().forEach(member -> arkinGroup
            .addTranslatedVirtualMembers(Reference.toReferenceDO(member.modelKey, member.name)));
        tier.getTranslatedMemberIps().forEach(member -> arkinGroup
            .addTranslatedMemberIp(Reference.toReferenceDO(member.modelKey, member.name)));
      });
    }

    // Returned as a builder so callers can still set more fields before building and storing.
    return arkinGroup;
  }


  /**
   * Tells if provided filter is valid for apps or not
   *
   * @param request
   * @return {@code true} if filter is valid else return {@code false}
   */
  public static boolean isValidUpdateFilter(ApplicationReqParams request) {
    // Only a non-empty filter list can make the request invalid; null or empty filters pass.
    if (NullOrEmpty.isFalse(request.updateFilters)) {
      // True only when the list holds exactly one entry and it is UPDATED. A list of [UPDATED,
      // NO_CHANGE] gives false here and the request stays valid.
      boolean isOnlyUpdate = (request.updateFilters.size() == 1)
          && request.updateFilters.contains(UpdateStatus.UPDATED.name());
      // An UPDATED-only filter needs discovered app managers to match against; getFilterExpression
      // adds the UPDATED clause only when managers are given, so without them nothing would narrow
      // the result.
      if (isOnlyUpdate && NullOrEmpty.isTrue(request.discoveredAppManagers)) {
        return false;
      }
    }
    // Every other combination, including no filters at all, is accepted.
    return true;
  }

  /**
   * Model keys of the flow based and ServiceNow app managers present at the given time.
   */
  public static List<String> getValidDiscoveredAppManagers(int customerId,
      ConfigStore store, long timestamp)
      throws ExecutionException, InterruptedException {
    // Manager keys are appended in a fixed order: flow-based managers first, then ServiceNow
    // managers.
    List<String> finalMgrList = new ArrayList<>();
    // Lists the canonical ids of the FLOW_BASED_APP_MANAGER type that exist at the given timestamp
    // for the customer; get() blocks until the config store answers.
    Iterable<ModelKey.WithTime> fbadManagers = ConfigStoreUtils.retrieveAllIdsAt(store,
        BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.FLOW_BASED_APP_MANAGER.getNumber(), timestamp, customerId).get();
    if (NullOrEmpty.isFalse(fbadManagers)) {
      fbadManagers.forEach(e -> finalMgrList.add(e.getKey()));
    }
    // Same lookup for SNOW_MANAGER objects; a null or empty result from either call just adds
    // nothing.
    Iterable<ModelKey.WithTime> snowManagers = ConfigStoreUtils.retrieveAllIdsAt(store,
        BaseCoreEntity.PropertyName._canonical.name(),
        ObjectType.SNOW_MANAGER.getNumber(), timestamp, customerId).get();
    if (NullOrEmpty.isFalse(snowManagers)) {
      snowManagers.forEach(e -> finalMgrList.add(e.getKey()));
    }
    // Returns an empty list when neither manager type has any ids at that time.
    return finalMgrList;
  }

  /**
   * Converts the plan-level discovery infos of a group into their denorm form and preserves their
   * order.
   */
  public List<DiscoveryInfo> getDiscoveryInfos(Group group) {
    List<DiscoveryInfo> discoveryInfos = new ArrayList<>();
    // A null group or one without discovery infos yields an empty list, never null.
    if (group != null && NullOrEmpty.isFalse(group.getDiscoveryInfos())) {
      group.getDiscoveryInfos().forEach(t -> discoveryInfos
          .add(com.pelvanix.datacontracts.plan.DiscoveryInfo.convertToDenorm(t)));
    }
    return discoveryInfos;
  }

  /**
   * Converts V2 {@link Group} to base denorm class which can be updated across common,
   * ArkinApplications and Tiers
   *
   * @param group
   * @return
   * @throws Exception
   */
  public static ArkinGroup.Builder mapToObject(Group group, GroupType groupType) throws Exception {
    // Fills only the fields shared by applications and tiers: name, key, type, search tag, group
    // definition and basic info. Member lists and subgroups are left to the caller.
    ArkinGroup.Builder builder = ArkinGroup.newBuilder();
    builder.setName(group.getName());
    // Prefers the model key and falls back to the id; when both are null no model key is set on
    // the builder.
    if (group.getModelKey() != null) {
      builder.setModelKey(group.getModelKey());
    } else if (group.getId() != null) {
      builder.setModelKey(group.getId());
    }
    // The caller chooses the type; convertToArkinGroup passes APPLICATION or TIER depending on the
    // runtime class.
    builder.setGroupType(groupType);
    // The name is added as a search tag so the group can be found by name.
    builder.addSearchTags(group.getName());
    // Denorm GroupDef
    ArkinGroupDef.Builder groupDef = ArkinGroupDef.newBuilder();
    // The parent reference is copied only when present; otherwise the group definition has no
    // parent.
    if (group.getParent() != null) {
      groupDef.setParent(LiteReference.toReferenceDO(group.getParent()));
    }
    // Membership criteria are converted to their denorm form in bulk through
    // MembershipCriteriaUtils.
    groupDef.addAllCriteria(MembershipCriteriaUtils.toDenorm(group.getCriteria()));

    // Check for Direct members
    // TODO handle VirtualIPs
    if (group.getDirectMembers() != null) {
      // Kubernetes, VM and physical-IP direct members are merged into one list before conversion.
      List<LiteReference> refs = new ArrayList<>();
      refs.addAll(group.getDirectMembers().getK8s());
      refs.addAll(group.getDirectMembers().getVms());
      refs.addAll(group.getDirectMembers().getPhysicalIps());
      // Collecting into a set collapses equal ReferenceDOs, so a member listed twice across the
      // three lists is stored once. Set iteration order also means the stored order may differ
      // from the input order.
      Set<ReferenceDO> directMembers =
          refs.stream().map(LiteReference::toReferenceDO).collect(Collectors.toSet());
      groupDef.addAllDirectMember(directMembers);
    }

    builder.setGroupDef(groupDef);

    // Denorm Basic Info
    BasicInfo.Builder basicInfo = BasicInfo.newBuilder();
    // Every BasicInfo field gets a default when info or the field is missing: empty string for
    // text and -1 for the two timestamps. For example, a group with no info object ends with
    // creator "" and creation time -1.
    basicInfo
        .setCreatedBy(group.getInfo() != null && group.getInfo().getCreatedBy() != null? group.getInfo().getCreatedBy(): "")
        .setLastModifiedBy(group.getInfo() != null && group.getInfo().getLastModifiedBy() != null? group.getInfo().getLastModifiedBy(): "")
        .setCreationTimestamp(group.getInfo() != null && group.getInfo().getCreationTimestamp() != null? group.getInfo().getCreationTimestamp(): -1l)
        .setLastModifiedTimestamp(
            group.getInfo() != null && group.getInfo().getLastModifiedTimestamp() != null? group.getInfo().getLastModifiedTimestamp(): -1l)
        .setDescription(group.getInfo() != null && group.getInfo().getDescription() != null? group.getInfo().getDescription(): "")
        .setName(group.getInfo() != null && group.getInfo().getName() != null? group.getInfo().getName() : "");
    // Info is built and attached last, after the group definition is already set on the builder.
    builder.setInfo(basicInfo.build());
    return builder;
  }

  /**
   * Checks for duplicate entities and returns modelKey of existing entity, If no entity with this name exist then
   * returns newly created modelKey.
   *
   * @param ot
   * @param name
   * @param customerId
   * @param mk on QUERY it would be null
   * @return
   * @throws Exception
   */
  public Pair<ModelKey, Boolean> checkExistence(ObjectType ot, String name, int customerId, String mk)
      throws Exception {

    // Searches by name first; the result decides between reusing the passed key, creating a new
    // one, or failing.
    Set<ModelKey> existingMksForName = getModelKeysForName(ot, name, customerId);

    // For QUERY call
    if (NullOrEmpty.isTrue(mk)) {
      // With no key passed, the name must be unused. A new key is then created with a random seed,
      // so each call gets a distinct id.
      if (NullOrEmpty.isTrue(existingMksForName)) {
        logger.info("No other entity exist for name {} and ot {}", name, ot);
        // The Boolean in the returned pair is the status flag that getOrCreateKey passes through
        // from the config store.
        return getOrCreateKey(ot, null, name, customerId, true);
      }
    } else {
      // With a key passed and no other object holding the name, the passed key is returned with
      // false.
      if (NullOrEmpty.isTrue(existingMksForName)) {
        logger.info("No other entity exist for name {} and ot {}", name, ot);
        // ModelKey.create parses the key string as given; the config store is not asked for an id
        // here.
        return Pair.of(ModelKey.create(mk), false);
      } else if (existingMksForName.size() == 1 && mk
          .equals(existingMksForName.iterator().next().getKey())) {
        logger.info("Current modelKey {} is equal to found modelKey for name {} and ot {}",
            mk, name, ot);
        // A rename to the same name, or a save with no name change, finds exactly one hit: the
        // object itself. It passes without error.
        return Pair.of(ModelKey.create(mk), false);
      }
    }

    // Reached in every remaining case: the name is taken with no key passed, taken by a different
    // object, or matched by more than one object.
    logger.error("Duplicate modelKeys {} found for mk {} , name {}, ot {}",
        existingMksForName, mk, name, ot);
    ObjectInfo objectInfo = dataModel.getTypeInfo(ot);
    String displayName = "";
    if (objectInfo != null) {
      displayName = objectInfo.getSingularName();
    } else {
      displayName = ot.name();
    }

    // The error carries a localization key built from the template and the name, so the caller can
    // render the message in the user's locale.
    String msgKey = I18nUtil
        .getJsonKey(ErrorCodes.ArkinEntityErrorCode.DUPLICATE_NAME.getErrorTemplate(), name);
    throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.DUPLICATE_NAME);
  }

  /**
   * Checks if number of tiers for an application is zero. As application should have at least one
   * tier if passed in request.
   *
   * @param tierCount
   * @param key
   */
  public void checkZeroTieredApp(int tierCount, String key) {
    // Only a count of exactly zero fails; negative counts are not checked here.
    if (tierCount == 0) {
      // The English message goes to the log, while the thrown exception carries a JSON key so the
      // message can be localized later.
      String msg = I18nUtil
          .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
              ErrorCodes.ArkinEntityErrorCode.ZERO_TIERED_APPLICATION
                  .getErrorTemplate(), key);
      logger.error(msg);
      String msgKey = I18nUtil
          .getJsonKey(ErrorCodes.ArkinEntityErrorCode.ZERO_TIERED_APPLICATION.getErrorTemplate(), key);
      throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.ZERO_TIERED_APPLICATION);
    }
  }


  /**
   * @param customerId @return Map containing list of application mks from system and their
   * corresponding names
   */
  public Map<ModelKey, String> getAppNamesFromConfigStore(int customerId) throws Exception {
    // The tracker records the overall time and the two remote phases separately, so the log line
    // shows where the time was spent.
    TimeTracker timeTracker = new TimeTracker();
    timeTracker.start("getAppNamesFromConfigStore");
    timeTracker.start("getModelKeys");
    // 561: application object type
    Iterable<ModelKey.WithTime> mksWithTime = ConfigStoreUtils.retrieveAllIdsAt(configStore,
        BaseCoreEntity.PropertyName._denorm.name(), ObjectType.ARKIN_APPLICATION_VALUE,
        0,
        customerId).get();
    timeTracker.stop("getModelKeys");
    // Duplicate keys from the id listing collapse here before the name lookup.
    Set<ModelKey> appKeys = new HashSet<>();
    // Only the model key is kept; the timestamp of each entry is dropped.
    mksWithTime.forEach(withTime -> appKeys.add(withTime.getModelKey()));
    timeTracker.start("getNamesForKeys");
    // Get name for mks
    List<Pair<ModelKey, String>> nameMKs = ConfigStoreUtils.getNamesForKeys(appKeys, 0, configStore);
    timeTracker.stop("getNamesForKeys");
    //Map containing {@Link ModelKey} with their Name
    Map<ModelKey, String> map = nameMKs.stream()
        .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));
    // The overall timer is stopped only after the map is built, so the conversion is included in
    // the total.
    timeTracker.stop("getAppNamesFromConfigStore");
    logger.info("CheckName Timetracker : {}", timeTracker.toString());
    return map;
  }

  /**
   * Get model keys corresponding to the name of a certain object type
   *
   * @param customerId
   * @return Set of model key
   */
  public Set<ModelKey> getModelKeysForName(ObjectType ot, String name, int customerId)
      throws Exception {
    // A null type info would fail at the singular-name lookup below, so the type must be known to
    // the data model.
    ObjectInfo objectInfo = dataModel.getTypeInfo(ot);
    // The context asks for model keys only, with no facets and no implicit sort, which keeps the
    // search response small for this existence check.
    QueryContext context = QueryContext.create(DateTimeZone.UTC);
    context.setQuerySource(QueryContext.QuerySource.PROGRAM);
    context.setDisableImplicitSort(true);
    context.setIncludeFacets(false);
    context.setIncludeModelKeyOnly(true);
    // The name is escaped for a single-quoted literal. For type singular name "Application" and
    // name O'Neil the query becomes: Application where name = 'O\'Neil'.
    String query = String.format("%s where name = '%s'",
        objectInfo.getSingularName(), escapeQuoted(name));
    DocIds elements = SearchUtils.queryResultToDocIds(
        searchUtils.runSearch(customerId, query, Collections.emptySet(), context)).get();
    // An empty set means no object of that type has the exact name.
    return DocIds.toMksSet(elements);
  }

  /**
   * Add/Update objectcs in elastic search
   *
   * @param modelKey
   * @param propertyGroup
   * @param ts
   * @return
   * @throws Exception
   */
  public boolean indexObject(ModelKey modelKey, BaseCoreEntity.PropertyName propertyGroup, long ts)
      throws Exception {
    // Thin pass-through to IndexOpsHelper for a single model key at one timestamp.
    return indexOpsHelper.indexObject(modelKey, propertyGroup, ts);
  }

  /**
   * Add/Update objects in elastic search
   */
  public boolean indexObjects(List<ModelKey> modelKeys, BaseCoreEntity.PropertyName propertyGroup,
      long ts)
      throws Exception {
    // The end timestamp is Long.MAX_VALUE, so the indexed range runs from ts with no upper bound.
    return indexOpsHelper.indexObjects(modelKeys, propertyGroup, ts, Long.MAX_VALUE);
  }

  /**
   * delete objects in elastic search
   */
  public boolean deleteObjects(List<ModelKey> modelKeys, BaseCoreEntity.PropertyName propertyGroup,
      long startTs, long endTs) throws Exception {
    // Uses the same indexObjects call as indexObjects, but with a caller-supplied end timestamp
    // instead of an open end.
    return indexOpsHelper.indexObjects(modelKeys, propertyGroup, startTs, endTs);
  }

  /**
   * delete an object from elastic search
   */
  public boolean deleteObject(ModelKey modelKey, BaseCoreEntity.PropertyName propertyGroup, long startTs,
      long endTs) throws Exception {
    // Single-key version of deleteObjects; it passes the start and end timestamps straight to
    // IndexOpsHelper.indexObject.
    return indexOpsHelper.indexObject(modelKey, propertyGroup, startTs, endTs);
  }

  /**
   * Refresh elastic search property.
   *
   * @param customerId
   * @param esClient
   * @param propertyName
   */
  public void refreshIndexForProperty(int customerId, ESClient esClient, String propertyName) {
    // The property name is logged before the refresh, so a failure in the refresh can be traced to
    // the property.
    logger.info("Refreshing index for " + propertyName);
    IndexOpsHelper.refreshIndex(customerId, esClient, propertyName, logger);
  }

  /**
   * Delete Analytics Group Setting and threshold if present.
   *
   * @param esClient
   * @param settingMk
   * @param user
   * @param shouldIndex
   * @throws Exception
   */
  public void deleteAnalyticsGroupSetting(ESClient esClient, ModelKey settingMk, String user,
      boolean shouldIndex)
      throws Exception {
    // A null setting key is treated as nothing to delete.
    if (settingMk == null) {
      return;
    }
    // A new store wrapper is built on each call around the shared config store.
    AnalyticsGroupSettingStore settingStore = new AnalyticsGroupSettingStore(configStore);
    AnalyticsGroupSetting groupSetting = settingStore.fetchGroupSetting(settingMk);
    // A key that no longer resolves to a setting is skipped silently; its thresholds cannot be
    // found without it.
    if (groupSetting == null) {
      return;
    }
    // Thresholds referenced by the setting are removed first, so the setting is deleted only after
    // its thresholds succeed; an exception in between leaves the setting in place.
    List<ReferenceDO> configToDelete = groupSetting.getThresholdRefList();
    // The same user and indexing flag flow into each threshold deletion.
    deleteThresholdConfigs(esClient, configToDelete, user, shouldIndex);
    // Delete the analytics Settings
    settingStore.deleteGroupSetting(settingMk);
  }

  /**
   * Delete thresholds
   *
   * @param esClient
   * @param configToDelete
   * @param user
   * @param shouldIndex
   * @throws Exception
   */
  public void deleteThresholdConfigs(ESClient esClient,
      Iterable<ReferenceDO> configToDelete, String user, boolean shouldIndex) throws Exception {
    // Built before the empty check, so it is created even when there is nothing to delete.
    AnalyticsStoreUtils analyticsStoreUtils = new AnalyticsStoreUtils(configStore, indexOpsHelper,
        esClient);
    // Null or empty input deletes nothing and does not read the policy.
    if (NullOrEmpty.isFalse(configToDelete)) {
      // The retention days come from policy once per call and apply to every threshold in the
      // batch.
      long deleteDays = getAnalyticsDeleteDaysPolicy();
      for (ReferenceDO thRef : configToDelete) {
        logger.warn("Deleted the thresholds with model key {}", thRef.getModelKey());
        ModelKey configMk = new ModelKey(thRef.getModelKey());
        AnaConfigV2 configDO = analyticsStoreUtils.getThresholdConfig(configMk);
        // Subscriptions tied to the threshold are removed before the threshold itself. The
        // customer id for that removal comes from the threshold's key, not from a parameter.
        if (configDO.getSubsMkCount() != 0) {
          SubscriptionManager.remove(configMk.getCustomerId(), user,
              Sets.newHashSet(configDO.getSubsMkList()), configStore);
        }
        // Deletes the threshold configuration using the policy's retention days and the caller's
        // indexing flag.
        analyticsStoreUtils.deleteThConfig(configMk, deleteDays, shouldIndex);
      }
    }
  }

  /**
   * Get analytics delete day policy
   *
   * @return
   */
  public long getAnalyticsDeleteDaysPolicy() {
    // Customer 0 is used, so this reads the system-wide analytics value and defaults to 29 days
    // when unset.
    return policyManager
        .getSystemValue(0,
            IPolicyManager.NAMESPACE.ANALYTICS.value,
            IPolicyManager.PROPERTY.ANALYTICS_DEFINITION_DELETE_TIME.value, 29L);
  }

  public long getAppBulkTaskTimeOutInSec(int customerId) {
    // Per-customer value with a default of 900 seconds (15 * 60).
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.TASK_PROGRESS.value,
        IPolicyManager.PROPERTY.APP_BULK_TASK_TIME_OUT_IN_SEC.value, 15 * 60L);
  }

  public int getAppBulkActionConcurrency(int customerId) {
    // Policy values are longs; the default of 1 means bulk actions run one at a time unless policy
    // raises it.
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.TASK_PROGRESS.value,
        IPolicyManager.PROPERTY.APPLICATION_BULK_ACTION_CONCURRENCY.value, 1L).intValue();
  }

  /**
   * get arkingroup from model key
   *
   * @param modelKey
   * @return
   * @throws Exception
   */
  public ArkinGroup getArkinGroup(ModelKey modelKey) throws Exception {
    // Reads the group as of the current clock time.
    return getArkinGroup(modelKey, Clock.instance().getCurrentTimeMillis());
  }

  /**
   * Get ArkinGroup before time
   *
   * @param modelKey
   * @param time
   * @return
   * @throws Exception
   */
  public ArkinGroup getArkinGroup(ModelKey modelKey, long time) throws Exception {
    // Reads the denorm ArkinGroup valid at the given time and blocks on the async call. Callers
    // such as versionCheck and updateAppMembers test the result for null.
    return ConfigStoreUtils
        .<ArkinGroup>retrieveDenormObjectAsync(configStore, modelKey, ArkinGroup.newBuilder(), time).get();
  }

  /**
   * Create new id for given tier
   *
   * @param objectType
   * @param pid parent id
   * @param id
   * @param addRandomSeed should add random seed
   * @return @throws Exception
   */
  public Pair<ModelKey, Boolean> getOrCreateKey(
      ObjectType objectType,
      ModelKey pid,
      String id,
      int customerId,
      boolean addRandomSeed)
      throws Exception {
    // Blocking wrapper; exceptions from the future surface as ExecutionException from get().
    return getOrCreateKeyAsync(objectType, pid, id, customerId, addRandomSeed).get();
  }

  /**
   * Asynchronously get or create a ModelKey
   *
   * @param objectType object type
   * @param pid parent id
   * @param id local id
   * @param customerId The customer id
   * @param addRandomSeed add random seed to local id and parent id
   * @return The future of the ModelKey that should notify the caller when the ModelKey is ready
   */
  public ListenableFuture<Pair<ModelKey, Boolean>> getOrCreateKeyAsync(
      ObjectType objectType, ModelKey pid, String id, int customerId, boolean addRandomSeed) {
    // The guid names the object to the id allocator: type, optional parent and local id, plus a
    // random UUID when requested. Without the seed, the same inputs give the same guid, for
    // example [ARKIN_TIER]-[pk]-[web]-[], so repeated calls map to the same object id.
    String guid =
        pid == null
            ? String.format(
            "[%s]-[%s]-[%s]",
            objectType.name(), id, addRandomSeed ? UUID.randomUUID().toString() : "")
            : String.format(
            "[%s]-[%s]-[%s]-[%s]",
            objectType.name(), pid, id, addRandomSeed ? UUID.randomUUID().toString() : "");
    logger.info(
        "OT {} PID {} ID {} add random {} GUID {}", objectType, pid, id, addRandomSeed, guid);
    // The config store returns the numeric object id together with a status flag for this guid.
    ListenableFuture<Pair<Long, Boolean>> oidFuture =
        configStore.getOrCreateObjectIdWithStatus(customerId, guid);
    // The numeric id is combined with the customer and the type number into a ModelKey. The direct
    // executor runs this light mapping on the thread that completes the future.
    return Futures.transform(
        oidFuture,
        oidStatus -> {
          Pair<Long, Boolean> status = oidStatus;
          ModelKey mk =
              ModelKey.create(customerId, objectType.getNumber(), status.getKey());
          return Pair.of(mk, status.getRight());
        },
        MoreExecutors.directExecutor());
  }

  /**
   * Checks no duplicated application name with current application modelKey.
   *
   * @param customerId
   * @param appName
   * @param appMk
   * @throws Exception
   */
  public Pair<ModelKey, Boolean> checkDuplicateName(int customerId, String appName, String appMk)
      throws Exception {
    // Application-specific form of checkExistence; an empty appMk means a new app and creates a
    // fresh key when the name is free.
    Pair<ModelKey, Boolean> status = checkExistence(ObjectType.ARKIN_APPLICATION, appName,
        customerId, appMk);
    return status;
  }

  /**
   * Get maximum application limit from PolicyManager and check whether the current number of
   * applications has reached this limit.
   *
   * @param customerId
   */
  public void checkMaxAppLimits(int customerId) throws Exception {
    // The limit is read before counting, so the policy value at call time applies.
    int maxApplication = getMaxApplication(customerId);

    // Get Current Application Limit
    if (
        searchUtils.getSearchCountResult(customerId, "Application",
            QueryContext.QuerySource.PROGRAM) >= maxApplication) {
      // The check uses >=, so with a limit of 100 and 100 apps already saved the next create is
      // rejected. The current count is not in the message; it is only in the log line as the
      // limit.
      String msg = I18nUtil
          .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
              ErrorCodes.ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED.getErrorTemplate());
      logger.error("{}. Current limit is {}", msg, maxApplication);
      // Unlike the other limit errors, this key is the raw template and takes no arguments.
      String msgKey = ErrorCodes.ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED.getErrorTemplate();
      throw new ArkinEntityException(msgKey,
          ErrorCodes.ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED);
    }
  }

  /**
   * Execute the application manipulation tasks
   *
   * @param appMk
   * @param distributedSemaphoreTask
   * @param <T>
   * @return same value from the task
   * @throws Exception
   */
  public <T> T lockAndExecuteAppTask(
      ModelKey appMk, DistributedSemaphore.DistributedSemaphoreTask<T> distributedSemaphoreTask)
      throws Exception {
    // Uses this instance's logger and turns a lock timeout into a CONCURRENT_ACCESS error; any
    // other exception passes through unchanged.
    try {
      return lockAndExecuteAppTask(appMk, distributedSemaphoreTask, logger);
    } catch (DistributedSemaphore.PermitAcquisitionTimeoutException exception) {
      // The message is looked up by its error-code key in the response message bundle and used as
      // the exception text.
      String localizedError =
          I18nUtil.getMessage(
              I18nComponent.RESP_MESGS,
              "ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS");
      logger.info(
          "Failed to perform operation on application because of error : {}",
          localizedError,
          exception);
      // The original timeout exception is logged but not chained as the cause of the new
      // exception.
      throw new ArkinEntityException(localizedError, ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS);
    }
  }

  /**
   * Execute the application manipulation task using the provided logger.
   *
   * @param appMk
   * @param distributedSemaphoreTask
   * @param logger
   * @param <T>
   * @return
   * @throws Exception
   */
  public <T> T lockAndExecuteAppTask(
      ModelKey appMk,
      DistributedSemaphore.DistributedSemaphoreTask<T> distributedSemaphoreTask,
      Logger logger)
      throws Exception {
    // Tasks from the SAMZA service use the shorter default of 3 seconds; every other service uses
    // the REST timeout, 6 seconds by default. Both can be overridden per customer by policy.
    int permitTimeoutMs = distributedSemaphoreTask.getContext().getService()
        == DistributedSemaphoreContext.Service.SAMZA
        ? getPermitAcquisitionTimeoutMs(appMk.getCustomerId())
        : getPermitAcquisitionTimeoutRestMs(appMk.getCustomerId());
    // The ZooKeeper connection string for the lock is taken from the Elasticsearch indexer
    // configuration that the config store's ES client uses.
    ESIndexerConfig esIndexerConfig =
        ConfigIndexerFactory.getOrCreateEsClient(configStore).getConfig();
    // A single permit on a path derived from the app key means only one task per application runs
    // at a time across processes.
    DistributedSemaphore lock =
        DistributedSemaphore.create(
            logger,
            esIndexerConfig.getZookeeperConnectionString(),
            getAppLockPath(appMk),
            1,
            permitTimeoutMs);
    // Returns whatever the task returns; the semaphore handles acquiring and releasing the permit
    // around it.
    return lock.run(distributedSemaphoreTask);
  }

  private String getAppLockPath(ModelKey appMk) {
    // The path joins customer id, object type and object id with the platform file separator, for
    // example 7/561/42 on a Unix-like host. Apps of different customers therefore never share a
    // lock.
    return String.valueOf(appMk.getCustomerId())
        + File.separator
        + appMk.getObjectType()
        + File.separator
        + appMk.getObjectId();
  }

  /**
   * Checks if user uses latest version of the application for any modification.
   *
   * @param version : last known version of user
   * @param appMk
   * @throws Exception
   */
  public void versionCheck(Long version, ModelKey appMk) throws Exception {

    // A null version means the caller did not send one, and the check is skipped.
    if (version == null) {
      return;
    }
    // Loads the group at the current time, one config-store read per check.
    ArkinGroup group = getArkinGroup(appMk);
    // A version older than the stored last-modified timestamp is stale. For example, version 1000
    // against stored 1500 throws, while 1500 or later passes. A missing group passes.
    if ((group != null) && (version < group.getInfo().getLastModifiedTimestamp())) {
      String localizedError =
          I18nUtil.getMessage(
              I18nComponent.RESP_MESGS,
              "ErrorCodes.ArkinEntityErrorCode.STALE_VERSION");
      logger.info("localizedError : {}", localizedError);
      throw new ArkinEntityException(localizedError, ErrorCodes.ArkinEntityErrorCode.STALE_VERSION);
    }
  }

  /**
   * Get Current {@link Application} Count.
   *
   * @param customerId
   * @return number of apps present in system
   * @throws Exception
   */
  public int getCurrentApplicationCount(int customerId) throws Exception {
    // Counts through a search for "Application" under the program query source, the same count
    // checkMaxAppLimits compares with the limit.
    return searchUtils
        .getSearchCountResult(customerId, "Application", QueryContext.QuerySource.PROGRAM);
  }

  /**
   * Counts all tiers in a customer and compare that count with limit provided in policy and throw
   * error if tier count crosses policy limit.
   *
   * @param tiersToCreate : New tiers present in any request
   * @param customerId
   * @param notCreatedTiers
   */
  public void checkTierLimits(Set<ArkinGroup.Builder> tiersToCreate, int customerId,
      int notCreatedTiers, String appName)
      throws Exception {

    // Get total tier limit from policy manager
    int totalTierLimit = getTotalTierLimitFromPolicy(customerId);

    // get max tiers per application from policy and check if current tiers
    // are crossed that limit or not

    int maxTierPerAppLimit = getMaxTierPerAppLimitFromPolicy(customerId);

    // Get max members per application from policy and check if current members
    // are crossed that limit or not
    int maxMembersPerApp = getMaxMembersPerApp(customerId);
    // IPs are counted from the translated IP lists; VMs and Kubernetes services from the
    // translated virtual members.
    int ipSize = 0;
    int vmSize = 0;
    int k8sSize = 0;
    // Only the tiers passed in are counted, not tiers already stored for the app.
    for (ArkinGroup.Builder newTier : tiersToCreate) {
      ipSize += newTier.getTranslatedMemberIpList().size();
      for (ReferenceDO referenceDO : newTier.getTranslatedVirtualMembersList()) {
        // The member's type is read from its model key; no lookup is made.
        ModelKey mk = ModelKey.create(referenceDO.getModelKey());
        // Kubernetes services are counted by exact type number.
        if (mk.getObjectType() == ObjectType.KUBERNETES_SERVICE.getNumber()) {
          k8sSize++;
        }
        // VMs are counted by membership in the expanded GENERIC_VM type set. The two checks are
        // separate ifs, so a type in both would be counted twice.
        if (vmObjectTypes.contains(ObjectType.valueOf(mk.getObjectType()))) {
          vmSize++;
        }
      }
    }

    // IPs and virtual members have separate budgets under the same limit. With 3 IPs, 2 VMs and 1
    // service the larger side is max(3, 3) = 3; it fails only if 3 exceeds the limit.
    if ((Math.max(ipSize, vmSize + k8sSize)) > maxMembersPerApp) {
      String msg = I18nUtil
          .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
              ErrorCodes.ArkinEntityErrorCode.MAX_MEMBERS_PER_APP.getErrorTemplate(), appName);
      logger.error("{}. Current limit is {}", msg, maxMembersPerApp);
      String msgKey = I18nUtil.getJsonKey(
          ErrorCodes.ArkinEntityErrorCode.MAX_MEMBERS_PER_APP.getErrorTemplate(), appName);
      throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.MAX_MEMBERS_PER_APP);
    } else if (tiersToCreate.size() > maxTierPerAppLimit) {
      // Reached only when the member check passed; the number of tiers in the request is compared
      // with the per-app limit.
      String msg = I18nUtil
          .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
              ErrorCodes.ArkinEntityErrorCode.MAX_TIER_PER_APP_LIMIT_EXCEEDED.getErrorTemplate(), appName);
      logger.error("{}. Current limit is {}", msg, maxTierPerAppLimit);
      String msgKey = I18nUtil.getJsonKey(
          ErrorCodes.ArkinEntityErrorCode.MAX_TIER_PER_APP_LIMIT_EXCEEDED.getErrorTemplate(), appName);
      throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.MAX_TIER_PER_APP_LIMIT_EXCEEDED);
    } else if ((searchUtils.getSearchCountResult(customerId, "tiers",
        QueryContext.QuerySource.PROGRAM) + notCreatedTiers)
        > totalTierLimit) {
      // Last check: the customer's current tier count plus the tiers not yet created must stay
      // within the total. With limit 500, 498 tiers and 3 pending, 501 > 500 fails. Only the first
      // failing check throws.
      String msg = I18nUtil
          .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
              ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(), totalTierLimit);
      logger.error("{}. Current limit is {}", msg, totalTierLimit);
      String msgKey = I18nUtil.getJsonKey(
          ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(), totalTierLimit);
      throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED);
    }
  }

  /**
   * Get current tier count
   */
  public int getCurrentTierCount(int customerId) throws Exception {
    // Same count as the total-tier check in checkTierLimits, without the pending tiers added.
    return searchUtils
        .getSearchCountResult(customerId, "tiers", QueryContext.QuerySource.PROGRAM);
  }

  /**
   * Get TotalTier Limit from policy manager
   *
   * @param customerId
   * @return
   */
  public int getTotalTierLimitFromPolicy(int customerId) {
    // The constant default applies when no policy manager exists or the policy has no value.
    int totalTierLimit = ArkinGroupConstants.DEFAULT_TOTAL_TIER_LIMIT;
    // Guards against a missing policy manager; the constructor assigns it, but the field itself is
    // not final.
    if (policyManager == null) {
      return totalTierLimit;
    }
    // Policy values are longs and are narrowed to int here.
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.UI_POLICY.value,
        IPolicyManager.PROPERTY.MAX_TIERS.value, (long) totalTierLimit).intValue();
  }

  /**
   * Get maximum tier per app limit to avoid the app response being too big.
   *
   * @param customerId
   * @return
   */

  public int getMaxTierPerAppLimitFromPolicy(int customerId) {
    // Same pattern as the total limit, under the per-application tier property.
    int maxTierPerAppLimit = ArkinGroupConstants.DEFAULT_MAX_TIER_PER_APP_LIMIT;
    if (policyManager == null) {
      return maxTierPerAppLimit;
    }
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.UI_POLICY.value,
        IPolicyManager.PROPERTY.MAX_TIERS_PER_APPLICATION.value, (long) maxTierPerAppLimit).intValue();
  }

  /**
   * Get max member per app limit to avoid hitting max data blob size.
   *
   * @param customerId
   * @return K8S and VMs (in total) and IP
   */
  public int getMaxMembersPerApp(int customerId) {
    // This limit is compared separately with the IP count and with the VM plus Kubernetes count in
    // checkTierLimits.
    int maxLimit = ArkinGroupConstants.DEFAULT_MAX_MEMBERS_PER_APP;
    if (policyManager == null) {
      return maxLimit;
    }
    return policyManager
        .getSystemValue(customerId, IPolicyManager.NAMESPACE.UI_POLICY.value,
            IPolicyManager.PROPERTY.MAX_MEMBERS_PER_SAVED_APP.value, (long) maxLimit)
        .intValue();
  }

  /**
   * time limit to acquire permit
   *
   * @param customerId
   * @return
   */
  private int getPermitAcquisitionTimeoutMs(int customerId) {
    // default time is 3 seconds
    int timeInMs = 3 * 1000;
    // Default of 3000 ms; it applies to SAMZA-service tasks in lockAndExecuteAppTask.
    if (policyManager == null) {
      return timeInMs;
    }
    return policyManager
        .getSystemValue(customerId, IPolicyManager.NAMESPACE.SAVED_APP_API_POLICY.value,
            IPolicyManager.PROPERTY.PERMIT_ACQUISITION_TIMEOUT_MS.value, (long) timeInMs)
        .intValue();
  }

  /**
   * time limit to acquire permit for saved application services
   *
   * @param customerId
   * @return
   */
  public int getPermitAcquisitionTimeoutRestMs(int customerId) {
    // default time is 6 seconds
    int timeInMs = 6 * 1000;
    // Default of 6000 ms; it applies to every non-SAMZA caller of lockAndExecuteAppTask.
    if (policyManager == null) {
      return timeInMs;
    }
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.SAVED_APP_API_POLICY.value,
        IPolicyManager.PROPERTY.PERMIT_ACQUISITION_TIMEOUT_REST_MS.value, (long) timeInMs)
        .intValue();
  }

  /**
   * Create {@link BasicInfo}
   *
   * @param oldInfo
   * @param name
   * @param user
   * @return
   */
  public BasicInfo createInfo(BasicInfo oldInfo, String name, String user, long time) {
    // Name and last-modified fields always come from the arguments; the creation fields depend on
    // whether an old info exists.
    BasicInfo.Builder newInfo = BasicInfo.newBuilder();
    newInfo.setName(name);
    newInfo.setLastModifiedBy(user);
    newInfo.setLastModifiedTimestamp(time);
    // A new object records the user as creator at the given time, so creation and last
    // modification share one timestamp.
    if (oldInfo == null) {
      newInfo.setCreatedBy(user);
      newInfo.setCreationTimestamp(time);
    } else {
      // On update the original creator and creation time are kept, so they never change after the
      // first save. Description is not carried over.
      newInfo.setCreatedBy(oldInfo.getCreatedBy());
      newInfo.setCreationTimestamp(oldInfo.getCreationTimestamp());
    }
    return newInfo.build();
  }

  /**
   * Check for duplicate tiers in an app
   *
   * @param tiersNamesList
   */
  public void checkForDuplicateTierNameInApp(List<String> tiersNamesList) {
    // Finds the first duplicate, if any, and reports only that one.
    String duplicateTierName;
    // Uses the type's display name when the data model knows it, so the message follows the
    // configured name for tiers.
    if ((duplicateTierName = findDuplicateTier(tiersNamesList)) != null) {
      String tierDisplayName;
      // Get the sysnonmyn of Tier.
      ObjectInfo objectInfo = dataModel.getTypeInfo(ObjectType.ARKIN_TIER);
      // Falls back to the enum constant name when no type info is registered.
      if (objectInfo != null) {
        tierDisplayName = objectInfo.getSingularName();
      } else {
        tierDisplayName = ObjectType.ARKIN_TIER.name();
      }
      // The key carries two arguments, the tier display name and the duplicate name, in that
      // order.
      String msgKey = I18nUtil
          .getJsonKey(ErrorCodes.ArkinEntityErrorCode.TIER_DUPLICATE_NAME_IN_APP.getErrorTemplate(),
              tierDisplayName, duplicateTierName);
      throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.TIER_DUPLICATE_NAME_IN_APP);
    }
  }

  /**
   * Stores Group in config-store Does not trigger indexing
   *
   * @param arkinGroup
   * @param groupKey groupKey to be used to store this group.
   * @return Future (async)
   */
  public ListenableFuture<Void> storeArkinGroupWithoutIndexing(ArkinGroup arkinGroup,
      ModelKey groupKey) {
    // Stores at timestamp 0 with the last flag set to true. The future completes when the write
    // does; callers handle indexing separately.
    return ConfigStoreUtils.storeDenormObjectAsync(configStore, groupKey, arkinGroup, 0, true);
  }

  /**
   * Closes the application member exceeded event
   *
   * @param eventManager
   * @param modelKey
   * @param customerId
   */
  public void closeAppMemberExceededEvent(EventManager eventManager, final String modelKey,
      int customerId) throws Exception {
    // Builds the same bookmark guid that the translation program uses for app events, so the
    // events it raised can be found here.
    String objectGuid = com.pelvanix.query.runner.ArkinGroupUtils
        .getArkinGroupGuid(customerId, ObjectType.ARKIN_APPLICATION, modelKey);
    logger.info("Attempting to close event at bookmark {}", objectGuid);
    // Closes events raised by ArkinGroupTranslationProgram at this bookmark, as of now, with the
    // time-based closing strategy.
    Collection<EventKeyV2> closed = eventManager
        .closeEvents(customerId, ArkinGroupTranslationProgram.class.getSimpleName(),
            objectGuid, Clock.instance().getCurrentTimeMillis(),
            EventStrategyUtils.getTimeBasedClosingStrategy(), true);
    // Logs only when something was closed; an empty result is not an error.
    if (closed.size() > 0) {
      logger.info("Closed event {} for key {} count {}", objectGuid, modelKey, closed.size());
    }
  }


  /**
   * Create or update subgroup curation info for application
   *
   * @param curatedAppRef
   * @param curationInfoBuilder
   * @param prbParameters              value will be used only to create, ignored during update
   * @param discoveryInfos
   * @param storeCurationInfo
   * @return CurationInfo.Builder
   * @throws Exception
   */
  public CurationInfo.Builder createOrUpdateSubGroupCurationInfo(ReferenceDO curatedAppRef,
      Map<String, String> tierMkToNameMap, CurationInfo.Builder curationInfoBuilder,
      Map<ReferenceDO, List<Set<String>>> prbParameters,
      Map<ReferenceDO, List<DiscoveryInfo>> discoveryInfos, List<String> deletedTierMks,
      Boolean storeCurationInfo)
      throws Exception {
    // Runs when there is an app reference with a key, or any discovery infos, or any pattern
    // parameters. Otherwise the method returns null with no side effects.
    if ((curatedAppRef != null && !StringUtils.isEmpty(curatedAppRef.getModelKey()))
        || (!NullOrEmpty.isTrue(discoveryInfos)
        || !NullOrEmpty.isTrue(prbParameters))) {
      // Created per call around the shared config store and index helper.
      CurationInfoUtils curationInfoUtils = new CurationInfoUtils(configStore, indexOpsHelper);

      // A builder passed in, for example from createOrUpdateGroupCurationInfo, is reused so the
      // group and subgroup changes end up in one object.
      if (curationInfoBuilder == null) {
        curationInfoBuilder = curationInfoUtils
            .getOrCreateCurationInfoBuilder(curatedAppRef.getModelKey(), false,
                storeCurationInfo);
      }

      // The lookup was made with create set to false, so an app without stored curation info
      // returns null instead of a new object.
      if (curationInfoBuilder == null) {
        logger
            .warn("Unable to find curation info object for the specified saved application {}",
                curatedAppRef.getModelKey());
        return null;
      }

      // Step 1: Remove deleted Tiers from CurationInfo
      if (NullOrEmpty.isFalse(deletedTierMks)) {
        // Deleted tiers are removed first, so the reset and cleanup below never see them.
        curationInfoUtils
            .deleteSubGroupsFromCurationInfo(curatedAppRef.getModelKey(), curationInfoBuilder,
                deletedTierMks, false);
      }
      // step 2: Reset existing Tiers with discovery info if api call has changed discovery info of
      // Tiers then update the same in curation info else keep as it in previous curation info.
      List<String> existingTiers = curationInfoBuilder.getSubGroupDataList().stream()
          .map(e -> e.getCuratedEntity().getModelKey()).collect(
              Collectors.toList());
      // Resets the tiers that were already present, using the current tier names from the request
      // map.
      if (NullOrEmpty.isFalse(existingTiers)) {
        curationInfoUtils.resetSubGroupCurationInfo(curatedAppRef.getModelKey(), tierMkToNameMap,
            curationInfoBuilder,
            existingTiers, false);
      }

      // step 3 : Clean up all subgroups which doesn't have any sources.
      curationInfoUtils
          .cleanUpSubGroupCurationInfo(curatedAppRef.getModelKey(), curationInfoBuilder, false);


      // Add sub groups list from prb parameters object or from discoveryInfos
      if (NullOrEmpty.isFalse(prbParameters)) {
        // The count is read after cleanup, so any subgroup that still has sources marks an
        // existing pattern-based app. New pattern parameters are then ignored.
        if (curationInfoBuilder.getSubGroupDataCount() != 0) {
          logger.info("Pattern based app is being edited, ignoring any changes to prb parameters");
        } else {
          // On first creation each tier gets curation sources built from its own pattern sets,
          // typed as CUSTOM_PATTERN.
          for (Map.Entry<ReferenceDO, List<Set<String>>> entry : prbParameters.entrySet()) {
            // Each set of strings in the tier's list becomes its own source entry.
            List<CurationInfoSource> curationInfoSources = CurationInfoUtils
                .createCurationInfoSources(entry.getValue(), DiscoverySource.Type.CUSTOM_PATTERN);
            curationInfoUtils.addUpdateCurationInfoData(entry.getKey(), true,
                CurationInfoSource.STATUS.NO_CHANGE,
                curationInfoSources, curationInfoBuilder);
          }
        }
      } else {
        // Without pattern parameters, each tier's discovery infos are added as new sources; a null
        // map is treated as empty.
        for (Map.Entry<ReferenceDO, List<DiscoveryInfo>> entry : CollectionUtils
            .emptyIfNull(discoveryInfos).entrySet()) {
          for (DiscoveryInfo discoveryInfo : entry.getValue()) {
            // these are new groups
            logger.info("New tier being added, hence add new curation Info");
            // The source keeps the discovery source reference, the source group and the source
            // type, starting with status NO_CHANGE.
            CurationInfoSource curationInfoSource = curationInfoUtils
                .createCurationInfoSource(discoveryInfo.getSource().getSource(),
                    discoveryInfo.getSourceGroup(), CurationInfoSource.STATUS.NO_CHANGE,
                    discoveryInfo.getSource().getType());
            curationInfoUtils
                .addUpdateCurationInfoData(entry.getKey(), true, CurationInfoSource.STATUS.NO_CHANGE,
                    curationInfoSource, curationInfoBuilder);
          }
        }
      }
      // Stored only when asked; with false the caller must store the returned builder.
      if (storeCurationInfo) {
        curationInfoUtils.storeCurationInfo(curationInfoBuilder.build());
      }
      // The same builder is returned, modified in place, so a builder passed in also reflects
      // these changes.
      return curationInfoBuilder;
    }
    // Also returned when none of the entry conditions hold.
    return null;
  }

  /**
   * Create or update curation info for application.
   *
   * @param curatedAppRef
   * @param discoveryInfos
   * @param prbParameters
   * @param isNewApp
   * @throws Exception
   */
  public CurationInfo.Builder createOrUpdateGroupCurationInfo(ReferenceDO curatedAppRef,
      List<DiscoveryInfo> discoveryInfos, List<Set<String>> prbParameters, boolean isNewApp,
      boolean storeCurationInfo) throws Exception {

    // A new app with neither pattern parameters nor discovery infos gets no curation info at all.
    // Both lists must be non-null, since size() is called on them.
    if (isNewApp && prbParameters.size() == 0 && discoveryInfos.size() == 0) {
      return null;
    }

    // A fresh helper per call; it holds no state between calls.
    CurationInfoUtils curationInfoUtils = new CurationInfoUtils(configStore, indexOpsHelper);
    // For a new app this may create the builder; for an existing one it loads the stored object.
    CurationInfo.Builder curationInfoBuilder = curationInfoUtils
        .getOrCreateCurationInfoBuilder(curatedAppRef.getModelKey(), isNewApp, storeCurationInfo);

    // A null builder ends the method with null; no sources are added.
    if (curationInfoBuilder == null) {
      logger
          .warn(
              "Error in creating curation info object for application. mk: {}",
              curatedAppRef.getModelKey());
      return null;
    }

    // Sources from every discovery info are collected first and then applied in one call.
    List<CurationInfoSource> curationInfoSources = new ArrayList<>();
    for (DiscoveryInfo discoveryInfo : discoveryInfos) {
      // Sources are built according to the type of each discovery info.
      switch (discoveryInfo.getSource().getType()) {
        // Each CUSTOM_PATTERN info adds every pattern set again, so two such infos would add the
        // pattern sources twice.
        case CUSTOM_PATTERN:
          curationInfoSources
              .addAll(CurationInfoUtils.createCurationInfoSources(prbParameters,
                  DiscoverySource.Type.CUSTOM_PATTERN));
          break;
        case SERVICE_NOW:
        // ServiceNow and flow-based infos each add one source built from the info itself.
        case FLOW_BASED: {
          CurationInfoSource curationInfoSource = curationInfoUtils
              .createCurationInfoSource(discoveryInfo.getSource().getSource(),
                  discoveryInfo.getSourceGroup(), CurationInfoSource.STATUS.NO_CHANGE,
                  discoveryInfo.getSource().getType());
          curationInfoSources.add(curationInfoSource);
          break;
        }
        default:
          break;
      }
    }

    // A rename counts only when a non-empty name is given and differs from the curated entity's
    // stored name.
    boolean appNameUpdated = StringUtils.isNotEmpty(curatedAppRef.getName()) && !curationInfoBuilder.getGroupData().getCuratedEntity().getName()
        .equals(curatedAppRef.getName());
    // The group data is written when there are new sources or a rename; otherwise the existing
    // data is left as it is.
    if (!curationInfoSources.isEmpty() || appNameUpdated) {
      curationInfoUtils.addUpdateCurationInfoData(curatedAppRef, false,
          CurationInfoSource.STATUS.NO_CHANGE, curationInfoSources, curationInfoBuilder);
    }

    // Existing app: reset its group curation info
    if (!isNewApp) {
      // Existing apps then have their group curation info reset, after any new sources were
      // applied.
      curationInfoUtils
          .resetGroupCurationInfo(curatedAppRef.getModelKey(), curationInfoBuilder,
              storeCurationInfo);
    }
    // Stores only when asked; createUpdateCurationInfo passes false here and stores once in the
    // subgroup step.
    if (storeCurationInfo) {
      curationInfoUtils.storeCurationInfo(curationInfoBuilder.build());
    }
    return curationInfoBuilder;
  }

  /**
   * Update or create curation info.
   *
   * @param application
   * @param isNewApp
   * @return
   */
  public CurationInfo.Builder createUpdateCurationInfo(Application application,
      Map<ReferenceDO, List<Set<String>>> prbParamsPerTier,
      Map<ReferenceDO, List<DiscoveryInfo>> discoveryInfoPerTier, List<String> deletedTierMks,
      boolean isNewApp) throws Exception {
    // The app's key and name form the curated reference for both the group and the subgroup step.
    ReferenceDO appRef = Reference.toReferenceDO(application.getModelKey(), application.getName());
    // The group step does not store; the builder it returns feeds the subgroup step so both
    // changes go out in one write.
    CurationInfo.Builder curationInfoBuilder = createOrUpdateGroupCurationInfo(appRef,
        getDiscoveryInfos(application),
        application.getPrbParameters(), isNewApp, false);
    if (curationInfoBuilder == null) {
      return null;
    }
    // Collectors.toMap rejects duplicate keys and null values, so every tier needs a distinct
    // model key and a non-null name.
    Map<String, String> tierMkToNameMap = application.getTiers().stream()
        .collect(Collectors.toMap(Group::getModelKey, Group::getName));
    // The subgroup step stores the final builder, since its store flag is true.
    curationInfoBuilder = createOrUpdateSubGroupCurationInfo(appRef, tierMkToNameMap,
                                                             curationInfoBuilder,
        prbParamsPerTier, discoveryInfoPerTier, deletedTierMks, true);
    return curationInfoBuilder;
  }
  /**
   * creates a denorm reference
   *
   * @param modelKey modelkey of group
   * @return reference denorm
   */
  public static ReferenceDO createDenormReference(String modelKey) {
    // Only the model key is set; the name stays empty.
    return ReferenceDO.newBuilder().setModelKey(modelKey).build();
  }

  public static String escapeQuoted(String value) {
    // Backslashes are doubled before quotes are escaped; reversing the order would double the
    // backslash added to each quote. For O'Neil\ the result is O\'Neil\\ . Null stays null.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }

  private String findDuplicateTier(List<String> tiersNamesList) {
    // Uses exact, case-sensitive string matches.
    Set<String> tierNamesSet = Sets.newHashSet();
    for (String name : tiersNamesList) {
      // add returns false on the second sighting, so ["web", "db", "web"] returns "web". A null
      // name can also be reported as the duplicate.
      if (!(tierNamesSet.add(name))) {
        return name;
      }
    }
    return null;
  }

  public int getMaxApplication(int customerId) {
    // Default cap used when no policy manager exists or the policy sets no value.
    int maxApplication = ArkinGroupConstants.DEFAULT_MAX_APPLICATIONS;

    if (policyManager == null) {
      return maxApplication;
    }

    // Read per customer under the UI policy namespace; checkMaxAppLimits compares the app count
    // with it.
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.UI_POLICY.value,
        IPolicyManager.PROPERTY.MAX_SAVED_MYAPP.value, (long) maxApplication).intValue();
  }

  /**
   * Fetch flow based discovered apps with their manager model keys, sorted by path tag
   * (relevance), confidence score or the requested field.
   */
  public LinkedHashMap<Reference, ModelKey> getFlowBasedAppMks(String source,
      ApplicationReqParams reqParams,
      TimeRange timeRange, int customerId, boolean fetchName) {
    // Insertion order is kept, so the map's order is the sort order the caller asked for.
    LinkedHashMap<Reference, ModelKey> flowAppMap = new LinkedHashMap<>();
    // Filled only when names are requested; used by the two branches that sort in memory.
    HashMap<ModelKey, String> mkNameMap = new HashMap<>();

    // Relevance order sorts in memory by stored path tags, so all matching apps are fetched and
    // sliced afterwards.
    if (reqParams.sortBy.equals("relevanceOrder")) {
      // The filter prefix ends with "and", so the source type and granularity conditions complete
      // the expression.
      String expressionValue = String
          .format("%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s'",
              getFilterExpression(reqParams, true), source, escapeQuoted(reqParams.granularity));
      // Projection order sets the values index: 0 model key, 1 manager key, 2 name when requested.
      List<String> projections = new ArrayList<>();
      projections.add("modelKey");
      projections.add("discoveryInfo.source.source.modelKey");
      if (fetchName) {
        projections.add("name");
      }
      // Builds the query text for discovered applications from the expression and projections.
      String query = getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue, projections);
      // Maps each app to its manager so the manager can be attached after sorting.
      Map<ModelKey, ModelKey> flowManagerMap = new HashMap<>();
      // Tree map with tag and mk used for sorting based on path taf.
      final boolean ascending = reqParams.sortOrder.equalsIgnoreCase("asc");
      // Path tags are compared segment by segment as numbers, split on "->" or "-". Ascending,
      // "1->2" comes before "1->10" since 2 < 10, and "1" before "1->2" because the shorter tag
      // wins when the shared segments are equal. Descending reverses both rules.
      TreeMap<String, ModelKey> flowTagMap = new TreeMap<>((tag1, tag2) -> {
        // Each segment must parse as a long; the generated tags for missing oids are plain numbers
        // and also parse.
        String[] tp1 = tag1.split("(->|-)");
        String[] tp2 = tag2.split("(->|-)");
        // The first differing segment decides the order.
        for (int i = 0; i < Math.min(tp1.length, tp2.length); i++) {
          long tagInd1 = Long.parseLong(tp1[i]);
          long tagInd2 = Long.parseLong(tp2[i]);
          if (tagInd1 != tagInd2) {
            return ascending ? Long.compare(tagInd1, tagInd2) : Long.compare(tagInd2, tagInd1);
          }
        }
        // Tags that match on every shared segment are ordered by segment count.
        return ascending ? Integer.compare(tp1.length, tp2.length)
            : Integer.compare(tp2.length, tp1.length);
      });
      // Start 0 and limit -1 fetch every match, because pagination is applied after sorting.
      SearchUtils.QueryResult queryResult = searchSavedApplications(query, timeRange, 0, -1,
          customerId);
      // Collects oids for the tag lookup, which is keyed by oid only.
      Set<Long> allOids = new HashSet<>();
      // Runs once per matching document; the values array follows the projection order.
      queryResult.getDocIds()
          .docIdFieldsIter(projections, (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            allOids.add(oid);
            // Index 1 is the manager key projection.
            Set<Object> managerMks = values[1];
            if (fetchName) {
              // When the document gives no name, the name is read from the projection at index 2.
              if (name == null) {
                Set<Object> names = values[2];
                name = (String) names.iterator().next();
              }
              mkNameMap.put(mk, name);
            }
            // A manager key in the request overrides the document's own manager for every app.
            if (NullOrEmpty.isFalse(reqParams.managerMk)) {
              flowManagerMap.put(mk, ModelKey.create(reqParams.managerMk));
            } else if (NullOrEmpty.isFalse(managerMks)) {
              String managerKey = (String) managerMks.iterator().next();
              flowManagerMap.put(mk, ModelKey.create(managerKey));
            } else {
              logger.error("No manager set for application {}", mk);
            }
            return true;
          });


      // Oids without a stored tag receive generated tags, so every oid has a tag for the sort.
      Map<Long, String> oidTagMap = getOidTagMap(reqParams.granularity, allOids, customerId);
      // Each oid becomes a discovered-application key of this customer, stored under its tag.
      for (Long oid : allOids) {
        // 565: discovered application object type
        flowTagMap
            .put(oidTagMap.get(oid), ModelKey.create(customerId, ObjectType.DISCOVERED_APPLICATION_VALUE, oid));
      }
      // Counts every sorted entry, including those outside the page.
      int currIndex = 0;
      // For sort by there is no support for pagination
      int limit = reqParams.honorLimit ? (reqParams.start + reqParams.limit) : flowTagMap.size();
      // Walks the tags in comparator order and keeps the window [start, start + limit). With start
      // 10 and limit 5, entries 10 to 14 are kept; without honorLimit everything from start on is
      // kept.
      for (String tag : flowTagMap.keySet()) {
        // The loop does not stop early; it counts past the window.
        if (currIndex >= reqParams.start && currIndex < limit) {
          ModelKey appMk = flowTagMap.get(tag);
          Reference appRef = new Reference(appMk);
          if (fetchName) {
            appRef.setName(mkNameMap.get(appMk));
          }
          // An app without a manager maps to null here, since its flowManagerMap entry was never
          // set.
          flowAppMap.put(appRef, flowManagerMap.get(appMk));
        }
        currIndex++;
      }
      // sort based on confidence score
    } else if (reqParams.sortBy.equals("discoveryInfo.flowProp.confidenceScore")) {
      // Sorting by confidence is also done in memory over the full result.
      String expressionValue = String
          .format("%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s'",
              getFilterExpression(reqParams, true), source, escapeQuoted(reqParams.granularity));
      // Values index 2 is the confidence score and index 3 the name when requested.
      List<String> projections = new ArrayList<>(Arrays.asList("modelKey",
          "discoveryInfo.source.source.modelKey",
          "discoveryInfo.flowProp.confidenceScore"));
      if (fetchName) {
        projections.add("name");
      }
      String query = getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue, projections);
      Map<ModelKey, ModelKey> flowManagerMap = new HashMap<>();
      // sortby confidence score
      final boolean ascending = reqParams.sortOrder.equalsIgnoreCase("asc");
      // Orders by score and breaks ties by model key string, so two apps with the same score are
      // both kept. Descending flips both the score and the tie-break.
      TreeSet<Pair<ModelKey, Double>> sortedAppSet = new TreeSet<Pair<ModelKey, Double>>(
          (o1, o2) -> {
            // A null score would fail in Double.compare; only apps with a score are added to the
            // set below.
            Double cfScore1 = o1.getRight();
            Double cfScore2 = o2.getRight();
            if (ascending) {
              int ret = Double.compare(cfScore1, cfScore2);
              // Tie-break in the same direction as the score, so the order is fixed for equal
              // scores.
              if (ret == 0) {
                return o1.getLeft().getKey().compareTo(o2.getLeft().getKey());
              }
              return ret;
            } else {
              int ret = Double.compare(cfScore2, cfScore1);
              if (ret == 0) {
                return o2.getLeft().getKey().compareTo(o1.getLeft().getKey());
              }
              return ret;
            }
          });
      // The full result is fetched, as in the relevance branch.
      SearchUtils.QueryResult queryResult = searchSavedApplications(query, timeRange, 0, -1,
          customerId);
      // The callback fills the name, manager and score for each document.
      queryResult.getDocIds()
          .docIdFieldsIter(projections, (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            if (fetchName) {
              if (name == null) {
                Set<Object> names = values[3];
                name = (String) names.iterator().next();
              }
              mkNameMap.put(mk, name);
            }
            Set<Object> managerMks = values[1];
            if (NullOrEmpty.isFalse(reqParams.managerMk)) {
              flowManagerMap.put(mk, ModelKey.create(reqParams.managerMk));
            } else if (NullOrEmpty.isFalse(managerMks)) {
              String managerKey = (String) managerMks.iterator().next();
              flowManagerMap.put(mk, ModelKey.create(managerKey));
            } else {
              logger.error("No manager set for application {}", mk);
            }
            // The score arrives as a set of objects; the first value is parsed through its string
            // form.
            Set<Object> confidenceScoreValue = (Set<Object>) values[2];
            // Apps without a score are logged and left out of the result entirely.
            if (NullOrEmpty.isFalse(confidenceScoreValue)) {
              Double confidenceScore = Double
                  .parseDouble(String.valueOf(confidenceScoreValue.iterator().next()));
              sortedAppSet.add(Pair.of(mk, confidenceScore));
            } else {
              logger.error("No tag set for flow application {}", mk);
            }
            return true;
          });
      // Same windowing as the relevance branch, over the score-sorted set.
      int currIndex = 0;
      // For sort by there is no support for pagination
      int limit = reqParams.honorLimit ? (reqParams.start + reqParams.limit) : sortedAppSet.size();
      // Iterates in comparator order, so the output follows the requested score direction.
      for (Pair<ModelKey, Double> mkCfScorePair : sortedAppSet) {
        if (currIndex >= reqParams.start && currIndex < limit) {
          Reference appRef = new Reference(mkCfScorePair.getLeft());
          if (fetchName) {
            appRef.setName(mkNameMap.get(mkCfScorePair.getLeft()));
          }
          flowAppMap.put(appRef, flowManagerMap.get(mkCfScorePair.getLeft()));
        }
        currIndex++;
      }
    } else {
      // sort by other fields
      Preconditions.checkArgument(reqParams.sortBy.matches("[\\w.]+"), "Invalid sort field");
      // Any other sort field is passed to the search engine in the order-by clause; the field was
      // first checked to contain only word characters and dots. Sort order is forced to desc or
      // asc.
      String expressionValue = String
          .format("%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s' order by %s %s",
              getFilterExpression(reqParams, true),
              source, escapeQuoted(reqParams.granularity), reqParams.sortBy,
              "desc".equalsIgnoreCase(reqParams.sortOrder) ? "desc" : "asc");
      logger.info("FBAD filter expression: {}", expressionValue);
      // Copies the shared projection list so appending the name does not change the constant.
      List<String> projections = new ArrayList<>(ArkinGroupConstants.DISCOVERED_APP_PROJECTION_FIELDS);
      if (fetchName) {
        projections.add("name");
      }
      String query = getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue,
          projections);
      // Here pagination is done by the search itself: start is passed as the offset, and -1 means
      // no limit.
      int limit = reqParams.honorLimit ? reqParams.limit : -1;
      // Results come back already sorted and paged, so entries are put straight into the ordered
      // map.
      SearchUtils.QueryResult queryResult = searchSavedApplications(query, timeRange, reqParams.start, limit,
          customerId);
      queryResult.getDocIds()
          .docIdFieldsIter(projections, (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            // The projection list is assumed to put the manager key at index 1, as in the other
            // branches.
            Set<Object> managerMks = values[1];
            Reference appRef = new Reference(mk);
            if (fetchName) {
              if (name == null) {
                Set<Object> names = values[2];
                name = (String) names.iterator().next();
              }
              appRef.setName(name);
            }
            // Apps without any manager are logged and left out of the map in this branch.
            if (NullOrEmpty.isFalse(reqParams.managerMk)) {
              flowAppMap.put(appRef, ModelKey.create(reqParams.managerMk));
            } else if (NullOrEmpty.isFalse(managerMks)) {
              String managerKey = (String) managerMks.iterator().next();
              flowAppMap.put(appRef, ModelKey.create(managerKey));
            } else {
              logger.error("No manager set for application {}", mk);
            }
            return true;
          });
    }
    return flowAppMap;
  }

  /**
   * Get the path tag of each flow app oid from the key value store; oids without a stored tag get
   * generated large tags.
   *
   * @param granularity
   * @param allOids
   * @param customerId
   * @return
   */
  private Map<Long, String> getOidTagMap(String granularity, Set<Long> allOids, int customerId) {
    // Errors reading stored tags leave this map empty, and every oid then gets a generated tag.
    Map<Long, String> oidTagMap = new HashMap<>();
    try {
      // The key depends on customer and lowercased granularity, so each granularity has its own
      // tag set.
      String flowAppTagKey = String
          .format("FLOW_APP_TAG_KEY_%s_%s", customerId, granularity.toLowerCase());
      // A missing value makes getBytes fail, which the catch below turns into an empty map.
      String storedAppTagVal = configStore.getKeyValStore().get(customerId, flowAppTagKey).get();
      // The stored value is Base64 text that decodes to Snappy-compressed bytes.
      byte[] byteData = Base64.getDecoder().decode(storedAppTagVal.getBytes());
      // After decompression the bytes are parsed as the FlowAppPathTagData protobuf.
      byte[] uncompressedData = CommonUtils
          .uncompressUsingSnappy(byteData, "failed to uncompress app tag data");
      // Parsing the oid-to-path-tag list from the decompressed bytes.
      FlowAppPathTagData flowAppPathTagData = FlowAppPathTagData.newBuilder()
          .mergeFrom(uncompressedData).build();
      for (OidPathTag oidPathTag : flowAppPathTagData.getOidPathTagList()) {
        oidTagMap.put(oidPathTag.getOid(), oidPathTag.getPathTag());
      }
    } catch (Exception e) {
      // Errors are logged and not rethrown; the method still returns tags for all requested oids.
      logger.error("Error reading oid tag map", e);
    }
    logger.info("Oid tag Map Size from key val {}", oidTagMap.size());
    // A view of the oids in the request that have no stored tag.
    Set<Long> missingOids = Sets.difference(allOids, oidTagMap.keySet());
    logger.info("Missing oids size {}", missingOids.size());
    // These tags will be large numbers
    long largeStartVal = 2147483647L;
    // Missing oids get consecutive numeric tags from 2147483647 upward: 2147483647, 2147483648 and
    // so on. These single-segment numbers sort by value against the stored tags, and the order
    // among them follows the set's iteration order.
    for (Long missingOid : missingOids) {
      oidTagMap.put(missingOid, String.valueOf(largeStartVal++));
    }
    return oidTagMap;
  }

  public SearchUtils.QueryResult searchSavedApplications(String query, TimeRange timeRange,
      int start, int limit, int customerId) {
    // Starts from the filter-only discovered-apps context each time.
    QueryContext context = getQueryContextForDiscoveredApps();
    // A null range leaves the context's default time range.
    if (timeRange != null) {
      context.setTimeRange(timeRange);
    }
    try {
      // Blocks on the search; start and limit are passed as given, with -1 used by callers to
      // fetch everything.
      SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, new HashSet<>(),
          context, start, limit).get();
      return queryResult;
    } catch (Exception e) {
      // Any failure is logged and rethrown unchecked, so callers see a runtime exception instead
      // of a checked one.
      logger.error("Error in searching saved apps: {}", e.getStackTrace());
      throw Throwables.propagate(e);
    }
  }

  /**
   * Builds the filter prefix of an application query; each condition ends with "and".
   */
  public String getFilterExpression(ApplicationReqParams reqParams, boolean discoveredApp) {
    // Starts empty; with no filters the caller's own condition forms the whole expression.
    String filterString = "";
    // Restricts to the listed apps by model key, quoted and comma-joined. Two apps give: modelKey
    // in ('k1', 'k2') and.
    if (NullOrEmpty.isFalse(reqParams.appList)) {
      filterString +=
          String.format(
              " modelKey in (%s) and ",
              "'" + Joiner.on("', '")
                  .join(reqParams.appList.stream().map(e -> e.getModelKey())
                      .collect(Collectors.toList())) + "'");
    }
    // Discovered apps filter on their discovery source manager; saved apps filter on the curation
    // info's source.
    if (NullOrEmpty.isFalse(reqParams.managerMk)) {
      if (discoveredApp) {
        filterString +=
            String.format(" discoveryInfo.source.source.modelKey = '%s' and ", escapeQuoted(reqParams.managerMk));
      } else {
        filterString += String
            .format(" curationInfo.groupData.sources.source.source = '%s' and ",
                escapeQuoted(reqParams.managerMk));
      }
    }
    // The same escaped pattern is tested against the app name, tier names, virtual member names
    // and member IP addresses, so any one match keeps the app.
    if (NullOrEmpty.isFalse(reqParams.nameFilter)) {
      String nameFilter = escapeQuoted(reqParams.nameFilter);
      filterString +=
          String.format(
              " (name like '%s' or groupDef.subGroup.name like '%s' or translatedVirtualMembers.name like '%s' or translatedMemberIp.ipAddress like '%s') and ",
              nameFilter, nameFilter, nameFilter, nameFilter);
    }
    // Update filters are OR-ed together and wrapped in parentheses before the trailing and.
    if (NullOrEmpty.isFalse(reqParams.updateFilters)) {
      List<String> updateFilter = new ArrayList<>();
      // NO_CHANGE also matches apps with no status set and apps whose status is DELETED.
      if (reqParams.updateFilters.contains(UpdateStatus.NO_CHANGE.name())) {
        updateFilter.add(
            "curationInfo.groupData.status not set or curationInfo.groupData.status in ('NO_CHANGE', 'DELETED')");
      }
      // UPDATED applies only together with discovered app managers, limited to apps whose curation
      // sources come from those managers.
      if (reqParams.updateFilters.contains(UpdateStatus.UPDATED.name()) && NullOrEmpty.isFalse(
          reqParams.discoveredAppManagers)) {
        updateFilter.add(String.format(
            "(curationInfo.groupData.status == 'UPDATED' and curationInfo.%s in (%s))",
            "groupData.sources.source.source.modelKey",
            com.pelvanix.query.runner.ArkinGroupUtils.getCommaSeparatedQuotedValues(
                reqParams.discoveredAppManagers)));
      }
      // If no clause applied, for example UPDATED alone without managers, the filter adds nothing.
      if (NullOrEmpty.isFalse(updateFilter)) {
        filterString = String
            .format("%s (%s) and ", filterString, Joiner.on(" or ").join(updateFilter));
      }

    }
    logger.info("Filter expression: {}", filterString);
    return filterString;
  }

  /**
   * Get query context that must be used while fetching discovered apps and other application
   * curation info calls
   * @return
   */
  public QueryContext getQueryContextForDiscoveredApps() {
    // A filter-only UTC context without facets or implicit facets, shared by all discovered-app
    // and curation searches.
    QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
    context.setQuerySource(QueryContext.QuerySource.PROGRAM);
    context.setIncludeFacets(false);
    context.setIncludeImplicitFacets(false);
    return context;
  }

  public String getQuery(ObjectType objectType, String expression, List<String> projections) {
    // The Query object renders the projections, type and expression into search text using the
    // data model and result loader.
    return new Query(projections, null, objectType, expression, null, dataModel,
        searchUtils.getQueryResultLoader()).toString();
  }

  /**
   * @param source
   * @param reqParams
   * @return Map of reference And manager mk for a discovered app which matches the given flow
   *     params
   */
  public LinkedHashMap<Reference, ModelKey> getDiscoveredAppModelKeys(
      String source,
      ApplicationReqParams reqParams,
      TimeRange timeRange,
      int customerId, boolean includeName) {
    // The sort field and order are placed into the query as given; the filter prefix's trailing
    // and joins the source condition.
    String expressionValue =
        String.format(
            "%s discoveryInfo.source.type = '%s' order by %s %s",
            getFilterExpression(reqParams, true),
            source,
        reqParams.sortBy,
            reqParams.sortOrder);
    // The name is appended last, so the callback can read it from the last projection index.
    List<String> projections = new ArrayList<>(ArkinGroupConstants.DISCOVERED_APP_PROJECTION_FIELDS);
    if (includeName) {
      projections.add("name");
    }
    String query = getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue,
        projections);
    // Paging is done by the search: the requested limit, or -1 for everything when honorLimit is
    // false.
    int limit = reqParams.honorLimit ? reqParams.limit : -1;
    logger
        .info("Using query to fetch discovered app data: {}, start: {}, limit: {}, timeRange: {}",
            query, reqParams.start, limit, timeRange);
    // Passes start as the offset together with the computed limit.
    SearchUtils.QueryResult queryResult = searchSavedApplications(query, timeRange, reqParams.start, limit,
        customerId);
    // Ordered map, so the search sort order is kept for the caller.
    LinkedHashMap<Reference, ModelKey> map = new LinkedHashMap<>();
    // name is added as the last projection, so it is read from the last element
    queryResult.getDocIds().docIdFieldsIter(projections, (idx, cid, ot, oid, ts, name, values) -> {
      ModelKey mk = new ModelKey(cid, ot, oid, false);
      Set<Object> managerMks = values[1];
      // Apps without a manager are left out; returning true continues with the next document.
      if (NullOrEmpty.isTrue(managerMks)) {
        logger.error("No manager set for application {}", mk);
        return true;
      }
      String managerKey = (String) managerMks.iterator().next();
      // A missing name is filled from the last projection only when names were requested;
      // otherwise it may stay null.
      if (name == null && includeName) {
        Set<Object> names = values[projections.size() - 1];
        name = (String) names.iterator().next();
      }
      Reference appRef = new Reference(mk, name);
      map.put(appRef, ModelKey.create(managerKey));
      return true;
    });

    return map;
  }

  /**
   * get name for entity mk
   *
   * @param appKeys
   * @param time
   * @return
   * @throws Exception
   */
  public List<Pair<ModelKey, String>> getName(Set<ModelKey> appKeys, long time) throws Exception {
    // Name lookup as of the given time, for any object type.
    return ConfigStoreUtils.getNamesForKeys(appKeys, time, configStore);
  }

  public DataModel getDataModel() {
    return dataModel;
  }
  public SearchUtils getSearchUtils() {
    return searchUtils;
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  public IndexOpsHelper getIndexOpsHelper() {
    return indexOpsHelper;
  }

  public PolicyManager getPolicyManager() {
    return policyManager;
  }

  /**
   * Fetch the members of the given groups along with their details.
   *
   * @param groupMks
   * @param timeTracker
   * @return
   * @throws Exception
   */
  public PropertyDataProviderResponse getArkinGroupMembers(List<ModelKey> groupMks,
      TimeTracker timeTracker)
      throws Exception {
    // All keys are expected to share the first key's customer and object type, since both are
    // taken from element 0; an empty list fails at get(0).
    Preconditions.checkNotNull(groupMks);
    //Step 1: get mks for the member of given groups
    timeTracker.start("fetchMembersMks");
    // Groups member keys by object type so each type is filled in with one query.
    Multimap<Integer, String> otToMembers = ArrayListMultimap.create();
    int customerId = groupMks.get(0).getCustomerId();
    // Keys are quoted and comma-joined into an in-list for the search.
    String inClauseQuery = "'" + Joiner.on("', '").join(groupMks) + "'";

    // 561: application object type
    SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId,
        String.format("endpoint in (list(endpoint) of %s where modelKey in (%s)) and numberedNetworkInterfaces is not set",
            groupMks.get(0).getObjectType() == ObjectType.ARKIN_APPLICATION_VALUE?"application":"tier",inClauseQuery),
        null,
        QueryContext.createFilterOnlyContext(DateTimeZone.UTC)).get();
    // Collects each matching endpoint's key under its object type.
    queryResult.getDocIds().mkIter((idx, cid, ot, oid) -> {
      String memberMk = ModelKey.createKey(cid, ot, oid);
      otToMembers.put(ot, memberMk);
      return true;
    });
    timeTracker.stop("fetchMembersMks");
    // Merges the per-type property tables into one response.
    PropertyDataProviderResponse result = new PropertyDataProviderResponse();
    //Step 2: fill the details of member using memberMks
    // E.g.: 1st call: fillMembersDetails(VM_MK1, VM_MK2, ...)
    // second time can be with ip addresses: fillMembersDetails(IP_MK1, IP_MK2, ...)
    for (Integer k : otToMembers.keySet()) {
      // Each type gets its own timer, named with the type number.
      timeTracker.start("fillMemberDetails." + k.toString());
      // Later types overwrite entries for the same key, although member keys differ by type.
      result.getPropertyTable()
          .putAll(fillMemberDetails(Lists.newArrayList(otToMembers.get(k)), timeTracker)
              .getPropertyTable());
      timeTracker.stop("fillMemberDetails." + k.toString());
    }
    return result;
  }

  private PropertyDataProviderResponse fillMemberDetails(List<String> memberMks,
      TimeTracker timeTracker)
      throws Exception {
    // All keys in the list are treated as the type of the first; getArkinGroupMembers groups them
    // by type so this holds.
    Preconditions.checkNotNull(memberMks);

    // Customer and type come from the first key only.
    ModelKey modelKey = ModelKey.create(memberMks.get(0));
    int customerId = modelKey.getCustomerId();
    int objectType = modelKey.getObjectType();

    // Quoted, comma-joined in-list used by every query in the switch.
    String inClauseQuery = "'" + Joiner.on("', '").join(memberMks) + "'";
    String query;
    Set<String> projections;
    // One timestamp for all config-store reads, so every VM is read as of the same moment.
    long time = Clock.instance().getCurrentTimeMillis();
    // VMs take a two-source path; the other supported types go through one search with a fixed
    // projection set.
    switch (objectType) {
      // VMware VMs are read from configstore, the other types are queried from ES
      case ObjectType.VM_VALUE: //ARKIN_VIRTUAL_MACHINE
        // Filled from the config store first, then merged with IP addresses from search.
        PropertyDataProviderResponse response = new PropertyDataProviderResponse();
        timeTracker.start("fillMemberDetails."+objectType+".fromDB");
        // We need multiget after memberMk
        CommonUtils.batchIterate(memberMks, 50, memberBatch -> {
          // Each batch of at most 50 keys starts its reads together and then waits for them in
          // order.
          List<ListenableFuture<VirtualMachineData>> vmConfigs = new ArrayList<>();
          //retrieve object from configstore
          memberBatch.forEach(memberMk ->
              vmConfigs.add(
                  ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                      ModelKey.create(memberMk), VirtualMachineData.class, time)));
          // A null result is logged and skipped instead of failing the batch.
          for (ListenableFuture<VirtualMachineData> vmConfig : vmConfigs) {
            try {
              // get() is called twice on a completed future and returns the same value both times.
              if (vmConfig != null && vmConfig.get() != null) {
                VirtualMachineData vmdata = vmConfig.get();
                //fill in details
                String mk = vmdata.getModelKey().getKey();
                // Fields are added under the VM's own model key from the stored object.
                response.addEntry(mk, "name", vmdata.getName());
                response.addEntry(mk, "vendorId", vmdata.getVendorId());
                response.addEntry(mk, "uuid", vmdata.getVmUUID());
                // The manager key is read without a null check on the manager.
                response.addEntry(mk, "manager.modelKey", vmdata.getManager().getModelKey().getKey());
              }else{
                // skip this vm as it may be deleted
                logger.info("skipping the vm as it has been deleted");
              }
            } catch (Exception e) {
              logger.error("error in fetching details of member", e);
              //may be thread has interrupted no need to continue retry
              Throwables.propagate(e);
            }
          }
        });
        timeTracker.stop("fillMemberDetails."+objectType+".fromDB");
        //query for ips of vm
        timeTracker.start("fillMemberDetails."+objectType+".fromES");
        // IP addresses are not in the stored VM data, so one extra search fetches them for all
        // VMs.
        String vmQuery = String.format("vmware vm where modelKey in (%s)", inClauseQuery);
        Set<String> vmProjections = Sets.newHashSet(new String[]{"ipAddresses.cidr"});
        SearchUtils.QueryResult queryResult =
            searchUtils.runSearch(customerId, vmQuery, vmProjections).get();

        // Search results are merged into the same table, adding the ipAddresses.cidr column to
        // each VM's entry.
        response.getPropertyTable()
            .putAll(QueryPropertyDataProvider.parseToDataProviderResponse(queryResult, vmProjections).getPropertyTable());
        timeTracker.stop("fillMemberDetails."+objectType+".fromES");
        return response;
      // AWS instances get name, vendor id, manager and IPs from search alone.
      case ObjectType.AWS_INSTANCE_VALUE: //AWS_EC2
        query = String.format("aws ec2 where modelKey in (%s)", inClauseQuery);
        projections = Sets.newHashSet(new String[]{"name", "vendorId", "manager.modelKey", "ipAddresses.cidr"});
        break;
      case ObjectType.KUBERNETES_SERVICE_VALUE: //KUBERNETES_SERVICE
        query = String.format("kubernetes service where modelKey in (%s)", inClauseQuery);
        projections = Sets.newHashSet(new String[]{"name", "objectMeta.vendorId", "manager.modelKey"});
        break;
      // Type number 1702 is handled like the other search-only types, with the same four
      // projections as AWS.
      case 1702: //AZURE_VM
        query = String.format("azure virtual machine where modelKey in (%s)", inClauseQuery);
        projections = Sets.newHashSet(new String[]{"name", "vendorId", "manager.modelKey", "ipAddresses.cidr"});
        break;
      // IP endpoints return only their address.
      case ObjectType.ENDPOINT_IP_ENTITY_VALUE: //IP
        query = String.format("ip endpoint where modelKey in (%s)", inClauseQuery);
        projections = Sets.newHashSet(new String[]{"ipAddress.cidr"});
        break;
      // Any other type returns an empty response after logging, so unsupported members drop out
      // without an error.
      default:
        logger.error("Object type {} not supported for applications", objectType);
        return new PropertyDataProviderResponse();
    }
    // Shared path for the search-only types: one filter-only query, converted with the same
    // projections.
    SearchUtils.QueryResult queryResult =
        searchUtils.runSearch(customerId, query, projections,
            QueryContext.createFilterOnlyContext(DateTimeZone.UTC)).get();
    return QueryPropertyDataProvider.parseToDataProviderResponse(queryResult, projections);
  }


  /**
   * set ApplicationResponseData required for api response
   * @param applicationResponseData
   * @param savedAppCount: number of saved application
   * @param totalAppCount:  number of saved+unsaved application.
   * @param apps: saved application list data
   * @param maxMembersPerApp
   */
  public static void setAppResponseData(ApplicationResponseData applicationResponseData,
      int savedAppCount, int totalAppCount, List<Application> apps, int maxMembersPerApp,
      int savedUpdatedAppCount) {
    // savedAppCount is set from the argument; resultCount below counts only the apps in this page.
    applicationResponseData.summary.savedAppCount = savedAppCount;
    // Each Application is wrapped in ApplicationData for the response.
    applicationResponseData.result = apps.stream().map(e -> new ApplicationData(e)).collect(
        Collectors.toList());
    // Equals the length of the result list, which can be smaller than either total count.
    applicationResponseData.resultCount = apps.size();
    applicationResponseData.summary.applicationCount = totalAppCount;
    applicationResponseData.summary.maxMembersPerApp = maxMembersPerApp;
    applicationResponseData.summary.updatedAppsCount = savedUpdatedAppCount;
  }

  /**
   * Check if it is full translation cycle, based on last translation timestamp and config provided
   * full translation interval or not.
   *
   * @param current
   * @return {@code true} if it is full translation.
   */
  public static boolean isFullTranslationCycle(
      ArkinGroupTranslationMetadata translationMetadata,
      final Long current,
      final Long fullTranslationIntervalInSeconds,
      Logger logger) {
    // Missing metadata means there is no record of a full run, so a full translation is due.
    if (translationMetadata == null) {
      return true;
    }
    Long lateTranslationTimeInMills = translationMetadata.getLastFullTranlsationTimestamp();
    // Elapsed time is truncated to whole seconds. With current 10,000,000 ms, last run 9,000,000
    // ms and interval 900 s, 1,000 s elapsed and the result is true. A null last timestamp would
    // fail unboxing.
    long durationInMs = current - lateTranslationTimeInMills;
    long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInMs);
    // The interval boundary counts as due, since the check is >=.
    return (durationInSeconds >= fullTranslationIntervalInSeconds);
  }

  /**
   * Check if it is a CI verifier translation cycle, based on last CI verified timestamp and config
   * provided CI verify interval or not.
   * @param translationMetadata
   * @param current
   * @param ciVerifyTranslationIntervalInSeconds
   * @param logger
   * @return
   */
  public static boolean isCIVerifierTranslationCycle(
      ArkinGroupTranslationMetadata translationMetadata,
      final Long current,
      final Long ciVerifyTranslationIntervalInSeconds,
      Logger logger) {
    // No metadata means no recorded verification, so verification is due.
    if (translationMetadata == null) {
      return true;
    }
    Long lateCIVerifyTimeInMillis = translationMetadata.getLastCIVerifiedTimestamp();
    // Same truncation to seconds and >= comparison as the full-translation check, using the last
    // verification time.
    long durationInMs = current - lateCIVerifyTimeInMillis;
    long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInMs);
    return (durationInSeconds >= ciVerifyTranslationIntervalInSeconds);
  }

  /**
   * Update the given app model with the members of the app group's tiers except for the tiers in
   * skipTierIdList.
   *
   * @param appGroup
   * @param appModel
   * @param skipTierIdList
   * @param arkinGroupCache
   * @throws Exception
   */
  public void updateAppMembers(ArkinGroup appGroup, Application appModel, Set<String> skipTierIdList,
      ArkinGroupMembershipCache arkinGroupCache)
      throws Exception {
    // Sets collapse members shared by several tiers, so each member appears once on the app.
    Set<ReferenceDO> applicationVirtualMembers = new HashSet<>();
    Set<ReferenceDO> applicationMemberIps = new HashSet<>();

    // Refresh the membership cache for the app's tenant
    arkinGroupCache.refreshTenant(new ModelKey(appGroup.getModelKey()).getCustomerId());

    // Known member references of the app, used to avoid name lookups
    Set<ReferenceDO> allMembers = new HashSet<>();
    // Existing references already carry names, so reusing them avoids a config-store read per
    // member.
    allMembers.addAll(appGroup.getTranslatedVirtualMembersList());
    allMembers.addAll(appGroup.getTranslatedMemberIpList());
    // Collectors.toMap throws if two references share a model key but are not equal, so the
    // existing lists must not hold conflicting entries for one key.
    Map<String, ReferenceDO> mkToReferenceMap = allMembers.stream()
        .collect(Collectors.toMap(ReferenceDO::getModelKey, ref -> ref));

    // Walks the app's stored subgroup references, not the tiers in the request model.
    for (ReferenceDO tierRef : appGroup.getGroupDef().getSubGroupList()) {
      if (skipTierIdList.contains(tierRef.getModelKey())) {
        continue;
      }
      // The tier key drives both the cache lookup and the stale-cache fallback.
      ModelKey tierMk = new ModelKey(tierRef.getModelKey());
      // Get the actual members of this tier
      try {
        // Members come from the membership cache grouped by object type number.
        Int2ObjectMap<List<ModelKey>> memberOtToOids = arkinGroupCache.getMembersInGroup(tierMk);
        for (Int2ObjectMap.Entry<List<ModelKey>> actualOtOidsEntry : memberOtToOids
            .int2ObjectEntrySet()) {
          for (ModelKey memberMk : actualOtOidsEntry.getValue()) {
            // TODO : avoid names lookup, get the names
            ReferenceDO memberRef;
            // Known members reuse their stored reference; unknown ones cost one name lookup each.
            if (mkToReferenceMap.containsKey(memberMk.getKey())) {
              memberRef = mkToReferenceMap.get(memberMk.getKey());
            } else {
              memberRef = convertModelKeyToReference(memberMk);
            }
            // 541: IP members go to the member IPs, the rest to the virtual members
            if (memberMk.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) {
              // Members of the IP endpoint type go to the member IPs; every other type counts as a
              // virtual member.
              applicationMemberIps.add(memberRef);
            } else {
              applicationVirtualMembers.add(memberRef);
            }
          }
        }
      } catch (StaleArkinGroupCacheException exception) {
        // A stale cache falls back to the tier's stored translated members, which reflect the last
        // saved translation, not live membership.
        logger.warn("Application cache is stale. Fetching tier information from ConfigStore.");
        // Reads the tier as of now from the config store.
        ArkinGroup tierGroup = getArkinGroup(tierMk);
        // A tier missing from both the cache and the store stops the update with NO_TIER_FOUND.
        if (tierGroup == null) {
          throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.NO_TIER_FOUND);
        }
        // Null lists are treated as empty before merging.
        applicationVirtualMembers.addAll(
            CollectionUtils.emptyIfNull(tierGroup.getTranslatedVirtualMembersList()));
        applicationMemberIps.addAll(
            CollectionUtils.emptyIfNull(tierGroup.getTranslatedMemberIpList()));
      }
    }
    // TODO generate LiteRefernce in beginning of respective set.
    appModel.setTranslatedMemberIps(LiteReference.fromReferenceDOs(applicationMemberIps));
    // Both lists on the model are replaced, so members of skipped tiers are dropped unless another
    // tier also holds them.
    appModel.setTranslatedVirtualMembers(LiteReference.fromReferenceDOs(applicationVirtualMembers));
  }

  /**
   * Convert modelKey to reference DO
   *
   * @param modelKey
   * @return
   */
  public ReferenceDO convertModelKeyToReference(ModelKey modelKey) throws Exception {
    // Blocks on one name lookup as of now; the name may be null if the store has none.
    String name = ConfigStoreUtils.retrieveNameAsync(getConfigStore(), modelKey,
        Clock.instance().getCurrentTimeMillis()).get();
    return Reference.toReferenceDO(modelKey.getKey(), name);
  }

  /**
   * extract customer ids from application group
   * @param application
   * @return
   */
  public Set<Integer> getCustomerIdsInRequest(Application application) {
    // The application's own customer ids form the starting set, and each tier's ids are added to
    // it.
    Set<Integer> customerIds = getCustomerIdsInGroupRequest(application);
    // Duplicates across tiers collapse in the set.
    application.getTiers().forEach(tier -> customerIds.addAll(getCustomerIdsInGroupRequest(tier)));
    return customerIds;
  }

  /**
   * get customer ids from group
   * @param group
   * @return
   */
  public Set<Integer> getCustomerIdsInGroupRequest(Group group) {
    // A null group returns an empty set, so callers can merge results without null checks.
    Set<Integer> customerIds = new HashSet<>();
    // Stops early, with the empty set, for a null group.
    if (group == null) {
      return customerIds;
    }
    // The group's own model key contributes its customer id, if any.
    VfConfigStoreUtils.getCustomerId(group.getModelKey(), customerIds);

    // Direct members are checked only when present, covering VMs, Kubernetes members and physical
    // IPs.
    DirectMembers directMembers = group.getDirectMembers();
    if (directMembers != null) {
      VfConfigStoreUtils.getCustomerIdsFromRefs(directMembers.getVms(), customerIds);
      VfConfigStoreUtils.getCustomerIdsFromRefs(directMembers.getK8s(), customerIds);
      VfConfigStoreUtils.getCustomerIdsFromRefs(directMembers.getPhysicalIps(), customerIds);
    }

    // Translated IPs, translated virtual members and curated apps are passed without null checks
    // here; VfConfigStoreUtils receives them as returned.
    VfConfigStoreUtils.getCustomerIdsFromRefs(group.getTranslatedMemberIps(), customerIds);
    VfConfigStoreUtils.getCustomerIdsFromRefs(group.getTranslatedVirtualMembers(), customerIds);
    VfConfigStoreUtils.getCustomerIdsFromRefs(group.getCuratedApps(), customerIds);

    // A null discovery-info list is treated as empty, and null entries in it are skipped.
    for (com.pelvanix.datacontracts.plan.DiscoveryInfo discoveryInfo : CollectionUtils
        .emptyIfNull(group.getDiscoveryInfos())) {
      // Each info can add ids from its source group and destination group.
      if (discoveryInfo != null) {
        VfConfigStoreUtils.getCustomerId(discoveryInfo.getSourceGroup(), customerIds);
        VfConfigStoreUtils.getCustomerId(discoveryInfo.getDestinationGroup(), customerIds);
        // The nested source reference is read only when the source object exists.
        if (discoveryInfo.getSource() != null) {
          VfConfigStoreUtils.getCustomerId(discoveryInfo.getSource().getSource(), customerIds);
        }
      }
    }
    return customerIds;
  }
}
