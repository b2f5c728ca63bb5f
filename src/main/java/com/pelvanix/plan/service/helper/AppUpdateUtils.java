/*
 * Turns discovery refreshes into pending membership changes on curated applications and applies
 * those changes on request. computeCurationInfos runs when discovery refreshes. For each saved app
 * that lists the discovered app as a source, it takes that app's lock and runs
 * computeCurationInfo. That method diffs the stored and newly discovered groups through revertDiff
 * and computeGroupDiff, then writes the per-source child diffs into the app's CurationInfo.
 * computeApplicationUpdate reads a CurationInfo back into an ApplicationUpdate of tier and member
 * statuses. applyApplicationUpdate rewrites the saved app from that update through PlanService
 * under the same per-app lock. markDeletedDiscoveredAppsInCI uses search queries to mark
 * CurationInfo sources whose discovered groups no longer exist.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes.ArkinEntityErrorCode;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphore.DistributedSemaphoreTask;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.application.ApplicationUpdate;
import com.pelvanix.datacontracts.application.MemberUpdate;
import com.pelvanix.datacontracts.application.TierUpdate;
import com.pelvanix.datacontracts.application.UpdateStatus;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.CurationInfo;
import com.pelvanix.model.denormalized.CurationInfoData;
import com.pelvanix.model.denormalized.CurationInfoSource;
import com.pelvanix.model.denormalized.CurationInfoSource.STATUS;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.UpdateDiff;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.service.PlanService;
import com.pelvanix.plan2.ArkinGroupMembershipCache;
import com.pelvanix.plan2.Query;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.SearchUtils.QueryResult;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility classes for applications and tiers updates.
 *
 */
public class AppUpdateUtils {

  public enum Operation {
    UPDATE,
    DELETE,
  }

  private final ConfigStore configStore;
  private final SearchUtils searchUtils;
  private final DataModel dataModel;
  /**
   * Every object type the data model expands GENERIC_VM into, computed once in the constructor;
   * addMemberUpdate uses it to route a member key into the VM bucket of a TierUpdate.
   */
  private final Set<ObjectType> vmObjectTypes;
  /**
   * Loads and stores CurationInfo records; built in the constructor over an IndexOpsHelper that
   * uses the change-log indexer for the same config store.
   */
  private final CurationInfoUtils curationInfoUtils;
  /**
   * Null when the three-argument constructor is used; applyApplicationUpdate and
   * applyApplicationUpdateNoLock depend on it, while the curation-info paths do not.
   */
  private final PlanService planService;
  private final ArkinGroupMembershipCache arkinGroupMembershipCache;
  private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  /**
   * Search templates for getPresentArkinGroupsFrom; the %s is replaced with a comma-separated list
   * of quoted model keys, so the query returns only those keys that still exist.
   */
  private final String DISCOVERED_APP_EXP = "discovered application where modelKey in (%s)";
  private final String DISCOVERED_TIER_EXP = "Discovered Tiers where modelKey in (%s)";

  public AppUpdateUtils(ConfigStore configStore, SearchUtils searchUtils, DataModel dataModel) {
    // Leaves planService and the membership cache null, so an instance built here can compute
    // updates and curation info but fails the precondition in applyApplicationUpdateNoLock.
    this(configStore, searchUtils, dataModel, null, null);
  }

  public AppUpdateUtils(ConfigStore configStore,
                        SearchUtils searchUtils,
                        DataModel dataModel,
                        PlanService planService,
                        ArkinGroupMembershipCache arkinGroupMembershipCache) {
    this.configStore = configStore;
    this.searchUtils = searchUtils;
    this.dataModel = dataModel;
    vmObjectTypes = Sets.newHashSet(dataModel.expandTypes(ObjectType.GENERIC_VM));
    // The change-log indexer is fetched or created for this config store, so curation info writes
    // made through curationInfoUtils go through that indexer.
    IndexOpsHelper indexOpsHelper = new IndexOpsHelper(
            dataModel,
            configStore,
            ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore));
    curationInfoUtils = new CurationInfoUtils(configStore, indexOpsHelper);
    this.planService = planService;
    this.arkinGroupMembershipCache = arkinGroupMembershipCache;
  }

  /**
   * Apply updates on an application Version, fetches the update difference, sorts the difference
   * into update types and applies them on the version data objects in order with application and
   * tier operations to be last
   *
   * @param appMk Application modelKey
   * @return ApplicationUpdate object
   * @throws Exception
   */
  public ApplicationUpdate applyApplicationUpdate(ModelKey appMk, AppBulkJobContext bulkJobContext)
          throws Exception {

    try {
      // The no-lock apply is wrapped in a task tagged APPLICATION/UPDATE/REST and handed to
      // lockAndExecuteAppTask keyed on appMk, so it runs while that app's lock is held;
      // computeCurationInfos takes the lock on the same kind of key for its UPDATE_CI work.
      DistributedSemaphoreTask<ApplicationUpdate> distributedSemaphoreTask =
              new DistributedSemaphoreTask<>(
                      () -> applyApplicationUpdateNoLock(appMk, bulkJobContext),
                      new DistributedSemaphoreContext(
                              DistributedSemaphoreContext.Name.APPLICATION,
                              DistributedSemaphoreContext.Operation.UPDATE,
                              DistributedSemaphoreContext.Service.REST));
      return planService.getArkinGroupUtils().lockAndExecuteAppTask(appMk, distributedSemaphoreTask);
    } catch (ArkinEntityException ex) {
      // ArkinEntityException is rethrown unchanged so its error code reaches the caller; any other
      // exception is logged and rethrown through Throwables.propagate, which wraps checked
      // exceptions in a RuntimeException.
      throw ex;
    } catch (Exception e) {
      final String msg = String.format("Error in applying of application update {%s}",
              e.getMessage());
      logger.error(msg, e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Apply application update on a version datamodel entity.
   *
   * @param appMk                    ModelKey of version application Entity
   * @return
   * @throws Exception
   */
  public ApplicationUpdate applyApplicationUpdateNoLock(ModelKey appMk,
                                                        AppBulkJobContext bulkJobContext) throws Exception {

    // Fails with NullPointerException before any work when the instance was built with the
    // three-argument constructor. Steps in order: compute the update, check the global tier limit,
    // rebuild the Application from the saved group minus deleted tiers, rebuild updated tiers, add
    // new tiers under the per-app limit, then store.
    Preconditions.checkNotNull(planService);
    ArkinGroupUtils arkinGroupUtils = planService.getArkinGroupUtils();

    TimeTracker timeTracker = new TimeTracker();
    timeTracker.start("applyApplicationUpdate");

    // One timestamp read here selects the saved app version that computeApplicationUpdate diffs
    // against.
    long currentTimestamp = planService.getTime();

    logger.info("Applying updates on application");
    timeTracker.start("fetchAppUpdate");
    // Passing true filters each tier's physical-IP updates down to IPs that the search reports
    // with zero numbered network interfaces, using one search for the whole app.
    ApplicationUpdate appUpdate = computeApplicationUpdate(appMk, true, currentTimestamp);
    // The app-level status comes from the curation group status. NO_CHANGE ends the call with
    // NO_UPDATE_FOUND and DELETED ends it with DISCOVERED_APP_DELETED, both before anything is
    // written.
    if (appUpdate.getStatus().equals(UpdateStatus.NO_CHANGE)) {
      logger.error("No application update found");
      throw new ArkinEntityException(ArkinEntityErrorCode.NO_UPDATE_FOUND);
    }
    if (appUpdate.getStatus().equals(UpdateStatus.DELETED)) {
      throw new ArkinEntityException(ArkinEntityErrorCode.DISCOVERED_APP_DELETED);
    }

    // Sorts the tier updates. Deleted tier keys are collected, and the net tier delta is +1 per
    // ADDED and -1 per DELETED. Every changed tier that has a saved key goes into tierUpdateMap.
    // Added tiers carry a null key, so they stay out of the map. Example: statuses ADDED, DELETED,
    // UPDATED, NO_CHANGE give a delta of 0, one deleted key, and a map holding the DELETED and
    // UPDATED tiers.
    Map<String, TierUpdate> tierUpdateMap = new HashMap<>();
    Set<String> deletedTierMks = new HashSet<>();
    int deltaTierCountForApp = 0;

    for (TierUpdate tierUpdate : appUpdate.getTiers()) {
      if (tierUpdate.getStatus().equals(UpdateStatus.NO_CHANGE)) {
        continue;
      }
      if (tierUpdate.getStatus().equals(UpdateStatus.DELETED)) {
        deletedTierMks.add(tierUpdate.getModelKey());
        deltaTierCountForApp--;
      }
      if (tierUpdate.getStatus().equals(UpdateStatus.ADDED)) {
        deltaTierCountForApp++;
      }
      if (NullOrEmpty.isFalse(tierUpdate.getModelKey())) {
        tierUpdateMap.put(tierUpdate.getModelKey(), tierUpdate);
      }
    }

    timeTracker.stop("fetchAppUpdate");

    // The global limit is checked with the net delta before the app model is built or stored, so a
    // rejected update changes nothing except a bulk job's running counter.
    checkAndThrowGlobalTierLimit(bulkJobContext, deltaTierCountForApp, arkinGroupUtils,
            appMk.getCustomerId());

    timeTracker.start("createApplicationModel");
    Application application = new Application();
    // Unlike computeApplicationUpdate, which reads the configStore at currentTimestamp, the group
    // here is loaded through arkinGroupUtils.
    ArkinGroup appArkinGrp = arkinGroupUtils.getArkinGroup(appMk);
    if (appArkinGrp == null) {
      throw new ArkinEntityException(ArkinEntityErrorCode.NO_APPLICATION_FOUND);
    }

    ModelKey curationInfoMk = ModelKey.create(appArkinGrp.getCurationInfo().getModelKey());
    CurationInfo curationInfo = curationInfoUtils.fetchCurationInfo(curationInfoMk);
    Map<String, CurationInfoData> tierCurationInfoMap = new HashMap<>();
    // Each tier's curation data is keyed by the entity name of its first source. An added tier is
    // found later only if its update name equals that name, as happens for a tier with a single
    // source. A sub-group with no sources throws at get(0).
    for (CurationInfoData curationInfoData : curationInfo.getSubGroupDataList()) {
      tierCurationInfoMap.put(
              curationInfoData.getSourcesList().get(0).getSourceEntity().getName(),
              curationInfoData);
    }
    // Only app sources not marked DELETED become discovery info on the Application, so a
    // discovered app that has since disappeared is no longer listed as a source.
    for (CurationInfoSource curationInfoSource : curationInfo.getGroupData().getSourcesList()) {
      if (curationInfoSource.getStatus() != CurationInfoSource.STATUS.DELETED) {
        DiscoveryInfo discoveryInfo = DiscoveryInfo.newBuilder()
                .setSource(curationInfoSource.getSource())
                .setSourceGroup(curationInfoSource.getSourceEntity())
                .build();
        application.addDiscoveryInfo(
                com.pelvanix.datacontracts.plan.DiscoveryInfo.convertFromDenorm(discoveryInfo));
      }
    }

    // The app group is copied to a builder, its sub-group list is pruned of deleted tiers, and the
    // pruned group seeds the Application through mapFromObject.
    ArkinGroup.Builder appArkinGrpBuilder = appArkinGrp.toBuilder();
    ArkinGroupDef.Builder groupDefBuilder = appArkinGrpBuilder.getGroupDef().toBuilder();

    // delete existing tiers
    deleteTiers(appArkinGrp, groupDefBuilder, deletedTierMks);
    appArkinGrpBuilder.setGroupDef(groupDefBuilder);

    planService.mapFromObject(appArkinGrpBuilder.build(), application, false);

    List<String> tierNamesToUpdate = new ArrayList<>();
    int tierCount = 0;

    // The per-app limit is read from policy. It is enforced only while new tiers are added below;
    // existing tiers are counted but never rejected.
    int maxTierCount = arkinGroupUtils.getMaxTierPerAppLimitFromPolicy(appMk.getCustomerId());

    // Walks the surviving tiers in their stored order. A tier with a pending update is rebuilt
    // from its saved group plus the update. Any other tier is added as a bare Tier with
    // changed=false that carries only its key and name. tierCount ends as the number of surviving
    // tiers.
    for (int i = 0; i < appArkinGrpBuilder.getGroupDef().getSubGroupCount(); i++) {
      ReferenceDO tierRef = appArkinGrpBuilder.getGroupDef().getSubGroup(i);
      if (tierUpdateMap.containsKey(tierRef.getModelKey())) {
        TierUpdate tierUpdate = tierUpdateMap.get(tierRef.getModelKey());
        createUpdateTierInApp(
                ModelKey.create(tierRef.getModelKey()),
                tierUpdate,
                application,
                arkinGroupUtils,
                null);
        // Only names of updated tiers are recorded, so the duplicate check below compares a new
        // tier's name against updated tiers and earlier new tiers, not against unchanged ones.
        tierNamesToUpdate.add(tierUpdate.getName());
      } else {
        Tier tier = new Tier();
        tier.setChanged(false);
        tier.setId(tierRef.getModelKey());
        tier.setModelKey(tierRef.getModelKey());
        tier.setName(appArkinGrpBuilder.getGroupDef().getSubGroup(i).getName());
        application.getTiers().add(tier);
      }
      tierCount++;
    }

    // add new tiers
    for (TierUpdate tierUpdate : appUpdate.getTiers()) {
      // The limit is checked before each addition. Example: with a maximum of 5 and 4 surviving
      // tiers, the first added tier passes (4 < 5) and raises the count to 5, and a second added
      // tier throws TOTAL_TIER_LIMIT_EXCEEDED.
      if (tierUpdate.getStatus().equals(UpdateStatus.ADDED) && tierCount >= maxTierCount) {
        throw new ArkinEntityException(ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED);
      }
      if (tierUpdate.getStatus().equals(UpdateStatus.ADDED)) {
        CurationInfoData curationInfoData = tierCurationInfoMap.getOrDefault(tierUpdate.getName(), null);
        if (curationInfoData == null) {
          throw new ArkinEntityException(ArkinEntityErrorCode.CURATION_INFO_NULL);
        }
        // avoid duplicate tier names in the app
        if (tierNamesToUpdate.contains(tierUpdate.getName())) {
          logger.info("Found duplicate name for new tier");
          // A clashing name gets the current epoch milliseconds appended, e.g. "web" becomes
          // "web_" followed by the millisecond value. The TierUpdate itself is renamed, so the
          // returned ApplicationUpdate shows the new name.
          tierUpdate.setName(tierUpdate.getName() + "_" + System.currentTimeMillis());
        }
        tierNamesToUpdate.add(tierUpdate.getName());
        createUpdateTierInApp(null, tierUpdate, application, arkinGroupUtils, curationInfoData);
        tierCount++;
      }
    }

    // updateAppMembers receives the keys of every changed existing tier, including deleted ones,
    // along with the membership cache held by this instance.
    arkinGroupUtils.updateAppMembers(appArkinGrpBuilder.build(),
            application, tierUpdateMap.keySet(), arkinGroupMembershipCache);

    timeTracker.stop("createApplicationModel");

    timeTracker.start("storeApplication");
    // Uses the no-lock store variant. When reached through applyApplicationUpdate, the app lock is
    // already held by the task wrapper.
    planService.createOrUpdateApplicationNoLock(
            application,
            appMk,
            false,
            true,
            timeTracker,
            true,
            new HashSet<>());
    timeTracker.stop("storeApplication");
    timeTracker.stop("applyApplicationUpdate");

    logger.info("Apply app update Time tracker :\n{}", timeTracker);

    return appUpdate;
  }

  /**
   * In a bulk job, the delta is added to the job's shared atomic counter and compared with the
   * pre-job count plus that counter. The add happens even when the check then fails. Example:
   * pre-job 90, counter 8, delta 3, limit 100 gives 90 + 11 = 101 > 100, so it throws. Without a
   * bulk context, the customer's current tier count plus the delta is compared with the limit.
   */
  private void checkAndThrowGlobalTierLimit(AppBulkJobContext bulkJobContext,
                                            int currentAppDeltaTierCount,
                                            ArkinGroupUtils arkinGroupUtils,
                                            int customerId) throws Exception {
    // Verify global limit for tiers.
    int totalTierLimit = arkinGroupUtils.getTotalTierLimitFromPolicy(customerId);
    boolean throwError = false;
    if (bulkJobContext != null) {
      if (bulkJobContext.getPreBulkJobTierCount() + bulkJobContext.getJobTierCount()
              .addAndGet(currentAppDeltaTierCount) > totalTierLimit) {
        throwError = true;
      }
    } else {
      int existingTiersCount = arkinGroupUtils.getCurrentTierCount(customerId);
      if (existingTiersCount + currentAppDeltaTierCount > totalTierLimit) {
        throwError = true;
      }
    }
    if (throwError) {
      String msg = I18nUtil
              .getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
                      ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(),
                      new Object[]{totalTierLimit});
      logger.error("{}. Current limit is {}", msg, totalTierLimit);
      // Convert error message to json key property.
      String msgKey = I18nUtil.getJsonKey(
              ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(),
              new Object[]{totalTierLimit});
      throw new ArkinEntityException(msgKey, ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED);
    }
  }

  private void deleteTiers(ArkinGroup appGroup,
                           ArkinGroupDef.Builder groupDefBuilder,
                           Set<String> tierMksToDelete) {
    // Rebuilds the sub-group list from the original group, keeping the original order and dropping
    // references whose key is in tierMksToDelete; an empty set keeps every tier.
    groupDefBuilder.clearSubGroup();
    for (int i = 0; i < appGroup.getGroupDef().getSubGroupCount(); i++) {
      ReferenceDO tierRef = appGroup.getGroupDef().getSubGroup(i);
      if (!tierMksToDelete.contains(tierRef.getModelKey())) {
        groupDefBuilder.addSubGroup(tierRef);
      }
    }
  }

  /**
   * Create or update tier Member and Group objects in application throughtier Update data,.
   *
   * @param tierMk      Optional tier modelkey for update or delete operation
   * @param tierUpdate  Compute tier update object when tier update is applied
   * @param application version application datamodel entity
   * @throws Exception
   */
  private void createUpdateTierInApp(ModelKey tierMk,
                                     TierUpdate tierUpdate,
                                     Application application,
                                     ArkinGroupUtils arkinGroupUtils,
                                     CurationInfoData curationInfoData) throws Exception {
    // Builds the tier's ArkinGroup with applyTierUpdate, maps it onto a Tier flagged as changed,
    // and appends it to the application. Criteria whose membership type is SEARCH have their
    // object type forced to 34; other criteria keep their own type.
    Tier tierUi = new Tier();
    tierUi.setChanged(true);
    planService.mapFromObject(applyTierUpdate(tierMk, tierUpdate, arkinGroupUtils,
            curationInfoData), tierUi, false);
    tierUi.getCriteria().forEach(t -> t.setObjectType(
            t.getMembershipType().equals(MembershipDefType.SEARCH)
                    ? 34 : t.getObjectType()));
    application.getTiers().add(tierUi);
  }

  /**
   * Apply a delta on a version application data model entity. This includes a series of update and
   * create operations .
   *
   * @param tierMk           tier's modelkey, null for a new tier.
   * @param tierUpdate       updates list to be applied to members, group-def of tier
   * @param arkinGroupUtils
   * @param curationInfoData
   * @return
   * @throws Exception
   */
  private ArkinGroup applyTierUpdate(ModelKey tierMk,
                                     TierUpdate tierUpdate,
                                     ArkinGroupUtils arkinGroupUtils,
                                     CurationInfoData curationInfoData) throws Exception {
    // A NO_CHANGE tier is rejected. The rest of the method rebuilds membership wholly from the
    // update lists. Translated members and direct members of an existing tier are cleared first,
    // so the update must list every member to keep, which computeTierUpdate does when called with
    // addNoChangeMembers set.
    if (tierUpdate.getStatus().equals(UpdateStatus.NO_CHANGE)) {
      throw new ArkinEntityException(ArkinEntityErrorCode.NO_UPDATE_FOUND);
    }
    ArkinGroup.Builder tierBuilder;
    ArkinGroupDef.Builder tierGroupDefBuilder;

    // if tierUpdate does not contain tier modelKey, we omit application member
    // loading steps and go on to directly add members to empty ArkinGroup
    if (tierMk == null) {
      tierBuilder = ArkinGroup.newBuilder();
      tierGroupDefBuilder = ArkinGroupDef.newBuilder();
      tierBuilder.setName(tierUpdate.getName());
      tierBuilder.setInfo(DiscoveredApplicationUtils.createInfo(null, tierUpdate.getName()));
      tierBuilder.setGroupType(GroupType.TIER);
      // A new tier is built with an empty model key, and its discovery info is taken from the
      // first curation source. This requires non-null curationInfoData with at least one source.
      tierBuilder.setModelKey("");
      tierBuilder.addDiscoveryInfo(DiscoveryInfo.newBuilder()
              .setSource(curationInfoData.getSources(0).getSource())
              .setSourceGroup(curationInfoData.getSources(0).getSourceEntity())
              .build());
    } else {
      ArkinGroup tierData = arkinGroupUtils.getArkinGroup(tierMk);
      if (tierData == null) {
        throw new ArkinEntityException(ArkinEntityErrorCode.NO_TIER_FOUND);
      }
      tierBuilder = tierData.toBuilder();
      tierGroupDefBuilder = tierData.getGroupDef().toBuilder();
      tierBuilder.clearTranslatedMemberIp();
      tierBuilder.clearTranslatedVirtualMembers();
      tierGroupDefBuilder.clearDirectMember();
    }

    // Members are gathered in the order VMs, physical IPs, Kubernetes services; that order becomes
    // the order of direct members on the tier.
    List<MemberUpdate> allMemberUpdates = new ArrayList<>();
    allMemberUpdates.addAll(tierUpdate.getVms());
    allMemberUpdates.addAll(tierUpdate.getPhysicalIps());
    allMemberUpdates.addAll(tierUpdate.getK8sServices());

    for (MemberUpdate update : allMemberUpdates) {
      ReferenceDO memberRef = ReferenceDO.newBuilder()
              .setModelKey(update.getModelKey())
              .setName(update.getName())
              .build();
      // Every member that is not DELETED becomes a direct member, including NO_CHANGE and UPDATED
      // ones. Because translated members were cleared, the direct list is the only membership the
      // rebuilt tier carries.
      if (!update.getStatus().equals(UpdateStatus.DELETED)) {
        tierGroupDefBuilder.addDirectMember(memberRef);
      }
    }

    tierBuilder.setGroupDef(tierGroupDefBuilder);

    return tierBuilder.build();
  }

  /**
   * Compute delta between datamodel version and current system state
   *
   * @param appMk                application Modelkey
   * @param removeNonPhysicalIps remove non physical IPs from update entity
   * @return
   * @throws Exception
   */
  public ApplicationUpdate computeApplicationUpdate(ModelKey appMk,
                                                    boolean removeNonPhysicalIps,
                                                    long currentTimestamp)
          throws Exception {

    logger.info("computing app update for {}", appMk.getKey());
    // Only keys of type ARKIN_APPLICATION are accepted; any other type raises a plain
    // RuntimeException rather than an ArkinEntityException.
    if (appMk.getObjectType() != ObjectType.ARKIN_APPLICATION_VALUE) {
      throw new RuntimeException(String
              .format("wrong object type %s", appMk.getObjectType()));
    }

    // fetch source group model
    ArkinGroup savedApp = getArkinGroup(appMk, currentTimestamp);
    // The saved app is read as of currentTimestamp; a missing app raises NO_APPLICATION_FOUND and
    // one without a curation info key raises CHANGE_STATE_NOT_FOUND.
    if (savedApp == null) {
      throw new ArkinEntityException(String
              .format("app with modeKey %s does not exist", appMk.getKey()),
              ArkinEntityErrorCode.NO_APPLICATION_FOUND);
    }

    if (!savedApp.hasCurationInfo() || NullOrEmpty.isTrue(savedApp.getCurationInfo().getModelKey())) {
      throw new ArkinEntityException(String.format("no curation info for application %s", appMk),
              ArkinEntityErrorCode.CHANGE_STATE_NOT_FOUND);
    }

    // fetch current application curation info data
    ModelKey curationInfoMk = ModelKey.create(savedApp.getCurationInfo().getModelKey());
    // The curation info holds the pending diffs written by computeCurationInfo; this method only
    // reads it and never stores anything.
    CurationInfo curationInfo = curationInfoUtils.fetchCurationInfo(curationInfoMk);

    // compute a mapping between discovered tier modelkeys
    // to source tier modelkeys for easy lookups
    
	Map<String, String> discoveredToSavedTierMk = new HashMap<>();

	// Maps each discovered tier key to the saved tier key of the sub-group that lists it as a
	// source, so app-level child diffs on discovered tiers can be attributed to saved tiers.
	curationInfo.getSubGroupDataList().forEach(subGrpData -> 
			subGrpData.getSourcesList().forEach(subGrpSrc -> {
				String dTierMk = subGrpSrc.getSourceEntity().getModelKey();
				String savedTierMk = subGrpData.getCuratedEntity().getModelKey();
				discoveredToSavedTierMk.put(dTierMk, savedTierMk);
			}));

    // construct applicationUpdate object from curation info status
    ApplicationUpdate appUpdate = new ApplicationUpdate();
    appUpdate.setModelKey(savedApp.getModelKey());
    appUpdate.setName(savedApp.getName());
    // The app status starts from the curation group status; the tier statuses below do not change
    // it.
    appUpdate.setStatus(UpdateStatus.valueOfDenormStauts(curationInfo.getGroupData().getStatus()));

    // A saved tier can receive several statuses when more than one discovered app lists its
    // discovered tiers, so they are collected in a multimap and merged later. Sources from
    // CUSTOM_PATTERN discovery are skipped entirely.
    HashMultimap<String, UpdateStatus> savedTierToStatus = HashMultimap.create();
    for (CurationInfoSource curationInfoSource : curationInfo.getGroupData().getSourcesList()) {
      logger.info("curationInfo: modelKey {}, source type {}", curationInfo.getModelKey(), curationInfoSource.getSource().getType());
      if (curationInfoSource.getSource().getType() == DiscoverySource.Type.CUSTOM_PATTERN) {
        logger.info("Membership Update is not supported for pattern based applications");
        continue;
      }
      // A child diff whose discovered tier has no mapping is recorded under a null saved key,
      // which no tier update with a key will match.
      curationInfoSource.getChildDiffList().forEach(c -> savedTierToStatus.put(
              discoveredToSavedTierMk.get(c.getRef().getModelKey()),
              UpdateStatus.valueOfDenormStauts(c.getStatus())
      ));
    }

    List<TierUpdate> tierUpdates = new ArrayList<>();
    for (CurationInfoData curationInfoData : curationInfo.getSubGroupDataList()) {
      // Unchanged members are included so the update holds the full membership that
      // applyTierUpdate needs. IP filtering is left to the single app-wide pass at the end.
      TierUpdate tierUpdate = computeTierUpdate(curationInfoData, true, false);
      // When the app-level diffs mention this saved tier, their merged status replaces the tier's
      // own curation status; otherwise the tier keeps its own.
      if (savedTierToStatus.containsKey(tierUpdate.getModelKey())) {
        tierUpdate.setStatus(
                UpdateStatus.mergeGroupStatus(savedTierToStatus.get(tierUpdate.getModelKey())));
      }
      tierUpdates.add(tierUpdate);
    }

    appUpdate.setTiers(tierUpdates);

    return removeNonPhysicalIps ? removeNonPhysicalIps(appUpdate) : appUpdate;
  }

  /**
   * Compute membership delta for tiers from curation info data
   *
   * @param curationInfoData     curation info diff tier
   * @param addNoChangeMembers   add members whose status is NO_CHANGE
   * @param removeNonPhysicalIps remove virtual ip from update data
   * @return
   * @throws Exception
   */
  public TierUpdate computeTierUpdate(CurationInfoData curationInfoData,
                                      boolean addNoChangeMembers,
                                      boolean removeNonPhysicalIps) throws Exception {
    // The saved tier is read at the current clock time, not at the timestamp used for the app in
    // computeApplicationUpdate.
    long currentTimestamp = Clock.instance().getCurrentTimeMillis();
    ModelKey tierMK;
    String tierName;
    // A curated entity means the tier already exists as a saved tier. Otherwise the tier is new,
    // has a null key, and is named by joining its source names, e.g. sources "web" and "front"
    // give "web-front".
    if (curationInfoData.hasCuratedEntity()) {
      tierMK = ModelKey.create(curationInfoData.getCuratedEntity().getModelKey());
      tierName = curationInfoData.getCuratedEntity().getName();
    } else {
      tierMK = null;
      tierName = curationInfoData.getSourcesList().stream()
              .map(t -> t.getSourceEntity().getName())
              .collect(Collectors.joining("-"));
    }

    TierUpdate tierUpdate = new TierUpdate();
    tierUpdate.setModelKey(tierMK != null ? tierMK.getKey() : null);
    tierUpdate.setName(tierName);
    tierUpdate.setStatus(UpdateStatus.valueOfDenormStauts(curationInfoData.getStatus()));

    // Diffs are keyed by member key, so when two sources report the same member, the later
    // source's status wins.
    Map<String, MemberUpdate> memberUpdateMap = new HashMap<>();
    
	for (CurationInfoSource curationInfoSource : curationInfoData.getSourcesList()) {
		curationInfoSource.getChildDiffList().forEach(
			c -> memberUpdateMap.put(
			c.getRef().getModelKey(), 
			new MemberUpdate(
							c.getRef().getName(), 
							c.getRef().getModelKey(),
							UpdateStatus.valueOfDenormStauts(c.getStatus()))
		));
	}

    // if saved Tier is not found then no need to populate the update members with unchanged member
    ArkinGroup savedTier = getArkinGroup(tierMK, currentTimestamp);
    // getArkinGroup returns null for a null key, so new tiers get no unchanged members. For saved
    // tiers, members from translated IPs, translated virtual members and direct members are added
    // as NO_CHANGE unless a diff already covers them, and the first occurrence wins.
    if (savedTier != null && addNoChangeMembers) {
      // adding no change members
    
      savedTier.getTranslatedMemberIpList().forEach(t -> {
        if (!memberUpdateMap.containsKey(t.getModelKey())) {
          memberUpdateMap.put(
                  t.getModelKey(),
                  new MemberUpdate(t.getName(), t.getModelKey(), UpdateStatus.NO_CHANGE));
        }
      });
      
      savedTier.getTranslatedVirtualMembersList().forEach(t -> {
        if (!memberUpdateMap.containsKey(t.getModelKey())) {
          memberUpdateMap.put(
                  t.getModelKey(),
                  new MemberUpdate(t.getName(), t.getModelKey(), UpdateStatus.NO_CHANGE));
        }
      });
      
      savedTier.getGroupDef().getDirectMemberList().forEach(t -> {
        if (!memberUpdateMap.containsKey(t.getModelKey())) {
          memberUpdateMap.put(
                  t.getModelKey(),
                  new MemberUpdate(t.getName(), t.getModelKey(), UpdateStatus.NO_CHANGE));
        }
      });    
    }
    // Each member is placed into the VM, Kubernetes service or physical-IP list by the object type
    // in its key; other types are dropped with a warning.
    addMemberUpdates(memberUpdateMap.values(), tierUpdate);
    return removeNonPhysicalIps ? removeNonPhysicalIps(tierUpdate) : tierUpdate;
  }

  /**
   * Compute Curation information based on the difference between stored discovered ArkinGroup(s)
   * And newly discovered ArkinGroups, update membership on stored application by computing the diff
   * between stored discovered application and new discovered application
   *
   * @param storedDiscoveredApp
   * @param newDiscoveredApp
   * @param storedDiscoveredTiers
   * @param newDiscoveredTiers
   * @return
   * @throws Exception
   */

  public boolean computeCurationInfos(ArkinGroup storedDiscoveredApp,
      ArkinGroup newDiscoveredApp,
      Map<String, ArkinGroup> storedDiscoveredTiers,
      Map<String, ArkinGroup> newDiscoveredTiers)
          throws Exception {
      
    // When there is no stored discovered app, a skeleton copied from the new one stands in, so
    // every current member later counts as added. When both are null, the method returns true
    // without touching any curation info.
    ArkinGroup safeStoredDiscoveredApp = fillSavedGroupData(storedDiscoveredApp, newDiscoveredApp);
    if (safeStoredDiscoveredApp == null) {
      logger.info("discovered application {} is not stored", (newDiscoveredApp != null) ? newDiscoveredApp.getModelKey() : "");
      return true;
    }
    
    // This local helper has no PlanService and is used here only to take the per-app lock.
    ArkinGroupUtils arkinGroupUtils = new ArkinGroupUtils(dataModel, searchUtils,
                                                          configStore, null, logger);

    ModelKey discoveredAppMk = ModelKey.create(safeStoredDiscoveredApp.getModelKey());

    // fetch all stored applications where the discovered app is a source
    Set<ModelKey> savedAppMks = CurationInfoSearchUtils.getCuratedApps(discoveredAppMk,
                                                                       discoveredAppMk.getCustomerId(),
                                                                       true, searchUtils);

    // savedAppMks lists every saved app that names this discovered app as a source; each one gets
    // its own curation info update under its own lock.
    logger.info("Saved applications for discovered app {}: {}", discoveredAppMk, savedAppMks);
    
    // iterate over all the app for which the discoveredApp is a source
    for (ModelKey savedAppMk : savedAppMks) {
      // The saved app is read before its lock is taken, and that snapshot is what the locked task
      // diffs against.
      ArkinGroup savedApp = getArkinGroup(savedAppMk, Clock.instance().getCurrentTimeMillis());
            
      logger.info("Calculating curationInfo for discovered app {} and saved app {}",
    		  discoveredAppMk, savedAppMk);
            
      DistributedSemaphore.DistributedSemaphoreTask<Void> task =
              new DistributedSemaphore.DistributedSemaphoreTask<>(
                      () -> computeCurationInfo(safeStoredDiscoveredApp, newDiscoveredApp,
                              storedDiscoveredTiers, newDiscoveredTiers,
                              savedApp),
                      new DistributedSemaphoreContext(
                              DistributedSemaphoreContext.Name.APPLICATION,
                              DistributedSemaphoreContext.Operation.UPDATE_CI,
                              DistributedSemaphoreContext.Service.SAMZA));

      // Failing to get the lock for one app returns false at once, so the remaining saved apps are
      // not processed in this call; other exceptions from the task propagate. true means every
      // saved app was handled.
      try {
        arkinGroupUtils.lockAndExecuteAppTask(savedAppMk, task, logger);
      } catch (DistributedSemaphore.PermitAcquisitionTimeoutException |
              DistributedSemaphore.DistributedSemaphoreOperationException exception) {
        logger.error("Could not update curation info due to unavailability of lock for app {}",
                savedApp, exception);
        return false;
      }
    }
    return true;
  }

  /**
   * Reverts the stored discovered app to its last published state, diffs it against the new
   * discovered app and the saved app, and does the same for each tier that got a status. Each
   * tier's member diffs and status become a CurationInfoSource, and the app-level tier diffs
   * become the app source. All are merged into the fetched curation info and stored.
   */
  private Void computeCurationInfo(ArkinGroup storedDiscoveredApp,
      ArkinGroup newDiscoveredApp,
      Map<String, ArkinGroup> storedDiscoveredTiers,
      Map<String, ArkinGroup> newDiscoveredTiers,
      ArkinGroup savedApp)
          throws Exception {

    if (!savedApp.hasCurationInfo() || 
    		!savedApp.getCurationInfo().hasModelKey()) {
    	    			
      logger.info("No curationInfo ref present in saved app {}", 
    		  savedApp.getModelKey());
    }

    // The stored discovered app must carry at least one discovery info. Its source is used when
    // fillCurationInfoSource creates a source that did not exist before.
    DiscoverySource discoverySource = storedDiscoveredApp.getDiscoveryInfo(0).getSource();
    
    // fetch CurationInfo instance for the given application
    CurationInfo curationInfo =
    		curationInfoUtils.fetchCurationInfo(ModelKey.create(savedApp.getCurationInfo().getModelKey()));
    // The curation info must hold an app source whose entity key equals the stored discovered
    // app's key; otherwise the findFirst().get() below throws NoSuchElementException.
    logger.debug("Stored Curation Info {}", curationInfo);
    
    // map discovered tiers modelkey to source tiers modelkey
    Map<ModelKey, ModelKey> discoveredToSavedTierMk = new HashMap<>();
    Map<String, CurationInfoSource> dTierMkToCurationInfoSrc = new HashMap<>();
    
	// Builds two lookups from the tier sub-groups: discovered tier key to saved tier key, which is
	// null when the curated key is not valid, and discovered tier key to that tier's existing
	// curation source.
	curationInfo.getSubGroupDataList().forEach(subGrpData -> 
			subGrpData.getSourcesList().forEach(subGrpSrc -> {
				ModelKey dTierMk = ModelKey.create(subGrpSrc.getSourceEntity().getModelKey());
				ModelKey savedTierMk = ModelKey.createIfValid(subGrpData.getCuratedEntity().getModelKey());
				discoveredToSavedTierMk.put(dTierMk, savedTierMk);
				dTierMkToCurationInfoSrc.put(dTierMk.getKey(), subGrpSrc);
			}));
    
    // find curation info source matching the given stored discovered app
    CurationInfoSource appCurationInfoSource = curationInfo.getGroupData().getSourcesList()
            .stream()
            .filter(src -> src.getSourceEntity().getModelKey()
            		.equals(storedDiscoveredApp.getModelKey()))
            .findFirst().get();

    // first revert backward change on a vm/pm/svc if it was deleted
    // because it is not in store discovered tier or app
    ArkinGroup baseDiscoveredApp = revertDiff(storedDiscoveredApp, appCurationInfoSource, true);
    
    // baseDiscoveredApp is the stored app reverted by revertDiff: tiers with a recorded DELETED
    // diff are put back and tiers with a recorded ADDED diff are removed. Diffing from this base
    // makes the new diff cover every change since the curation was last published, not just the
    // latest refresh.
    Map<ReferenceDO, UpdateStatus> tiersUpdateMap = new HashMap<>();

    // The members compared here are tiers; computeGroupDiff keys saved tiers by their discovered
    // key through discoveredToSavedTierMk, and fills tiersUpdateMap with one status per discovered
    // tier it classifies.
    UpdateStatus appStatus = computeGroupDiff(
    		baseDiscoveredApp, 
    		newDiscoveredApp, 
    		savedApp,
            discoveredToSavedTierMk, 
            tiersUpdateMap);

    // update membership of tiers
    for (ReferenceDO dtierRef : tiersUpdateMap.keySet()) {
      // Each discovered tier with an app-level status is diffed at member level; its saved tier
      // key is null when the tier is not linked to a saved tier yet.
      String dtierMk = dtierRef.getModelKey();
      ModelKey savedTierMk = discoveredToSavedTierMk.get(ModelKey.create(dtierMk));
      
	  logger.info("Calculating curationInfo for discovered tier {} and saved tier {}",
			  dtierMk, savedTierMk);

      // The new discovered tier is null when it vanished; the stored one falls back to a skeleton
      // of the new one, so a tier seen for the first time is diffed from an empty membership.
      ArkinGroup newDiscoveredTier = newDiscoveredTiers.getOrDefault(dtierMk, null);
      ArkinGroup storedDiscoveredTier = fillSavedGroupData(
    		  storedDiscoveredTiers.getOrDefault(dtierMk, null),
                                                  newDiscoveredTier);
      // A null saved key gives a null saved tier, and computeGroupDiff then applies no
      // saved-membership filter to this tier's members.
      ArkinGroup savedTier = getArkinGroup(savedTierMk, Clock.instance().getCurrentTimeMillis());
      CurationInfoSource tierCurationInfoSource = dTierMkToCurationInfoSrc.getOrDefault(
              dtierMk, null);

      // first revert backward change on a vm/pm/svc if it was deleted
      // because it is not in store discovered tier or app
      ArkinGroup baseDiscoveredTier = revertDiff(
              storedDiscoveredTier, tierCurationInfoSource, false);

      Map<ReferenceDO, UpdateStatus> memberUpdateMap = new HashMap<>();

      // The tier map is passed as null; computeGroupDiff reads it only when the saved group has
      // sub-groups, so this call relies on saved tiers having none.
      UpdateStatus tierStatus =
              computeGroupDiff(baseDiscoveredTier, newDiscoveredTier, savedTier, null,
                      memberUpdateMap);
      
	  // replace the tier update status if the actual state of the tier
      // in UI is deleted and needs to be marked as such
      
      if (tiersUpdateMap.containsKey(dtierRef) 
    	 && tierStatus == UpdateStatus.DELETED
    	 && tiersUpdateMap.get(dtierRef) != UpdateStatus.DELETED) {
    	  
    	  // When the member diff says DELETED, for example because the tier currently has no
    	  // members, but the app-level diff gave the tier another status such as ADDED, the
    	  // app-level status is kept.
    	  tierStatus = tiersUpdateMap.get(dtierRef);
      }     

      logger.info("Tier Update Status: {}", tierStatus);
      tiersUpdateMap.put(dtierRef,tierStatus);
      
      // The rebuilt source replaces the tier's entry, so fillCurationInfo later picks up the new
      // child diffs and status for this discovered tier.
      dTierMkToCurationInfoSrc
      	.put(dtierMk, 
      		 fillCurationInfoSource(
      				    memberUpdateMap, 
              			tierCurationInfoSource,
              			tierStatus, 
              			dtierRef,
              			discoverySource));
    }

    // An unchanged app takes the merged status of its tiers. The merge can come out null, which is
    // stored as NO_CHANGE.
    if (appStatus == UpdateStatus.NO_CHANGE) {
      // For filling application status from unchanged application
      // but with tier changes
      appStatus = UpdateStatus.mergeGroupStatus(ImmutableSet.copyOf(tiersUpdateMap.values()));
    }

    logger.info("App Update Status: {}", appStatus);
    CurationInfoSource newAppCurationInfoSource = fillCurationInfoSource(
            tiersUpdateMap,
            appCurationInfoSource,
            appStatus == null ? UpdateStatus.NO_CHANGE : appStatus,
            Reference.toReferenceDO(storedDiscoveredApp.getModelKey(), storedDiscoveredApp.getName()),
            discoverySource);

    // Collects every discovered tier key from both the new and the stored discovered app. Tiers
    // among them that received no status are skipped when curation info is rebuilt. Example: a
    // tier in both old and new whose key maps to no saved tier gets no status, so its curation
    // source is dropped.
    ImmutableSet.Builder<String> allDTierMks = ImmutableSet.builder();
    
    if (newDiscoveredApp != null) {
      newDiscoveredApp.getGroupDef().getSubGroupList().forEach(t -> allDTierMks.add(t.getModelKey()));
    }
    if (storedDiscoveredApp != null) {
      storedDiscoveredApp.getGroupDef().getSubGroupList().forEach(t -> allDTierMks.add(t.getModelKey()));
    }
    
    Set<String> skipTiers = Sets.difference(allDTierMks.build(), tiersUpdateMap.keySet().stream()
            .map(ReferenceDO::getModelKey).collect(Collectors.toSet()));

    logger.info("skip tiers in curationInfo {}", skipTiers);
    // update curation info object and store the curation info object
    CurationInfo result  = fillCurationInfo(
            newAppCurationInfoSource,
            dTierMkToCurationInfoSrc,
            skipTiers,
            curationInfo);
    // The whole rebuilt curation info replaces the stored one, so sub-groups whose sources were
    // all skipped disappear from storage.
    logger.debug("Updated Curation Info {}", result);
    curationInfoUtils.storeCurationInfo(result);
    return null;
  }

  /**
   * Merge update status and changed and unchanged members into a CurationInfoSource object
   * representing a curation-group.
   *
   * @param updateMap        membership updates for source: both changed & unchanged status
   * @param curationInfoSource  curation info source group object to be updated
   * @param updateStatus        status of curationInfoSource
   * @param srcRef              source entity identifier
   * @param discoverySource     where the src Entity was computed from
   * @return
   */

  private CurationInfoSource fillCurationInfoSource(Map<ReferenceDO, UpdateStatus> updateMap,
                                                    CurationInfoSource curationInfoSource,
                                                    UpdateStatus updateStatus,
                                                    ReferenceDO srcRef,
                                                    DiscoverySource discoverySource) {
    // An existing source keeps its identity and discovery source and only has its status and child
    // diffs replaced. A missing source is created from discoverySource and srcRef.
    CurationInfoSource.Builder result = curationInfoSource == null ?
    		CurationInfoSource.newBuilder()
            .setSource(discoverySource).setSourceEntity(srcRef) :
    		curationInfoSource.toBuilder();
    result.setStatus(updateStatus.denormStatus);
    // Child diffs are rebuilt from the map, and only ADDED, DELETED and UPDATED entries are kept;
    // NO_CHANGE members are left out, so stored child diffs list changes only.
    result.clearChildDiff();
    
    for (Map.Entry<ReferenceDO, UpdateStatus> entry : updateMap.entrySet()) {
      ReferenceDO k = entry.getKey();
      UpdateStatus v = entry.getValue();
      
	  switch (v) {
          case ADDED:
          case DELETED:
          case UPDATED:
              result.addChildDiff(
                      UpdateDiff.newBuilder()
                              .setRef(k)
                              .setStatus(v.denormStatus).build());
              break;
          default:
        	 break;
      }
    }
    return result.build();
  }

  /**
   * fill newly discovered curationinfo sources to to updated CurationdataInfo object
   *
   * @param curationInfoSources discovrered group curation info that we are updating membership for
   * @param skipTiers           curation groups to skip from adding to current group
   * @param curationInfoData    curationdata item to be updated
   * @return
   */
  private CurationInfoData fillCurationInfoData(Map<String, CurationInfoSource> curationInfoSources,
                                                      Set<String> skipTiers,
                                                      CurationInfoData curationInfoData) {
    // Rebuilds a curation data item's sources in their existing order. Skipped keys are dropped,
    // keys present in the map are replaced by the new source, and the others are kept as they are.
    // Map entries matching no existing source are appended as ADDED. The item's status is the
    // merge of all kept statuses, with a null merge stored as NO_CHANGE.
    CurationInfoData.Builder result = curationInfoData.toBuilder();
    result.clearSources();
    result.clearStatus();

    // source modelkey of newly added groups
    Set<String> newSources = new HashSet<>(curationInfoSources.keySet());
    // Collects the status of every source kept in this item; these are merged into the item's
    // status at the end.
    Set<UpdateStatus> statuses = new HashSet<>();

    for (CurationInfoSource src : curationInfoData.getSourcesList()) {
     
    	// A source whose discovered key is in skipTiers is neither copied nor counted toward the
    	// item's status.
    	if (skipTiers.contains(src.getSourceEntity().getModelKey())) {
          // skip copying this source
          // typically saved tier does not exist
          // don't have to skip saved app, since logic is being applied on applications and tiers
          // hence all of the curations info sources has to be in one of newDiscoveredGroups list
          continue;
        }
        
    	// Removing the key from newSources marks it as matched, so the loop below appends only
    	// sources that had no existing entry.
    	if (curationInfoSources.containsKey(src.getSourceEntity().getModelKey())) {
          newSources.remove(src.getSourceEntity().getModelKey());
          CurationInfoSource curationInfoSource 
      		= curationInfoSources.get(src.getSourceEntity().getModelKey());
          result.addSources(curationInfoSource);
          statuses.add(UpdateStatus.valueOfDenormStauts(curationInfoSource.getStatus()));
        } else {
          result.addSources(src);
          statuses.add(UpdateStatus.valueOfDenormStauts(src.getStatus()));
        }
    }
    
    logger.info("newly added curationInfoSources {}: {}", newSources.size(), newSources);
    
    // Unmatched sources are appended and counted as ADDED regardless of their own status, because
    // this item did not hold them before.
    for (String mk : newSources) {
      if (skipTiers.contains(mk)) {
        // skip copying this source
        // typically saved tier does not exist
        // don't have to skip saved app, since logic is being applied on applications and tiers
        // hence all of the curations info sources has to be in one of newDiscoveredGroups list
        continue;
      }
      result.addSources(curationInfoSources.get(mk));
      statuses.add(UpdateStatus.ADDED);
    }

    // Example: kept statuses {NO_CHANGE, ADDED} are combined by mergeGroupStatus into one group
    // status; an empty set can merge to null, which is stored as NO_CHANGE.
    UpdateStatus updateStatus = UpdateStatus.mergeGroupStatus(statuses);
    result.setStatus(updateStatus == null ? 
    		CurationInfoSource.STATUS.NO_CHANGE : updateStatus.denormStatus);
    return result.build();
  }

  /**
   * Update app curation info object with new Groups and membership for tiers from the the merged
   * difference between new discovered ArkinGroups and stored discoveredArkinGroups.
   *
   * @param appCurationInfoSource      curation info data for application source group
   * @param tierCurationInfoSources    Curarion info data for tiers source group
   * @param skipTiers stored tiers to skip while updating curation info
   * @param curationInfo
   * @return
   */
  
  private CurationInfo fillCurationInfo(CurationInfoSource appCurationInfoSource,
                                         Map<String, CurationInfoSource> tierCurationInfoSources,
                                         Set<String> skipTiers,
                                         CurationInfo curationInfo) {
	  
    // The app group data is rebuilt with only the app source replaced and nothing skipped. Each
    // existing tier sub-group is rebuilt from the new sources of its own discovered keys.
    // Discovered tiers found in no sub-group become new single-source sub-groups.
    CurationInfo.Builder result = curationInfo.toBuilder();
    result.clearSubGroupData();
    result.clearGroupData();

    // construct app CurationInfoData with new curationinfoSources
    result.setGroupData(fillCurationInfoData(ImmutableMap
            .of(appCurationInfoSource.getSourceEntity().getModelKey(),appCurationInfoSource),
            ImmutableSet.of(), curationInfo.getGroupData()));

    // make a list of all discovered tiers in new discovered app start with all discovered tiers
    Set<String> newDTiersMks = new HashSet<>(tierCurationInfoSources.keySet());
    
    // update membership on discoveredTiers which are already stored
    for (CurationInfoData subGrpData : curationInfo.getSubGroupDataList()) {
      // The keys of this sub-group's sources are removed from the new-tier set, so each discovered
      // tier already tracked by a sub-group is not also added as a new sub-group.
      Set<String> mks = subGrpData.getSourcesList().stream()
              .map(t -> t.getSourceEntity().getModelKey()).collect(Collectors.toSet());
      newDTiersMks.removeAll(mks);
      CurationInfoData curationInfoData = fillCurationInfoData(mks
                      .stream()
                      .collect(Collectors.toMap(Functions.identity(),
                                                tierCurationInfoSources::get, (v1, v2) -> v2)),
                                                skipTiers,
                                                subGrpData);
      // A sub-group left without sources, for example when all of its sources are skipped, is
      // dropped from the curation info.
      if (curationInfoData.getSourcesCount() > 0) {
        result.addSubGroupData(curationInfoData);
      }
    }

    logger.info("new discovered tiers {}: {}", newDTiersMks.size(), newDTiersMks);
    
    // store any new tiers that previously did not exist
    
    for (String dt : newDTiersMks) {
      // A new sub-group starts empty, so its single source is appended as ADDED and it has no
      // curated entity; computeTierUpdate later treats such a sub-group as a new tier.
      CurationInfoData curationInfoData =
              fillCurationInfoData(
                      ImmutableMap.of(dt, tierCurationInfoSources.get(dt)),
                      skipTiers,
                      CurationInfoData.newBuilder().build());

      if (curationInfoData.getSourcesCount() > 0) {
        result.addSubGroupData(curationInfoData);
      }
    }
    return result.build();
  }

  /**
   * Mark discovered apps as deleted in curation info that are no longer present as discovered app
   * on system
   *
   * @param curationInfoMk
   * @return
   * @throws Exception
   */
  public boolean markDeletedDiscoveredAppsInCI(ModelKey curationInfoMk) throws Exception {

    // Returns false when the curation info cannot be fetched or when no app source needs marking.
    // In the second case the tier sources are not checked either, so tier marking only happens
    // alongside at least one app.
    CurationInfo curationInfo = curationInfoUtils.fetchCurationInfo(curationInfoMk);

    if (curationInfo == null) {
      logger.error("Failed to fetch curation info");
      return false;
    }

    // The app sources to mark are those that are not pattern-based, not already DELETED, and
    // missing from the discovered-application search.
    Set<String> appMksToDeleteInCI = getAppToMarkForDeletion(curationInfo);

    if (appMksToDeleteInCI.isEmpty()) {
      logger.info(
              "No need to update for curation info {}. All deleted discovered apps are already marked as deleten.",
              curationInfoMk);
      return false;
    }

    logger.info(
            "need to update for curation info {}. Deleted discovered apps {} are not marked as deleted.",
            curationInfoMk, StringUtils.join(appMksToDeleteInCI, ","));

    //update app curation info
    CurationInfo.Builder appCIBuilder = curationInfo.toBuilder();
    // The group data is rebuilt with marked sources set to DELETED and their child diffs cleared,
    // and its status becomes the merge of all source statuses.
    appCIBuilder.clearGroupData();

    List<CurationInfoSource> appSources = new ArrayList<>();
    Set<UpdateStatus> appSourceStatus = new HashSet<>();
    
    curationInfo.getGroupData().getSourcesList().stream().forEach(source -> {
      if (appMksToDeleteInCI.contains(source.getSourceEntity().getModelKey())) {
        appSources.add(source.toBuilder()
                .setStatus(STATUS.DELETED)
                .clearChildDiff()
                .build());
        appSourceStatus.add(UpdateStatus.valueOfDenormStauts(STATUS.DELETED));
      } else {
        appSources.add(source);
        appSourceStatus.add(UpdateStatus.valueOfDenormStauts(source.getStatus()));
      }
    });

    CurationInfoData.Builder appCIDataBuilder = curationInfo.getGroupData().toBuilder();
    appCIDataBuilder.clearSources();
    appCIDataBuilder.addAllSources(appSources);
    appCIDataBuilder.setStatus(UpdateStatus.mergeGroupStatus(appSourceStatus).denormStatus);

    appCIBuilder.setGroupData(appCIDataBuilder.build());

    //update tier curation info
    Set<String> sourceTiersToDelInCI = getTiersToMarkForDeletion(curationInfo);

    // Every tier sub-group is rebuilt, even when unchanged. Sources whose discovered tier is
    // missing from the search are set to DELETED with child diffs cleared, and each sub-group's
    // status is re-merged from its sources.
    List<CurationInfoData> tierCIData = new ArrayList<>();
    for (CurationInfoData oldTierCI : curationInfo.getSubGroupDataList()) {
      Set<UpdateStatus> tierSourcesStatus = new HashSet<>();
      List<CurationInfoSource> tierCIsources = new ArrayList<>();
      for (CurationInfoSource oldTierCIsource : oldTierCI.getSourcesList()) {
        if (sourceTiersToDelInCI.contains(oldTierCIsource.getSourceEntity().getModelKey())) {
          CurationInfoSource.Builder ciSource = oldTierCIsource.toBuilder();
          ciSource.clearChildDiff();
          ciSource.setStatus(STATUS.DELETED);
          tierSourcesStatus.add(UpdateStatus.valueOfDenormStauts(STATUS.DELETED));
          tierCIsources.add(ciSource.build());
        } else {
          tierSourcesStatus.add(UpdateStatus.valueOfDenormStauts(oldTierCIsource.getStatus()));
          tierCIsources.add(oldTierCIsource);
        }
      }
      CurationInfoData.Builder tierCiDataBuilder = oldTierCI.toBuilder();
      tierCiDataBuilder.clearSources();
      tierCiDataBuilder.addAllSources(tierCIsources);
      tierCiDataBuilder.setStatus(UpdateStatus.mergeGroupStatus(tierSourcesStatus).denormStatus);

      tierCIData.add(tierCiDataBuilder.build());
    }

    appCIBuilder.clearSubGroupData();
    appCIBuilder.addAllSubGroupData(tierCIData);

    //Store updated curation info
    curationInfoUtils.storeCurationInfo(appCIBuilder.build());

    return true;
  }

  /**
   * Collects discovered tier keys from non-pattern, non-deleted tier sources, then removes those
   * the discovered-tier search still returns. What remains are tiers to mark as deleted. The
   * customer id comes from the curation info key.
   */
  @VisibleForTesting
  public Set<String> getTiersToMarkForDeletion(CurationInfo curationInfo) throws Exception {
    Set<String> presentSourceTiersInCI = new HashSet<>();
    for (CurationInfoData ci : curationInfo.getSubGroupDataList()) {
      for (CurationInfoSource info : ci.getSourcesList()) {
        if (info.getSource().getType() != DiscoverySource.Type.CUSTOM_PATTERN
                && info.getStatus() != STATUS.DELETED) {
          presentSourceTiersInCI.add(info.getSourceEntity().getModelKey());
        }
      }
    }

    Set<String> presentSourceTiersInStore = getPresentArkinGroupsFrom(
            ModelKey.create(curationInfo.getModelKey()).getCustomerId(),
            presentSourceTiersInCI, DISCOVERED_TIER_EXP);

    presentSourceTiersInCI.removeAll(presentSourceTiersInStore);

    return presentSourceTiersInCI;
  }

  /**
   * Same approach for app sources. An empty candidate set skips the search and returns empty.
   */
  @VisibleForTesting
  public Set<String> getAppToMarkForDeletion(CurationInfo curationInfo) throws Exception {
    ModelKey curationInfoMk = ModelKey.create(curationInfo.getModelKey());

    Set<String> presentAppMksInCI = new HashSet<>();

    curationInfo.getGroupData().getSourcesList().stream().forEach(source -> {
      if (source.getSource().getType() != DiscoverySource.Type.CUSTOM_PATTERN
              && source.getStatus() != STATUS.DELETED) {
        presentAppMksInCI.add(source.getSourceEntity().getModelKey());
      }
    });

    if (!presentAppMksInCI.isEmpty()) {
      Set<String> presentAppMksInStore = getPresentArkinGroupsFrom(
              curationInfoMk.getCustomerId(), presentAppMksInCI, DISCOVERED_APP_EXP);

      presentAppMksInCI.removeAll(presentAppMksInStore);
    }

    return presentAppMksInCI;
  }

  /**
   * Builds the query from the template and the quoted key list, blocks on the search future, and
   * rebuilds a model key from each returned document's customer, object type and object id.
   */
  public Set<String> getPresentArkinGroupsFrom(int customerId, Set<String> discoveredArkinGroupMks,
                                               String queryExp)
          throws Exception {
    String discoveredGroups =
            com.pelvanix.query.runner.ArkinGroupUtils.getCommaSeparatedQuotedValues(discoveredArkinGroupMks);
    String query = String.format(queryExp, discoveredGroups);

    QueryResult queryResult = (QueryResult) searchUtils.runSearch(customerId, query).get();

    Set<String> presentDiscoveredGroupMks = new HashSet<>();
    queryResult.getDocIds().mkIter((idx, cid, ot, oid) -> {
      String memberMk = ModelKey.createKey(cid, ot, oid);
      presentDiscoveredGroupMks.add(memberMk);
      return true;
    });
    return presentDiscoveredGroupMks;
  }

  /**
   * Compute and arkinGroup diff between old model group and new discovered groups and map it to
   * currently stored arkinGroup (Example: AppArkinGroup(with tiers as member) or TierArkinGroup
   *
   * @param oldGroup               Known state of discovered ArkinGroup
   * @param currentGroup           Current state of discovered ArkinGroup
   * @param savedGroup             Stored version of the given DiscoveredGroup entity
   * @param discoveredToSavedTierMk Map of discovered tier ModelKey to saved tier modelkey
   * @param memberRefUpdateMap  Compute membership update statuses of members of discovered groups
   *                               in new discovered group list
   * @return
   */
  public final UpdateStatus computeGroupDiff(ArkinGroup oldGroup,
                                             ArkinGroup currentGroup,
                                             ArkinGroup savedGroup,
                                             Map<ModelKey, ModelKey> discoveredToSavedTierMk,
                                             Map<ReferenceDO, UpdateStatus> memberRefUpdateMap) {
    // Turns each group into a map of member key to name. A group with sub-groups uses those, as an
    // app does with tiers; otherwise translated virtual members and translated IPs are used, as
    // for a tier. Duplicate keys keep the last name. The key sets go to the set-based overload,
    // and each classified member is written into memberRefUpdateMap with a resolved name.
    Map<String, String> oldMembers = new HashMap<>();
    Map<String, String> currentMembers = new HashMap<>();
    Map<String, String> savedMembers = new HashMap<>();

    if (oldGroup != null) {
      if (oldGroup.getGroupDef().getSubGroupCount() > 0) {
        oldMembers.putAll(
        		oldGroup.getGroupDef().getSubGroupList().stream()
                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
      } else {
        oldMembers.putAll(oldGroup.getTranslatedVirtualMembersList().stream()
                .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2))
        );
        oldMembers.putAll(oldGroup.getTranslatedMemberIpList().stream()
                .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
      }
    }

    if (currentGroup != null) {
      if (currentGroup.getGroupDef().getSubGroupCount() > 0) {
        currentMembers.putAll(
        		currentGroup.getGroupDef().getSubGroupList().stream()
                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
      } else {
        currentMembers.putAll(
        		currentGroup.getTranslatedVirtualMembersList().stream()
                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
        currentMembers.putAll(
        		currentGroup.getTranslatedMemberIpList().stream()
                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
      }
    }

    if (savedGroup != null) {
      if (savedGroup.getGroupDef().getSubGroupCount() > 0) { // application
        Map<String, String> savedTiers = savedGroup.getGroupDef().getSubGroupList().stream()
                .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)); 
        
        // For an app, saved tiers are re-keyed by discovered tier key, so they can be compared
        // with discovered tier sets. Example: D1→S1 and D2→S2 with only S1 in the saved app gives
        // savedMembers {D1: name of S1}.
        discoveredToSavedTierMk.forEach( (dt, st) -> {
          if (st != null && savedTiers.containsKey(st.getKey())) {
            savedMembers.put(dt.getKey(), savedTiers.get(st.getKey()));
          }
        });
        
      } else { // Tier
        savedMembers.putAll(savedGroup.getGroupDef().getDirectMemberList().stream()
                .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
        savedMembers.putAll(
                		savedGroup.getTranslatedVirtualMembersList().stream()
		                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
		                                          (v1, v2) -> v2)));
        savedMembers.putAll(
                		savedGroup.getTranslatedMemberIpList().stream()
                        .collect(Collectors.toMap(ReferenceDO::getModelKey, ReferenceDO::getName,
                                          (v1, v2) -> v2)));
      }
    }

    // store member updates according to updateStatus: needed for Application update
    Map<String, UpdateStatus> memberMkUpdateMap = new HashMap<>();
    // A null saved group turns off the saved-membership filter; an existing saved group with no
    // members passes an empty set, which does filter.
    UpdateStatus updateStatus = computeGroupDiff(
    		oldMembers.keySet(), 
    		currentMembers.keySet(),
            savedGroup != null ? savedMembers.keySet() : null, 
            memberMkUpdateMap);

    // A member's name is taken from the saved group first, then the current group, then the old
    // group.
    memberMkUpdateMap.forEach((mk, status) -> {
      String name;
      if (savedMembers.containsKey(mk)) {
        name = savedMembers.get(mk);
      } else if (currentMembers.containsKey(mk)) {
        name = currentMembers.get(mk);
      } else {
        name = oldMembers.getOrDefault(mk, null);
      }
      memberRefUpdateMap.put(
              ReferenceDO.newBuilder().setModelKey(mk).setName(name).build(),
              status
      );
    });

    logger.info("update status in computeGroupDiff: {}", updateStatus);
    return updateStatus;
  }

  /**
   * Compute Membership diff per device class (VM/PM/SVC) per container (APP/TIER/CONTROLLER)
   *
   * @param oldMembers
   * @param currentMembers
   * @param savedMembers
   * @param memberUpdateMap
   * @return
   */
  private UpdateStatus computeGroupDiff(Set<String> oldMembers,
                                        Set<String> currentMembers,
                                        Set<String> savedMembers,
                                        Map<String, UpdateStatus> memberUpdateMap) {
    // With a saved set: added = current − old − saved, deleted = (old − current) ∩ saved, existing
    // = old ∩ current ∩ saved. Example: old {a,b,c}, current {b,c,d,e}, saved {c,e} gives added
    // {d}, deleted {}, existing {c}. b is not reported, e counts as already saved, and a is not in
    // saved.
    Set<UpdateStatus> statuses = new HashSet<>();

    logger.info("oldMembers {}", oldMembers);
    logger.info("currentMembers {}", currentMembers);
    logger.info("savedMembers {}", savedMembers);
   
      // compute new members, deleted members , and updated members
      Set<String> addedMembers =
              savedMembers == null ?
            		  Sets.difference(currentMembers, oldMembers) :
            		  	Sets.difference(
                	Sets.difference(currentMembers, oldMembers), savedMembers);
      
      // Any added member adds ADDED to the group statuses, and each one is written to
      // memberUpdateMap as ADDED.
      if (addedMembers.size() > 0) {
        statuses.add(UpdateStatus.ADDED);
      }
      addedMembers.forEach(mem -> memberUpdateMap.put(mem, UpdateStatus.ADDED));
    
      // Without a saved set, every member that left is deleted; with one, only members the saved
      // group still holds count, since removing an unsaved member changes nothing.
      Set<String> deletedMembers =
              savedMembers == null ?
            		  Sets.difference(oldMembers, currentMembers) : 
            			  Sets.intersection(
	            			  Sets.difference(oldMembers, currentMembers), 
	            			  	savedMembers);
     
      if (deletedMembers.size() > 0) {
        statuses.add(UpdateStatus.DELETED);
      }
      deletedMembers.forEach(mem -> memberUpdateMap.put(mem, UpdateStatus.DELETED));
    
      // Existing members are recorded as NO_CHANGE, so callers such as fillCurationInfoSource see
      // them but leave them out of child diffs.
      Set<String> existingMembers =
              savedMembers == null ? 
            		  Sets.intersection(oldMembers,currentMembers) :
            		  	Sets.intersection(
            		  		Sets.intersection(oldMembers, currentMembers), 
            		  			savedMembers);
      
      if (existingMembers.size() > 0) {
        statuses.add(UpdateStatus.NO_CHANGE);
      }
      existingMembers.forEach(mem -> memberUpdateMap.put(mem, UpdateStatus.NO_CHANGE));

      logger.info("added members: {}", addedMembers);
      logger.info("deleted members: {}", deletedMembers);
      logger.info("existing members: {}", existingMembers);
    

    // Overriding status to DELETED if the new refreshed entity has no leaf entities
    // The membership status of the container(Tier/Application) will be marked as DELETED
    if (NullOrEmpty.isTrue(currentMembers)) {
      // An empty current set, as when the discovered group is gone, always adds DELETED to the
      // statuses.
      statuses.add(UpdateStatus.DELETED);
    }    
    
    // Statuses can be empty, e.g. old {}, current {x}, saved {x}; a null merge result is returned
    // as NO_CHANGE.
    UpdateStatus status = UpdateStatus.mergeGroupStatus(statuses);
    return status == null ? UpdateStatus.NO_CHANGE : status;
    
  }

  // Sort member updates into the tier update by object type
  private void addMemberUpdates(Collection<MemberUpdate> members, TierUpdate tierUpdate) {
    // Members are placed in the order the collection yields them; computeTierUpdate passes HashMap
    // values, so bucket order is not fixed.
    for (MemberUpdate memberUpdate : members) {
      addMemberUpdate(memberUpdate.getModelKey(),
              memberUpdate.getName(),
              memberUpdate.getStatus(), tierUpdate);
    }
  }

  /**
   * The object type is read from the member's model key. Keys that are neither VM types,
   * Kubernetes services nor endpoint IPs are logged and left out of the update.
   */
  private void addMemberUpdate(String mk,
                               String name,
                               UpdateStatus status,
                               TierUpdate tierUpdate) {
    ObjectType ot = ObjectType.forNumber(ModelKey.create(mk).getObjectType());
    if (vmObjectTypes.contains(ot)) {
      tierUpdate.getVms().add(new MemberUpdate(name, mk, status));
    } else if (ot == ObjectType.KUBERNETES_SERVICE) {
      tierUpdate.getK8sServices().add(new MemberUpdate(name, mk, status));
    } else if (ot == ObjectType.ENDPOINT_IP_ENTITY) {
      tierUpdate.getPhysicalIps().add(new MemberUpdate(name, mk, status));
    } else {
      logger.warn("Unknown object type in ArkinGroup {}", ot);
    }
  }

  //  Remove virtual ip addresses from update
  private ApplicationUpdate removeNonPhysicalIps(ApplicationUpdate applicationUpdate)
          throws Exception {
    // All tiers' IP keys are gathered so that one search serves the whole app; each tier then
    // keeps only the IPs that the search returned.
    int customerId = ModelKey.create(applicationUpdate.getModelKey()).getCustomerId();
    List<String> ipMks = new ArrayList<>();
    for (TierUpdate tier : applicationUpdate.getTiers()) {
      ipMks.addAll(tier.getPhysicalIps().stream()
              .map(MemberUpdate::getModelKey)
              .collect(Collectors.toList()));
    }

    Set<String> physicalIpMks = Sets.newHashSet(getPhysicalIpMks(customerId, ipMks));

    for (TierUpdate tier : applicationUpdate.getTiers()) {
      tier.getPhysicalIps().removeIf(ip -> !physicalIpMks.contains(ip.getModelKey()));
    }

    return applicationUpdate;
  }

  //  Remove virtual ip addresses from update
  private TierUpdate removeNonPhysicalIps(TierUpdate tierUpdate)
          throws Exception {
    // Tier-level variant of the filter; the customer id comes from the tier's own model key.
    int customerId = ModelKey.create(tierUpdate.getModelKey()).getCustomerId();
    List<String> ipMks = tierUpdate.getPhysicalIps().stream()
            .map(MemberUpdate::getModelKey)
            .collect(Collectors.toList());

    Set<String> physicalIpMks = Sets.newHashSet(getPhysicalIpMks(customerId, ipMks));

    tierUpdate.getPhysicalIps().removeIf(ip -> !physicalIpMks.contains(ip.getModelKey()));

    return tierUpdate;
  }

  //  Fetch physical Ips from given List of Ip
  private List<String> getPhysicalIpMks(int customerId, List<String> ipMks)
          throws Exception {
    // Searches ENDPOINT_IP_ENTITY objects whose key is in the list and whose
    // __numNumberedNetworkInterfaces is 0. The list is quoted and joined, e.g. keys k1 and k2
    // become 'k1', 'k2'. The search is blocking and the result keys are rebuilt from customer,
    // type and id.
    List<String> physicalIps = new ArrayList<>();
    String query = new Query(
            null,
            null,
            ObjectType.ENDPOINT_IP_ENTITY,
            String
                    .format("modelKey in (%s) and __numNumberedNetworkInterfaces = 0 ",
                            "'" + Joiner.on("', '").join(ipMks) + "'"),
            null,
            dataModel,
            searchUtils.getQueryResultLoader())
            .toString();
    QueryResult queryResult = (QueryResult) searchUtils.runSearch(customerId, query).get();
    queryResult.docIds.docIdIter((idx, cid, ot, oid, ts) -> physicalIps.add(
            ModelKey.createKey(cid, ot, oid)));
    return physicalIps;
  }

  /**
   * Builds a skeleton with only name, key, discovery info, info and group type, and no membership,
   * so a diff treats the group as having had no members. A stored group, or two nulls, is returned
   * as it is.
   */
  private ArkinGroup fillSavedGroupData(
		  ArkinGroup savedGroup, 
		  ArkinGroup newGroup) {

    if (savedGroup == null && newGroup != null) {
      ArkinGroup.Builder result = ArkinGroup.newBuilder();
      result.setName(newGroup.getName());
      result.setModelKey(newGroup.getModelKey());
      result.addAllDiscoveryInfo(newGroup.getDiscoveryInfoList());
      result.setInfo(newGroup.getInfo());
      result.setGroupType(newGroup.getGroupType());
      return result.build();
    }
    return savedGroup;
  }

  /**
   * revert the changes made after the published curation group
   *
   * @param group               discovered group data fetched from the store
   * @param curationInfoSource  curation group member data
   * @param isApp               is the discovered entity an application
   * @return 
   */
  public ArkinGroup revertDiff(ArkinGroup group, 
		  CurationInfoSource curationInfoSource, 
		  boolean isApp) {
	  
    // Returns the group unchanged when either argument is null. Otherwise it rebuilds tier
    // membership as it was before the recorded child diffs: DELETED members are put back, and
    // ADDED members are dropped by the default branch. Members without a diff or with UPDATED or
    // NO_CHANGE are kept. The group definition is cleared.
    logger.debug("revert diff: group {}\n curationInfoSource {}", group, curationInfoSource);
    if (curationInfoSource == null || group == null) {
      return group;
    }

    if (isApp) {
      return revertDiffApplication(group, curationInfoSource);
    }

    ArkinGroup.Builder resultGroup = group.toBuilder();
    resultGroup.clearTranslatedVirtualMembers();
    resultGroup.clearTranslatedMemberIp();
    resultGroup.clearGroupDef();
    Map<String, CurationInfoSource.STATUS> diffMap = new HashMap<>();
    
	curationInfoSource.getChildDiffList().forEach(d -> {
		diffMap.put(d.getRef().getModelKey(), d.getStatus());

		if (d.getStatus() == CurationInfoSource.STATUS.DELETED) {
			ModelKey mk = ModelKey.create(d.getRef().getModelKey());

			// A deleted member is put back into the translated IP list if its key is an endpoint
			// IP, and into the translated virtual members otherwise.
			if (mk.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) {
				resultGroup.addTranslatedMemberIp(d.getRef());
			} else {
				resultGroup.addTranslatedVirtualMembers(d.getRef());
			}
			
		}
	});

	for (ReferenceDO mem : group.getTranslatedVirtualMembersList()) {
      if (diffMap.containsKey(mem.getModelKey())) {
        switch (diffMap.get(mem.getModelKey())) {
          case UPDATED:
          case NO_CHANGE:
          case DELETED:
            resultGroup.addTranslatedVirtualMembers(mem);
            break;
          default:
            break;
        }
      } else {
        resultGroup.addTranslatedVirtualMembers(mem);
      }
    }

    for (ReferenceDO mem : group.getTranslatedMemberIpList()) {
      if (diffMap.containsKey(mem.getModelKey())) {
        switch (diffMap.get(mem.getModelKey())) {
          case UPDATED:
          case NO_CHANGE:
          case DELETED:
            resultGroup.addTranslatedMemberIp(mem);
            break;
          default:
            break;
        }
      } else {
        resultGroup.addTranslatedMemberIp(mem);
      }
    }
    return resultGroup.build();
  }

  /**
   * Same revert for an app's sub-group list. Tiers with a DELETED diff are added first, and
   * present tiers follow unless their diff is ADDED. A tier that is both present and DELETED
   * appears twice, and the maps in computeGroupDiff collapse the duplicate.
   */
  private ArkinGroup revertDiffApplication(ArkinGroup group,
                                           CurationInfoSource curationInfoSource) {
    ArkinGroup.Builder resultGroup = group.toBuilder();
    resultGroup.clearTranslatedVirtualMembers();
    resultGroup.clearTranslatedMemberIp();
    resultGroup.clearGroupDef();

    ArkinGroupDef.Builder resultGroupDef = group.getGroupDef().toBuilder();
    resultGroupDef.clearSubGroup();

    Map<String,CurationInfoSource.STATUS> diffMap = new HashMap<>();
    curationInfoSource.getChildDiffList().forEach(d -> {
      diffMap.put(d.getRef().getModelKey(), d.getStatus());
      if (d.getStatus() == CurationInfoSource.STATUS.DELETED) {
        resultGroupDef.addSubGroup(d.getRef());
      }
    });

    for (ReferenceDO mem : group.getGroupDef().getSubGroupList()) {
      if (diffMap.containsKey(mem.getModelKey())) {
        switch (diffMap.get(mem.getModelKey())) {
          case UPDATED:
          case NO_CHANGE:
          case DELETED:
            resultGroupDef.addSubGroup(mem);
            break;
          default:
            break;
        }
      } else {
        resultGroupDef.addSubGroup(mem);
      }
    }
    resultGroup.setGroupDef(resultGroupDef);

    return resultGroup.build();
  }

  /**
   * A null key yields null without a lookup. Otherwise the version of the object at the given time
   * is fetched asynchronously and awaited. Callers treat a null result as not found.
   */
  private ArkinGroup getArkinGroup(ModelKey modelKey, long time) throws Exception {
    if (modelKey == null) {
      return null;
    }
    return ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(
            configStore,
            modelKey,
            ArkinGroup.newBuilder(),
            time
    ).get();
  }
}
