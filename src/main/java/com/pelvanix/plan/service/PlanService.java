/*
 * Creates, updates, deletes and lists saved applications, their tiers and policy groups, all
 * stored as denormalized group records in the config store and mirrored in a search index.
 * Single-application writes run under a distributed lock keyed by the application, store tier
 * records before the application record, index each record, and refresh the index unless running
 * in bulk. Listing turns request parameters into query strings, counts the hits, reads either
 * indexed fields or full stored records (the latter when sorting by member count), then pages,
 * flags limit events and marks update status. Bulk save, update and delete register a two-step
 * progress task and submit a job to a shared executor, returning the task id for polling and
 * cancellation.
 */
package com.pelvanix.plan.service;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.analytics.common.AnalyticsGroupSettingStore;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.taskprogress.TaskProgressErrorCode;
import com.pelvanix.common.taskprogress.TaskProgressException;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.KeyValTaskProgressManager;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.KeyValTaskProgressManagerConstants;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.KeyValTaskRequest;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.utils.KeyValTaskProgressManagerUtils;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.datacontracts.ApplicationResponseData;
import com.pelvanix.datacontracts.application.ApplicationResponse;
import com.pelvanix.datacontracts.application.UpdateStatus;
import com.pelvanix.datacontracts.plan.Group;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.DirectMembers;
import com.pelvanix.datacontracts.plan.application.FlowApplication;
import com.pelvanix.datacontracts.plan.application.MembershipCriteria;
import com.pelvanix.datacontracts.plan.application.MembershipCriteriaUtils;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.datacontracts.plan.policy.PolicyGroup;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.CurationInfo;
import com.pelvanix.model.denormalized.CurationInfoSource;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.FlowDiscoveryProp;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.denormalized.IPRangeMembershipDef;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.ArkinGroupConstants;
import com.pelvanix.plan.job.BulkAppJobRunner;
import com.pelvanix.plan.job.delete.BulkDeleteJob;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.save.BulkSaveJob;
import com.pelvanix.plan.job.update.BulkUpdateJob;
import com.pelvanix.plan.service.helper.AppMembershipPropertyUtils;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.plan.service.helper.CurationInfoSearchUtils;
import com.pelvanix.plan.service.helper.CurationInfoUtils;
import com.pelvanix.plan2.ArkinGroupMembershipCache;
import com.pelvanix.programs.appsuggestion.ApplicationExtraPropsCache;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.progress.TaskCategory;
import com.pelvanix.progress.TaskProgressResponseV2;
import com.pelvanix.progress.TaskType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;

/**
 * Holds one customer, user and timestamp for its whole life: every lookup of a group by key reads
 * at `time`, and every write stamps `time` and `user` into the basic info, so a long-lived
 * instance keeps reading and stamping at the moment it was built.
 */
public class PlanService {
    private final int customerId;
    private final String user;
    private final long time;
    private final ConfigStore store;
    private final SearchUtils searchUtils;
    private final ESClient esClient;
    private final Logger logger;
    private final DataModel dataModel;
    /**
     * Source of per-customer system values (batch size, cancel wait, concurrency, confidence
     * bounds); the getters near the end fall back to fixed defaults when it is null.
     */
    private PolicyManager policyManager;
    /**
     * Registers bulk tasks, answers whether another application task may start, and reports or
     * cancels progress; it is shared with the bulk job contexts built below.
     */
    private KeyValTaskProgressManager taskProgressManager;
    private final IndexOpsHelper indexOpsHelper;
    private final ArkinGroupUtils arkinGroupUtils;
    private final AppMembershipPropertyUtils appMembershipPropertyUtils;
    private final CurationInfoUtils curationInfoUtils;
    private final EventManager eventManager;
    /**
     * Bulk save, update and delete jobs are submitted here and run after the request that started
     * them has already returned its task id; the future returned by submit is not kept.
     */
    final ListeningExecutorService appBulkExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("app-bulk-runner-exec");


    /**
     * Only dataModel, store, user and logger are null-checked; searchUtils and esClient are stored
     * as given. The helpers built here share the same store, and the same IndexOpsHelper is handed
     * to both ArkinGroupUtils and CurationInfoUtils.
     */
    public PlanService(int customerId, String user, long time, DataModel dataModel, ConfigStore store,
                       SearchUtils searchUtils, ESClient esClient, Logger logger) throws Exception {
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(store, "store");
        Preconditions.checkNotNull(user, "user");
        Preconditions.checkNotNull(logger, "logger");
        this.customerId = customerId;
        this.user = user;
        this.time = time;
        this.store = store;
        this.searchUtils = searchUtils;
        this.esClient = esClient;
        this.logger = logger;
        this.dataModel = dataModel;

        // Loaded from system properties, so the policy values seen by this instance depend on that
        // configuration rather than on the constructor arguments.
        this.policyManager = PolicyManager.loadFromSystemProperties(store);

        // The read session, opened at the current clock time rather than at `time`, serves only to
        // hand its config store to the EventManager.
        IReadSession session = SessionFactory.getInstance().getReadSession(store,
                Clock.instance().getCurrentTimeMillis());
        this.eventManager = new EventManager(session.getConfigStore());
        // The index helper is tied to the store's change-log indexer; group writes and deletes
        // below reach the index through ArkinGroupUtils, which holds this helper.
        this.indexOpsHelper = new IndexOpsHelper(dataModel, store, ConfigIndexerFactory.getOrCreateChangeLogIndexer(store));
        this.arkinGroupUtils = new ArkinGroupUtils(dataModel, searchUtils, store, indexOpsHelper, logger);
        this.appMembershipPropertyUtils = new AppMembershipPropertyUtils(store, dataModel);
        this.curationInfoUtils = new CurationInfoUtils(store, indexOpsHelper);
        this.taskProgressManager = new KeyValTaskProgressManager(store);
    }

    /**
     * Resolves the application key outside the lock, then runs createOrUpdateApplicationNoLock
     * inside an APPLICATION/EDIT semaphore keyed by that key, so two edits of the same application
     * run one after the other. ArkinEntityException passes through unchanged so its error code
     * reaches the caller; any other exception is logged and rethrown unchecked.
     */
    public ApplicationCreateUpdate createOrUpdateApplication(Application application, boolean isBulkSave, boolean runTranslation,
                                                             TimeTracker timeTracker, boolean retainExistingMembers, Set<String> tierNamesToFetch) {
        Preconditions.checkNotNull(application, "application");
        Preconditions.checkNotNull(application.getName(), "application name");
        try {
            // Runs for both new and existing applications, so the name check also applies on
            // rename. Its left element becomes the key only when the request carries no model key;
            // otherwise the request's own key is used.
            Pair<ModelKey, Boolean> status = arkinGroupUtils.checkDuplicateName(customerId, application.getName(),
                    application.getModelKey());
            ModelKey applicationKey = NullOrEmpty.isTrue(application.getModelKey()) ? status.getLeft() :
                    ModelKey.create(application.getModelKey());
            DistributedSemaphore.DistributedSemaphoreTask<ApplicationCreateUpdate> distributedSemaphoreTask =
                    new DistributedSemaphore.DistributedSemaphoreTask<>(() -> createOrUpdateApplicationNoLock(application, applicationKey, isBulkSave,
                            runTranslation, timeTracker, retainExistingMembers, tierNamesToFetch),
                            new DistributedSemaphoreContext(DistributedSemaphoreContext.Name.APPLICATION,
                                    DistributedSemaphoreContext.Operation.EDIT, DistributedSemaphoreContext.Service.REST));
            // Tier deletes in deleteGroup lock the parent application key as well, so tier
            // deletion and application edits share one lock per application.
            return arkinGroupUtils.lockAndExecuteAppTask(applicationKey, distributedSemaphoreTask);
        } catch (ArkinEntityException e) {
            throw e;
        } catch (Exception e) {
            String msg = String.format("Error in CU of application {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Does the actual write and expects the caller to hold the application lock or to be a bulk
     * job. Order: version check, limit and property checks, build the application record, build
     * each tier, delete tiers dropped from the request, check tier limits, store changed tiers,
     * fold tier members into the application, write curation info, store the application,
     * invalidate its cache entry and, unless in bulk, refresh the index. The result is the
     * application re-read from the store.
     */
    public ApplicationCreateUpdate createOrUpdateApplicationNoLock(Application application, ModelKey applicationKey,
                                                                   boolean isBulkSave, boolean runTranslation, TimeTracker timeTracker,
                                                                   boolean retainExistingMembers, Set<String> tierNamesToFetch) throws Exception {
        timeTracker.start("updateApp");
        if (application.getInfo() != null) {
            // Hands the client's last-modified timestamp and the key to versionCheck; a request
            // without info skips the check entirely.
            arkinGroupUtils.versionCheck(application.getInfo().getLastModifiedTimestamp(), applicationKey);
        }
        ModelKey analyticsSettingMk = null;
        AnalyticsGroupSettingStore analyticsStore = new AnalyticsGroupSettingStore(store);
        boolean createAnalyticsSetting = false;
        boolean nameChanged = false;
        // Captured before the model key is filled in below, because the event close and the
        // curation info step later need to know whether the request started without a key.
        boolean isNewApp = NullOrEmpty.isTrue(application.getModelKey());
        // A null set later means getApplication returns every tier; a non-null set is filled only
        // with keys of tiers whose names were requested. For example, tierNamesToFetch = {"web"}
        // with tiers "web" and "db" returns only the web tier, and an empty set returns no tiers.
        Set<String> tierMksToFetch = tierNamesToFetch == null ? null : new HashSet<>();
        ArkinGroup.Builder newApp = null;
        // oldKeys holds the stored tier keys and newKeys the keys kept by this request; their
        // difference below gives the tiers to delete.
        Set<ModelKey> oldKeys = new HashSet<>();
        Set<ModelKey> newKeys = new HashSet<>();
        BasicInfo oldInfo = null;
        arkinGroupUtils.checkMaxAppLimits(customerId);

        // When unsupported properties are found, only the first error code from the map is thrown,
        // with its template as the message, even if several codes are present.
        Optional<Map<ErrorCodes.ArkinEntityErrorCode, Set<String>>> propErrors = appMembershipPropertyUtils.checkSupportedMembershipProperties
                (application);
        if (propErrors.isPresent()) {
            ErrorCodes.ArkinEntityErrorCode errorCode = propErrors.get().keySet().iterator().next();
            throw new ArkinEntityException(errorCode.getErrorTemplate(), errorCode);
        }
        // The generated key is written back into the request object before mapping, so
        // mapToObject, the tier parent references and the final re-read all use it.
        if (NullOrEmpty.isTrue(application.getModelKey())) {
            application.setModelKey(applicationKey.getKey());
            newApp = ArkinGroupUtils.mapToObject(application, GroupType.APPLICATION);
            // A new application gets an analytics setting key only when thresholds are enabled;
            // createAnalyticsSetting tells the caller that this key was newly minted, not reused.
            if (application.isEnableThreshold()) {
                analyticsSettingMk = analyticsStore.createGroupSettingMk(applicationKey.getCustomerId());
                newApp.setAnalyticsSetting(ReferenceDO.newBuilder().setModelKey(analyticsSettingMk.getKey()).build());
                createAnalyticsSetting = true;
            }
        } else {
            // Reads the stored application at the instance time to collect its current tier keys,
            // name and basic info.
            ArkinGroup oldApp = arkinGroupUtils.getArkinGroup(applicationKey,
                    time);
            if (oldApp.hasGroupDef()) {
                oldKeys.addAll(Reference.toModelKeys(oldApp.getGroupDef().getSubGroupList()));
            }
            // The name change is judged against the stored name and returned to the caller through
            // ApplicationCreateUpdate.
            if (!oldApp.getName().equals(application.getName())) {
                nameChanged = true;
            }

            // Retain old basic info
            oldInfo = oldApp.getInfo();
            Preconditions.checkNotNull(oldApp, "No existing group for key [%s]", application.getModelKey());
            newApp = ArkinGroupUtils.mapToObject(application, GroupType.APPLICATION);
            // Enabled thresholds reuse the stored setting key when present and mint a new one
            // otherwise; either way the new record references it. When thresholds are disabled but
            // a setting exists, its key is still returned, yet no setting reference is set on the
            // new record here.
            if (application.isEnableThreshold()) {
                if (oldApp.hasAnalyticsSetting()) {
                    analyticsSettingMk = new ModelKey(oldApp.getAnalyticsSetting().getModelKey());
                } else {
                    analyticsSettingMk = analyticsStore.createGroupSettingMk(applicationKey.getCustomerId());
                    createAnalyticsSetting = true;
                }
                newApp.setAnalyticsSetting(ReferenceDO.newBuilder().setModelKey(analyticsSettingMk.getKey()).build());
            } else if (oldApp.hasAnalyticsSetting()) {
                analyticsSettingMk = new ModelKey(oldApp.getAnalyticsSetting().getModelKey());
            }
        }
        // For a new application oldInfo is null; for an existing one the stored info is passed so
        // createInfo can carry it forward while recording this user and time.
        newApp.setInfo(arkinGroupUtils.createInfo(oldInfo, application.getName(), user, time));
        List<String> tiersNamesList = application.getTiers().stream().map(Group::getName).collect(Collectors.toList());
        // Duplicate tier names are rejected before any tier is created, stored or deleted.
        arkinGroupUtils.checkForDuplicateTierNameInApp(tiersNamesList);

        // The group definition is copied out as a builder; tier references are appended to it in
        // the loop below and it is written back onto the application afterwards.
        ArkinGroupDef.Builder groupDef = newApp.getGroupDef().toBuilder();
        Set<ReferenceDO> members = Sets.newHashSet();
        Set<ReferenceDO> ipMembers = Sets.newHashSet();
        // With retainExistingMembers the member sets start from the members carried by the
        // request; tier members are added later. Both are HashSets of protobuf messages, which
        // compare by value, so a member listed twice is kept once.
        if (retainExistingMembers) {
            members.addAll(application.getTranslatedVirtualMembers().stream().map(LiteReference::toReferenceDO)
                    .collect(Collectors.toList()));
            ipMembers.addAll(application.getTranslatedMemberIps().stream().map(LiteReference::toReferenceDO)
                    .collect(Collectors.toList()));
        }
        // Every tier builder mapped to whether the tier changed and has to be stored
        Map<ArkinGroup.Builder, Boolean> tiersToCreate = new LinkedHashMap<>();
        //count of tiers which are newly created
        int notCreatedTiers = 0;
        // TierMk along with its PRB params
        Map<ReferenceDO, List<Set<String>>> prbParamsPerTier = new HashMap<>();
        // Only tiers created in this call get an entry here or in prbParamsPerTier, and a tier
        // with PRB parameters never gets discovery infos; both maps go to
        // createUpdateCurationInfo.
        Map<ReferenceDO, List<DiscoveryInfo>> discoveryInfoPerTier = new HashMap<>();

        timeTracker.start("tier");
        // Three cases per tier: no key means a new tier whose key comes from getOrCreateKey under
        // the application key; a changed tier is reloaded, checked against its parent and rebuilt
        // from the request; an unchanged tier becomes a minimal builder with only key and name.
        // That minimal builder carries no translated members, so without runTranslation it adds no
        // members to the application.
        for (Tier tier : application.getTiers()) {
            Preconditions.checkNotNull(tier.getName(), "tier name");
            ArkinGroup.Builder newTier = null;
            ModelKey tierKey = null;
            if (NullOrEmpty.isTrue(tier.getModelKey())) {
                // The key is derived from the application key and tier name, and the new tier is
                // counted toward the tier-limit check below.
                Pair<ModelKey, Boolean> tStatus = arkinGroupUtils.getOrCreateKey(ObjectType.ARKIN_TIER, applicationKey, tier.getName(), customerId, true);
                tierKey = tStatus.getLeft();
                tier.setModelKey(tierKey.getKey());
                newTier = ArkinGroupUtils.mapToObject(tier, GroupType.TIER);
                notCreatedTiers++;
                // PRB parameters win over discovery infos: a new tier with both is recorded only
                // in prbParamsPerTier.
                if (tier.getPrbParameters() != null && tier.getPrbParameters().size() > 0) {
                    prbParamsPerTier.put(Reference.toReferenceDO(newTier.getModelKey(), newTier.getName()), tier.getPrbParameters());
                } else if (NullOrEmpty.isFalse(tier.getDiscoveryInfos())) {
                    discoveryInfoPerTier.put(Reference.toReferenceDO(newTier.getModelKey(), newTier.getName()),
                            arkinGroupUtils.getDiscoveryInfos(tier));
                }
            } else if (tier.isChanged()) {
                // Changed tiers must already exist; a missing stored record fails the precondition
                // and the whole request.
                tierKey = ModelKey.create(tier.getModelKey());
                ArkinGroup oldGroup = arkinGroupUtils.getArkinGroup(tierKey, time);
                Preconditions.checkNotNull(oldGroup, "No existing group for key [%s]", tier.getModelKey());
                if (oldGroup.getGroupDef().hasParent()) {
                    // A stored tier that has a parent must belong to this application, otherwise
                    // an IllegalArgumentException is thrown; a stored tier without a parent is
                    // accepted and takes this application as parent.
                    Preconditions.checkArgument(application.getModelKey().equals(oldGroup.getGroupDef().getParent().getModelKey()),
                            "Tier [%s] belongs to different application [%s]",
                            oldGroup.getModelKey(),
                            oldGroup.getGroupDef().getParent().getModelKey());
                }
                newTier = ArkinGroupUtils.mapToObject(tier, GroupType.TIER);
            } else {
                tierKey = ModelKey.create(tier.getModelKey());
                // Unchanged tiers are not reloaded; the builder exists only so the tier stays
                // referenced and its key lands in newKeys.
                newTier = ArkinGroup.newBuilder().setModelKey(tier.getModelKey()).setName(tier.getName());
            }
            newKeys.add(tierKey); //add key to new keys for either create/update - to retain the tier
            // Retain the basic info of app
            newTier.setInfo(arkinGroupUtils.createInfo(oldInfo, tier.getName(), user, time));
            // Every tier, unchanged ones included, gets a parent reference holding the
            // application's key and its current request name.
            newTier.getGroupDefBuilder().setParent(
                    ReferenceDO.newBuilder().setModelKey(application.getModelKey()).setName(application.getName()));
            // Membership is computed by search at the instance time and appended to the tier
            // builder, so it feeds both the stored tier and the application totals.
            if (runTranslation) {
                timeTracker.start("runTranslation");
                computeMembership(newTier, time);
                timeTracker.stop("runTranslation");
            }
            // Maps requested tier names to keys for the final re-read.
            if (tierNamesToFetch != null && tierNamesToFetch.contains(newTier.getName())) {
                tierMksToFetch.add(newTier.getModelKey());
            }
            // Whether a tier is stored depends only on the request's changed flag, for new tiers
            // too, so a new tier must arrive flagged as changed to be written.
            tiersToCreate.put(newTier, tier.isChanged());
        }
        List<String> deletedMks = new ArrayList<>();
        // Example: stored tiers {T1, T2, T3} and request tiers {T1, T3, T4} delete only T2. These
        // deletes run before checkTierLimits and before the application is stored, so a later
        // exception does not bring T2 back.
        for (ModelKey modelKey : Sets.difference(oldKeys, newKeys)) {
            logger.info("Deleting tier {}", modelKey);
            // Removes the denormalized record from the store and then from the index, using the
            // same arguments as _deleteGroup.
            ConfigStoreUtils.delete(customerId, store, modelKey,
                    BaseCoreEntity.PropertyName._denorm.name(), 1, true);
            arkinGroupUtils.deleteObject(modelKey, BaseCoreEntity.PropertyName._denorm, 0, 1);
            deletedMks.add(modelKey.getKey());
        }
        // Gets every tier builder plus the number created in this call, so the limit sees the
        // final tier set of the application.
        arkinGroupUtils.checkTierLimits(tiersToCreate.keySet(), customerId, notCreatedTiers, application.getName());
        for (ArkinGroup.Builder newTier : tiersToCreate.keySet()) {
            // Unchanged tiers are skipped here but still contribute members and a subgroup
            // reference below.
            if (tiersToCreate.get(newTier)) { //store the tier only if it changed
                ModelKey tierKey = ModelKey.create(newTier.getModelKey());
                logger.info("Storing Tier name {} key {}", newTier.getName(), newTier.getModelKey());
                storeArkinGroup(newTier.build(), tierKey);
            }
            // The application's members are the union of all tier members plus any retained ones,
            // so its member counts are derived from its tiers.
            members.addAll(newTier.getTranslatedVirtualMembersList());
            ipMembers.addAll(newTier.getTranslatedMemberIpList());
            // Subgroup references follow request order, since tiersToCreate is a LinkedHashMap.
            groupDef.addSubGroup(ReferenceDO.newBuilder().setModelKey(newTier.getModelKey()).setName(newTier.getName()));
        }
        timeTracker.stop("tier");
        newApp.setGroupDef(groupDef);
        newApp.addAllTranslatedVirtualMembers(members);
        newApp.addAllTranslatedMemberIp(ipMembers);

        // Only interactive updates of existing applications close the member-exceeded event; bulk
        // saves and new applications skip it.
        if (!isBulkSave && !isNewApp) {
            arkinGroupUtils.closeAppMemberExceededEvent(eventManager, newApp.getModelKey(), customerId);
        }
        logger.info("Storing Application name {} key {} members count {}",
                application.getName(), application.getModelKey(), newApp.getTranslatedVirtualMembersCount());
        // Receives the new-tier PRB and discovery data, the deleted tier keys and whether the
        // application is new; when it returns null no curation reference is set on the
        // application.
        CurationInfo.Builder curationInfoBuilder = arkinGroupUtils.createUpdateCurationInfo(application, prbParamsPerTier, discoveryInfoPerTier,
                deletedMks, isNewApp);
        if (curationInfoBuilder != null) {
            newApp.setCurationInfo(ReferenceDO.newBuilder().setModelKey(curationInfoBuilder.getModelKey()).build());
        }
        // Stored after its tiers, so every subgroup key it references has already been written.
        storeArkinGroup(newApp.build(), applicationKey);
        // Drops the cached extra properties of this saved application so later reads do not return
        // values from before this write.
        ApplicationExtraPropsCache.getInstance(store).invalidateEntry(applicationKey.getCustomerId(), applicationKey.getObjectId(), ApplicationExtraPropsCache.AppType.SAVED);
        // Bulk saves skip the per-application index refresh; interactive calls refresh so the
        // re-read and later searches see the new record.
        if (!isBulkSave) {
            timeTracker.start("refreshIndex");
            arkinGroupUtils.refreshIndexForProperty(customerId, esClient, BaseCoreEntity.PropertyName._denorm.name());
            timeTracker.stop("refreshIndex");
        }
        timeTracker.stop("updateApp");
        // The returned application is read back from the store at the instance time, not echoed
        // from the request, and its tiers are filtered by tierMksToFetch.
        return new ApplicationCreateUpdate(getApplication(ModelKey.create(application.getModelKey()), tierMksToFetch),
                analyticsSettingMk, createAnalyticsSetting, nameChanged);
    }

    /**
     * Writes the denormalized record and then indexes it under the same property; a failure in
     * either step propagates to the caller.
     */
    private void storeArkinGroup(ArkinGroup arkinGroup, ModelKey groupKey) throws Exception {
        ConfigStoreUtils.storeDenormObject(store, groupKey, arkinGroup, BaseCoreEntity.PropertyName._denorm.name(), 0, true);
        arkinGroupUtils.indexObject(groupKey, BaseCoreEntity.PropertyName._denorm, 0);
    }

    /**
     * Members are looked up by search at `now` and grouped by object type. Every type that
     * MICRO_SEG_ENDPOINT expands to goes into the virtual member list, endpoint IPs go into the IP
     * list, and any other type is dropped. The lists are appended to, not cleared, so members
     * already in the builder stay.
     */
    public void computeMembership(ArkinGroup.Builder group, long now) throws Exception {
        Multimap<ObjectType, ReferenceDO> newTierMembers = searchUtils.getMembersForGroupByType(customerId, group, now, -1);

        for (ObjectType objectType : dataModel.expandTypes(ObjectType.MICRO_SEG_ENDPOINT)) {
            group.addAllTranslatedVirtualMembers(newTierMembers.get(objectType));
        }
        group.addAllTranslatedMemberIp(newTierMembers.get(ObjectType.ENDPOINT_IP_ENTITY));
    }

    /**
     * Refreshes through the static IndexOpsHelper call, while the write paths in this class
     * refresh through arkinGroupUtils.
     */
    public void refreshIndexForProperty(String propertyName) {
        logger.info("Refreshing index for " + propertyName);
        IndexOpsHelper.refreshIndex(customerId, esClient, propertyName, logger);
    }

    /**
     * Applications and tiers are deleted under an APPLICATION/DELETE lock and always cascade,
     * whatever cascadeDelete says; other group types are deleted without a lock and honor the
     * flag. Any failure is logged and rethrown unchecked.
     */
    public ArkinGroup deleteGroup(ModelKey modelKey, boolean cascadeDelete) {
        try {
            if (modelKey.getObjectType() == ObjectType.ARKIN_APPLICATION.getNumber() ||
                    modelKey.getObjectType() == ObjectType.ARKIN_TIER.getNumber()) {
                // A tier is locked through its parent application, read from the stored tier
                // before the lock is taken, so a tier delete waits on edits of its application.
                ModelKey mkToLock = modelKey.getObjectType() == ObjectType.ARKIN_TIER.getNumber() ? getAppKeyForTier(modelKey) : modelKey;
                DistributedSemaphore.DistributedSemaphoreTask<ArkinGroup> distributedSemaphoreTask =
                        new DistributedSemaphore.DistributedSemaphoreTask<>(() -> deleteGroupHandler(modelKey, true),
                                new DistributedSemaphoreContext(DistributedSemaphoreContext.Name.APPLICATION,
                                        DistributedSemaphoreContext.Operation.DELETE, DistributedSemaphoreContext.Service.REST));
                return arkinGroupUtils.lockAndExecuteAppTask(mkToLock, distributedSemaphoreTask);
            }
            return deleteGroupHandler(modelKey, cascadeDelete);
        } catch (Exception e) {
            String msg = String.format("Error in delete of application {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads the stored tier at the instance time and builds the key from its group definition's
     * parent reference.
     */
    private ModelKey getAppKeyForTier(ModelKey modelKey) throws Exception {
        ArkinGroup arkinGroup = arkinGroupUtils.getArkinGroup(modelKey, time);
        return ModelKey.create(arkinGroup.getGroupDef().getParent().getModelKey());
    }

    /**
     * Post-delete work runs only when a record was found: close the member-exceeded event for
     * applications, delete the curation info referenced by the deleted record, and refresh the
     * index. Curation info of cascaded subgroups is not touched here.
     */
    private ArkinGroup deleteGroupHandler(ModelKey modelKey, boolean cascadeDelete) throws Exception {
        ArkinGroup arkinGroup = _deleteGroup(modelKey, cascadeDelete);
        if (arkinGroup != null) {
            if (modelKey.getObjectType() == ObjectType.ARKIN_APPLICATION.getNumber()) {
                arkinGroupUtils.closeAppMemberExceededEvent(eventManager, modelKey.getKey(), customerId);
            }
            if (arkinGroup.hasCurationInfo()) {
                curationInfoUtils.deleteCurationInfo(new ModelKey(arkinGroup.getCurationInfo().getModelKey()));
            }
            arkinGroupUtils.refreshIndexForProperty(customerId, esClient, BaseCoreEntity.PropertyName._denorm.name());
        }
        return arkinGroup;
    }

    /**
     * Returns null and deletes nothing when no record exists at the instance time; otherwise
     * deletes from the store and then the index and returns the record as it was before deletion.
     */
    private ArkinGroup _deleteGroup(ModelKey modelKey, boolean cascadeDelete) throws Exception {
        ArkinGroup arkinGroup = arkinGroupUtils.getArkinGroup(modelKey, time);
        if (arkinGroup == null) {
            logger.error("No data found for modelKey: " + modelKey);
            return null;
        }
        Group group = new Tier();
        mapFromObject(arkinGroup, group, false);

        // Subgroups are deleted depth-first before their parent; a missing subgroup returns null
        // and the loop continues with the next.
        if (cascadeDelete) {
            for (ModelKey subGroup : Reference.toModelKeys(arkinGroup.getGroupDef().getSubGroupList())) {
                logger.info("Deleting sub group {}", modelKey);
                _deleteGroup(subGroup, cascadeDelete);
            }
        }

        logger.info("Deleting group {}", modelKey);
        ConfigStoreUtils.delete(customerId, store, modelKey,
                BaseCoreEntity.PropertyName._denorm.name(), 1, true);
        arkinGroupUtils.deleteObject(modelKey, BaseCoreEntity.PropertyName._denorm, 0, 1);
        return arkinGroup;
    }

    /**
     * Counts flow-based discovered applications by appending a source match and an escaped
     * granularity match to the request's filter expression; the source string is inserted without
     * escaping.
     */
    public int getFlowAppCount(String source, ApplicationReqParams reqParams, TimeRange timeRange) {
        String expressionValue = String.format("%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s'",
                arkinGroupUtils.getFilterExpression(reqParams, true), source, ArkinGroupUtils.escapeQuoted(reqParams.granularity));
        String query = arkinGroupUtils.getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue,
                ArkinGroupConstants.DISCOVERED_APP_COUNT_PROJECTION_FIELDS);
        return getSavedAppCount(query, timeRange);
    }

    /**
     * Same count as getFlowAppCount without the granularity condition.
     */
    public int getDiscoveredAppCount(String source, ApplicationReqParams reqParams, TimeRange timeRange) {
        String expressionValue = String.format("%s discoveryInfo.source.type = '%s'",
                arkinGroupUtils.getFilterExpression(reqParams, true), source);
        String query = arkinGroupUtils.getQuery(ObjectType.DISCOVERED_APPLICATION, expressionValue,
                ArkinGroupConstants.DISCOVERED_APP_COUNT_PROJECTION_FIELDS);
        return getSavedAppCount(query, timeRange);
    }

    /**
     * Counts hits of any query string in the discovered-apps query context, with the given time
     * range replacing the context's when not null. The search runs from offset 0 and the call
     * blocks on its result; any failure is rethrown unchecked.
     */
    public int getSavedAppCount(String query, TimeRange timeRange) {
        QueryContext context = arkinGroupUtils.getQueryContextForDiscoveredApps();
        if (timeRange != null) {
            context.setTimeRange(timeRange);
        }
        SearchUtils.QueryResult queryResult;
        try {
            queryResult = searchUtils.runSearch(customerId, query, new HashSet<>(), context, 0, -1).get();
        } catch (Exception e) {
            logger.error("Error in searching discovered apps: {}", e.getStackTrace());
            throw Throwables.propagate(e);
        }
        return queryResult.totalHits;
    }

    /**
     * Counts saved applications whose status is UPDATED. It returns 0 when no discovered app
     * managers exist or when the request's update filters exclude UPDATED. With honorLimit the
     * count is limited to the given page keys and capped: for limit 50 and 120 updated apps it
     * returns 50.
     */
    public int getSavedUpdatedAppsCount(ApplicationReqParams reqParams, TimeRange timeRange, List<ModelKey> appMks) {
        if (NullOrEmpty.isTrue(reqParams.discoveredAppManagers)) {
            logger.info("There are no discovered app managers present, sending update count 0");
            return 0;
        }
        // Works on a clone so the forced UPDATED filter and page key list do not leak into the
        // caller's parameters.
        ApplicationReqParams appRequestForUpdateFilter = reqParams.cloneObject();
        if (!NullOrEmpty.isTrue(reqParams.updateFilters) &&
                !reqParams.updateFilters.contains(UpdateStatus.UPDATED.name())) {
            logger.info("Filters other than Updated are being asked for, hence sending count 0");
            return 0;
        }
        appRequestForUpdateFilter.updateFilters = Collections.singletonList(UpdateStatus.UPDATED.name());
        int limit;
        if (reqParams.honorLimit) {
            limit = reqParams.limit;
            // With honorLimit but an empty key list, no app list is set, so the count covers all
            // updated apps before the cap.
            if (NullOrEmpty.isFalse(appMks)) {
                appRequestForUpdateFilter.appList = appMks.stream().map(e -> Reference.createRef(e, ""))
                        .collect(Collectors.toList());
            }
        } else {
            limit = -1;
        }
        String queryFilter = arkinGroupUtils.getFilterExpression(appRequestForUpdateFilter, false);
        String expressionValue = String.format("%s name is set %s", queryFilter, "");
        String countQuery = arkinGroupUtils.getQuery(ObjectType.ARKIN_APPLICATION, expressionValue,
                ArkinGroupConstants.DISCOVERED_APP_COUNT_PROJECTION_FIELDS);
        logger.info("Saved app update count: {}", countQuery);
        int updatedCount = getSavedAppCount(countQuery, timeRange);
        if (reqParams.honorLimit && updatedCount > limit) {
            return limit;
        } else return updatedCount;
    }

    /**
     * Sorting by name, tier count or last-modified time is done by the index, which also pages.
     * Any other sort key is treated as a member-count sort: all matching apps are fetched (start
     * 0, limit -1), full records are read, and sortResponseApplications pages in memory.
     * reqParams.discoveredAppManagers is overwritten, and timeRange must not be null because it is
     * dereferenced for logging.
     */
    public ApplicationResponse getMyApplications(ApplicationReqParams reqParams, TimeRange timeRange) throws ExecutionException, InterruptedException {

        String sortBy = "";
        boolean isMemberSort = false;
        int start, limit;

        if (reqParams.sortBy.equals("name") || reqParams.sortBy.equals("groupDef.__numSubGroup") ||
                (reqParams.sortBy.equals("info.lastModifiedTimestamp"))) {
            // getSortOrder throws IllegalArgumentException for an order that is not a SortSpec.Dir
            // name, before any query runs.
            sortBy = String.format("order by %s %s", reqParams.sortBy, getSortOrder(reqParams.sortOrder));
            start = reqParams.start;
            limit = reqParams.limit;
        } else {
            start = 0;
            limit = -1;
            isMemberSort = true;
        }

        // Managers are resolved at the request's end time, or at the current clock time when none
        // is given.
        reqParams.discoveredAppManagers = ArkinGroupUtils.getValidDiscoveredAppManagers(customerId, store, reqParams.endTime != null ? reqParams
                .endTime : Clock.instance().getCurrentTimeMillis());

        if (!ArkinGroupUtils.isValidUpdateFilter(reqParams)) {
            logger.warn("No valid discovered app managers found. Hence, returning empty list of apps");
            return new ApplicationResponse(0, new ArrayList<Application>(), 0);
        }
        // The "name is set" condition restricts results to applications with a name; the order
        // clause, possibly empty, is appended last.
        String expressionValue = String.format("%s name is set %s",
                arkinGroupUtils.getFilterExpression(reqParams, false), sortBy);

        String countQuery = arkinGroupUtils.getQuery(ObjectType.ARKIN_APPLICATION, expressionValue,
                ArkinGroupConstants.DISCOVERED_APP_COUNT_PROJECTION_FIELDS);

        // The total is counted with a separate query, so it ignores start and limit.
        int totalAppCount = getSavedAppCount(countQuery, timeRange);

        String query = arkinGroupUtils.getQuery(ObjectType.ARKIN_APPLICATION, expressionValue,
                ArkinGroupConstants.MY_APP_PROJECTION_FIELDS);
        logger.info("getMyApplications query : {}, start : {}, end : {}, timeRange: {}", query, reqParams.startTime, reqParams.endTime,
                timeRange.toString());

        SearchUtils.QueryResult searchResult = arkinGroupUtils.searchSavedApplications(query, timeRange, start, limit, customerId);
        List<Application> savedApps = new ArrayList<>();
        List<ModelKey> appMks = new ArrayList<>();
        if (searchResult != null) {
            if (!DocIds.isNullOrEmpty(searchResult.getDocIds())) {
                // Member-count sorting needs counts that only the full stored records provide;
                // otherwise the three indexed fields are enough.
                if (isMemberSort) {
                    savedApps = fetchSavedApplicationDataFromConfigStore(searchResult, timeRange, reqParams);
                } else {
                    savedApps = fetchSavedApplicationDataFromResult(searchResult, timeRange, reqParams.discoveredAppManagers);
                }
                appMks.addAll(DocIds.toMks(searchResult.getDocIds()));
            }
        }

        // The updated count is restricted to the keys on this page when honorLimit is set.
        int updatedAppCount = getSavedUpdatedAppsCount(reqParams, timeRange, appMks);

        // For index-sorted requests the list is returned as fetched; only member-count sorts are
        // reordered and paged here.
        List<Application> apps = sortResponseApplications(savedApps, reqParams);
        return new ApplicationResponse(totalAppCount, apps, updatedAppCount);
    }

    /**
     * Reads name, tier count and last-modified time from the indexed fields; the positions in
     * `values` follow the order of the field list. Applications without a name are skipped, a
     * missing timestamp becomes 0, and the list then gets its update status.
     */
    private List<Application> fetchSavedApplicationDataFromResult(SearchUtils.QueryResult searchResult, TimeRange timeRange,
                                                                  List<String> discoveredAppManagers) {
        List<Application> applications = new ArrayList<>();
        searchResult.getDocIds().docIdFieldsIter(ImmutableList.of("name", "groupDef.__numSubGroup",
                "info.lastModifiedTimestamp"), (idx, cid, ot, oid, ts, name, values) -> {
            String mk = ModelKey.createKey(cid, ot, oid);
            Application application = new Application();
            application.setModelKey(mk);
            Set<Object> names = values[0];
            if (NullOrEmpty.isFalse(names)) {
                application.setName((String) names.iterator().next());
            } else {
                logger.error("Name not set for application with modelKey: {}", mk);
                return true;
            }
            Set<Object> tierCount = values[1];
            if (NullOrEmpty.isFalse(tierCount)) {
                application.setTierCount((Integer) tierCount.iterator().next());
            }
            Set<Object> lastUpdatedTs = values[2];
            com.pelvanix.datacontracts.BasicInfo info = new com.pelvanix.datacontracts.BasicInfo();
            if (NullOrEmpty.isFalse(lastUpdatedTs)) {
                info.setLastModifiedTimestamp((Long) lastUpdatedTs.iterator().next());
            } else {
                logger.error("LastModifiedTimestamp is not set in Application: {}", name);
                info.setLastModifiedTimestamp(0L);
            }
            application.setInfo(info);
            applications.add(application);
            return true;
        });
        return updateChangeStatus(applications, timeRange, discoveredAppManagers);
    }

    /**
     * Looks up a change status per application key from the curation info of the given managers;
     * applications without an entry, or all of them when no managers exist, become NO_CHANGE. The
     * list is changed in place and returned.
     */
    protected List<Application> updateChangeStatus(List<Application> applications, TimeRange timeRange, List<String> discoveredAppManagers) {
        Map<String, CurationInfoSource.STATUS> appChangeMap = new HashMap<>();
        if (NullOrEmpty.isTrue(discoveredAppManagers)) {
            logger.info("No discovered app managers found! Marking all apps as NO_CHANGE");
        } else {
            appChangeMap = CurationInfoSearchUtils.getAppChangeStatusMap(applications, discoveredAppManagers, customerId, timeRange, arkinGroupUtils);
        }
        for (Application app : applications) {
            CurationInfoSource.STATUS changeState = appChangeMap.getOrDefault(app.getModelKey(), null);
            if (changeState != null) {
                app.setUpdateStatus(UpdateStatus.valueOfDenormStauts(changeState));
            } else {
                app.setUpdateStatus(UpdateStatus.NO_CHANGE);
            }
        }
        return applications;
    }

    /**
     * Reads full records in batches sized by getAppFetchBatchSize, at the request's end time.
     * Within each batch the output follows the search result order, and keys with no decodable
     * record are dropped. Collectors.toMap throws if two records in one batch share a key.
     */
    private List<Application> fetchSavedApplicationDataFromConfigStore(SearchUtils.QueryResult searchResult, TimeRange timeRange,
                                                                       ApplicationReqParams reqParams) {
        List<Application> savedApps = new ArrayList<>();
        IReadSession session = SessionFactory.getInstance().getReadSession(store, reqParams.endTime);
        SessionUtils sessionUtils = new SessionUtils(session);
        List<ModelKey> mks = DocIds.toMks(searchResult.getDocIds());
        Iterables.partition(mks, getAppFetchBatchSize()).forEach(batch -> {
            List<Application> batchedApps = fetchAppBatchDataFromConfigStore(batch, timeRange, sessionUtils);
            if (NullOrEmpty.isFalse(batchedApps)) {
                Map<String, Application> batchMap = batchedApps.stream().collect(Collectors.toMap(Group::getModelKey, item -> item));
                batch.forEach(mk -> {
                    if (batchMap.containsKey(mk.getKey())) {
                        savedApps.add(batchMap.get(mk.getKey()));
                    }
                });
            }
        });
        return savedApps;
    }

    /**
     * Pages member-count sorts in memory: limit 0 returns empty, a start beyond the list size
     * returns empty, and a negative limit means all. Example: 10 apps, start 2, limit 3 gives a
     * sorter sized 5; the iterator skips 2 entries and returns the next 3.
     */
    private List<Application> sortResponseApplications(List<Application> applicationList, ApplicationReqParams reqParams) {
        if ((reqParams.sortBy.equals("name") || reqParams.sortBy.equals("groupDef.__numSubGroup") ||
                (reqParams.sortBy.equals("info.lastModifiedTimestamp")))) {
            return applicationList;
        }
        if (reqParams.limit == 0) {
            return Collections.emptyList();
        }
        int start = reqParams.start;
        if (applicationList.size() < start) {
            return new ArrayList<>();
        }
        int limit = reqParams.limit < 0 ? applicationList.size() : reqParams.limit;
        int heapSize = limit + start;

        // Orders by total member count, reversed for DESC; ties are then broken by lowercase name
        // and finally by exact name, and those tie-breakers stay ascending either way.
        Comparator<Application> comparator = Comparator.comparing(Application::getTotalMemberCount);
        if (reqParams.sortOrder.equalsIgnoreCase(SortSpec.Dir.DESC.name())) {
            comparator = comparator.reversed();
        }
        comparator = comparator.thenComparing(application -> application.getName().toLowerCase())
                .thenComparing(Application::getName);
        HeapBasedSorter<Application> sorter = new HeapBasedSorter<>(heapSize, SortSpec.Dir.ASC, comparator);

        for (Application applicationData : applicationList) {
            sorter.add(applicationData);
        }
        List<Application> result = new ArrayList<>();
        Iterator<Application> it = sorter.iterator();
        int curr = 0;
        int count = 0;
        while (it.hasNext()) {
            if (curr >= start && count < limit) {
                result.add(it.next());
                count++;
            } else {
                it.next();
            }
            curr++;
        }
        return result;
    }

    /**
     * Counts endpoint IPs with no numbered network interfaces, grouped by application, for the
     * given application keys. If the search fails, every key in the batch maps to -1, which
     * getMyApplicationFromConfigStore reads as "count unavailable".
     */
    private Map<String, Integer> getApplicationPhysicalIpCount(List<ModelKey> appMks, TimeRange timeRange) {
        String expressionValue = String.format("__numNumberedNetworkInterfaces = 0 and application.modelKey in (%s) group by application",
                appMks.stream().map(e -> String.format("'%s'", e)).collect(Collectors.joining(",")));
        String query = arkinGroupUtils.getQuery(ObjectType.ENDPOINT_IP_ENTITY, expressionValue, null);
        Map<String, Integer> appPhysicalIpsMap = new HashMap<>();
        try {
            SearchUtils.QueryResult searchResult = arkinGroupUtils.searchSavedApplications(query, timeRange, 0, -1,
                    customerId);
            searchResult.groupByResult.entries.forEach((result) -> {
                appPhysicalIpsMap.put(((LiteReference) result.value).modelKey, new Long(result.count).intValue());
            });
        } catch (Exception ex) {
            logger.error("Setting Physical Ip count as -1 for the batch");
            appMks.forEach(mk -> {
                appPhysicalIpsMap.put(mk.getKey(), -1);
            });
        }
        return appPhysicalIpsMap;
    }

    /**
     * Gets physical IP counts for the batch first, then decodes each stored record into an
     * application, skipping those that fail to parse, and finally flags applications with an open
     * member-limit event.
     */
    public List<Application> fetchAppBatchDataFromConfigStore(List<ModelKey> appMks, TimeRange timeRange, SessionUtils sessionUtils) {
        Map<String, Integer> appPhysicalIpsMap = getApplicationPhysicalIpCount(appMks, timeRange);
        List<Application> applications = new ArrayList<>();
        sessionUtils.getValuesForKeys(new HashSet<>(appMks),
                BaseCoreEntity.PropertyName._denorm.name()).forEach((e) -> {
            Application application = getMyApplicationFromConfigStore(e.getRight(), appPhysicalIpsMap);
            if (application != null) {
                applications.add(application);
            }
        });
        setMemberLimitFlagFor(applications, timeRange);
        return applications;
    }

    /**
     * Searches open member-limit events whose anchors are among the application names, grouped by
     * anchor. Matching is done by comparing each group's model key with the application keys, so
     * the names only narrow the search. An empty input returns a new empty list; otherwise the
     * same list is returned with flags set.
     */
    public List<Application> setMemberLimitFlagFor(List<Application> applications, TimeRange timeRange) {
        if (applications.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (Application app : applications) {
            names.add("'" + app.getName() + "'");
        }
        String eventQueryExpressionValue = String.format("anchorEntities in ( %s ) and name = %s and __status = 'OPEN' group by anchorEntities",
                String.join(",", names), ObjectType.ArkinApplicationMemberLimitEvent.name());

        String eventQuery = arkinGroupUtils.getQuery(ObjectType.EVENT, eventQueryExpressionValue, null);

        SearchUtils.QueryResult eventSearchResult = arkinGroupUtils.searchSavedApplications(eventQuery, timeRange, 0, -1, customerId);

        if (eventSearchResult.groupByResult == null || eventSearchResult.groupByResult.entries == null ||
                eventSearchResult.groupByResult.entries.size() == 0) {
            logger.debug("No event found with query {} and key size : {}", eventQuery);
        } else {
            for (QueryNode.GroupByResult.Entry entry : eventSearchResult.groupByResult.entries) {
                Set<String> memberExceededAppMks = new HashSet<>();
                LiteReference reference = (LiteReference) entry.value;
                memberExceededAppMks.add(reference.getModelKey());
                logger.info("applications with events : {}", memberExceededAppMks.size());
                for (Application application : applications) {
                    if (memberExceededAppMks.contains(application.getModelKey())) {
                        application.setMemberLimitExceeded(true);
                    }
                }
            }
        }
        return applications;
    }

    /**
     * Classifies virtual members by key type: any type that GENERIC_VM expands to counts as a VM,
     * KUBERNETES_SERVICE counts as a service, and everything else is ignored. Both map entries are
     * always present, even when zero.
     */
    private Map<ObjectType, Integer> getVirtualMembersTypeCountMap(ArkinGroup arkinGroup) {
        Map<ObjectType, Integer> memberTypeCountMap = new HashMap<>();
        int vmCount = 0;
        int servicesCount = 0;

        for (ReferenceDO reference : arkinGroup.getTranslatedVirtualMembersList()) {
            int objectType = Reference.createFromReferenceDO(reference).getModelKey().getObjectType();

            if (dataModel.expandTypes(ObjectType.GENERIC_VM).contains(ObjectType.valueOf(objectType))) {
                vmCount++;
            } else if (objectType == ObjectType.KUBERNETES_SERVICE.getNumber()) {
                servicesCount++;
            }
        }
        memberTypeCountMap.put(ObjectType.GENERIC_VM, vmCount);
        memberTypeCountMap.put(ObjectType.KUBERNETES_SERVICE, servicesCount);
        return memberTypeCountMap;
    }

    /**
     * Decodes a Base64-encoded group record into a summary application. Total members = VMs +
     * services + physical IPs; for example 3 VMs, 2 services and 4 IPs give 9. A key missing from
     * the IP map counts as 0, while -1 leaves the physical and total counts unset. Parse failures
     * are logged and return null.
     */
    private Application getMyApplicationFromConfigStore(String appData, Map<String, Integer> appPhysicalIpsMap) {
        ArkinGroup.Builder builder = ArkinGroup.newBuilder();
        try {
            ArkinGroup arkinGroup = builder.mergeFrom(Base64.decodeBase64(appData)).build();
            Application application = new Application();
            application.setName(arkinGroup.getName());
            application.setTierCount(arkinGroup.getGroupDef().getSubGroupCount());
            application.setModelKey(arkinGroup.getModelKey());

            application.setTranslatedMemberIpCount(arkinGroup.getTranslatedMemberIpCount());
            application.setTranslatedVirtualMembersCount(arkinGroup.getTranslatedVirtualMembersCount());
            Map<ObjectType, Integer> memberTypeCountMap = getVirtualMembersTypeCountMap(arkinGroup);

            application.setVmMemberCount(memberTypeCountMap.getOrDefault(ObjectType.GENERIC_VM, 0));
            application.setServiceMemberCount(memberTypeCountMap.getOrDefault(ObjectType.KUBERNETES_SERVICE, 0));

            int physicalIpCount = appPhysicalIpsMap.getOrDefault(arkinGroup.getModelKey(), 0);
            if (physicalIpCount != -1) {
                application.setTotalMemberCountError(false);
                application.setPhysicalIpMemberCount(physicalIpCount);
                application.setTotalMemberCount(memberTypeCountMap.getOrDefault(ObjectType.GENERIC_VM, 0)
                        + memberTypeCountMap.getOrDefault(ObjectType.KUBERNETES_SERVICE, 0) + physicalIpCount);

                application.setTotalMemberCountError(false);

            }

            return application;
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Error in parsing application data: {}", ex);
        }
        return null;
    }

    /**
     * Registers a SEQUENTIAL parent task with two subtasks, filtering weighted 0.1 and the work
     * itself 0.9, so the weights sum to 1. Concurrency and timeout come from per-customer
     * settings. ANOTHER_TASK_RUNNING maps to its own error code and every other failure to a
     * registration error; the ArkinEntityException thrown inside the first catch is not caught
     * again by the later Exception catch.
     */
    public String registerAppBulkRequest(ApplicationReqParams request, TimeTracker timeTracker, KeyValTaskProgressManagerConstants.Tasks taskType) {
        timeTracker.start("registerAppBulkRequest");
        KeyValTaskRequest keyValTaskRequest = new KeyValTaskRequest();
        keyValTaskRequest.category = TaskCategory.APPLICATION;
        keyValTaskRequest.name = taskType;
        keyValTaskRequest.startedBy = request.user;
        keyValTaskRequest.taskConcurrency = arkinGroupUtils.getAppBulkActionConcurrency(customerId);
        keyValTaskRequest.taskTimeOutInSec = arkinGroupUtils.getAppBulkTaskTimeOutInSec(customerId);
        keyValTaskRequest.taskType = TaskType.SEQUENTIAL;

        KeyValTaskRequest filterTask = new KeyValTaskRequest();
        filterTask.name = KeyValTaskProgressManagerConstants.Tasks.FILTER_APPS;
        filterTask.weight = 0.1;

        KeyValTaskRequest workerTask = new KeyValTaskRequest();
        workerTask.name = taskType;
        workerTask.weight = 0.9;

        keyValTaskRequest.subTaskList.add(filterTask);
        keyValTaskRequest.subTaskList.add(workerTask);

        try {
            return taskProgressManager.registerNewTask(customerId, keyValTaskRequest);
        } catch (TaskProgressException e) {
            if (e.getErrorCode().equals(TaskProgressErrorCode.ANOTHER_TASK_RUNNING)) {
                throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.ANOTHER_APP_BULK_ACTION_RUNNING);
            } else {
                throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.APP_BULK_TASK_REGISTRATION_FAILED);
            }
        } catch (Exception e) {
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.APP_BULK_TASK_REGISTRATION_FAILED);
        } finally {
            timeTracker.stop("registerAppBulkRequest");
        }
    }

    /**
     * Fails early, before any counting or searching, when the application category already has as
     * many running tasks as its configured concurrency allows.
     */
    public void checkAndThrowIfBulkActionRunning() throws Exception{
        int appConcurrency = KeyValTaskProgressManagerUtils.getTaskConcurrency(customerId, policyManager, TaskCategory.APPLICATION);
        if (!taskProgressManager.canTaskRun(customerId, TaskCategory.APPLICATION, appConcurrency)) {
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.ANOTHER_APP_BULK_ACTION_RUNNING);
        }
    }

    /**
     * Rejects the save when the count of saved apps matching the request's own filter has reached
     * the per-customer maximum (a count equal to the maximum is rejected), then registers the task
     * and submits the job. The returned id is for a job that may still be running.
     */
    public String saveDiscoveredApplications(ApplicationReqParams request, TimeRange timeRange, TimeTracker timeTracker) throws Exception {
        timeTracker.start("saveApplications");
        checkAndThrowIfBulkActionRunning();

        int maxAppCount = arkinGroupUtils.getMaxApplication(customerId);
        int savedAppCount = getMyAppsCount(request, timeRange, timeTracker);
        if (savedAppCount >= maxAppCount) {
            String errMsg = String.format("No. of saved application limit is %d, current count is %d", maxAppCount, savedAppCount);
            logger.error(errMsg);
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED);
        }

        String requestId = registerAppBulkRequest(request, timeTracker, KeyValTaskProgressManagerConstants.Tasks.APP_BULK_SAVE);
        AppBulkJobContext taskContext = new AppBulkJobContext(requestId, time, user, arkinGroupUtils, customerId,
                timeTracker, taskProgressManager);
        BulkSaveJob saveJob = new BulkSaveJob(request, timeRange);
        BulkAppJobRunner jobRunner = new BulkAppJobRunner(taskContext, esClient, saveJob);
        appBulkExecutor.submit(jobRunner);
        timeTracker.stop("saveApplications");
        return requestId;
    }

    /**
     * Resolves the keys of matching saved applications synchronously, paging by start and limit
     * when honorLimit is set, then pins the job to exactly those keys and to the UPDATED filter.
     * The request object itself is changed, and no keys means NO_APPLICATION_FOUND. The update
     * helper gets this service instance.
     */
    public String updateSavedApplications(ApplicationReqParams request, TimeRange timeRange, TimeTracker timeTracker) throws Exception {
        timeTracker.start("updateApplications");
        checkAndThrowIfBulkActionRunning();

        int limit;
        request.discoveredAppManagers = ArkinGroupUtils.getValidDiscoveredAppManagers(customerId, store, request.endTime != null ? request
                .endTime : Clock.instance().getCurrentTimeMillis());

        if (request.honorLimit) {
            limit = request.limit;
        } else {
            limit = -1;
        }
        List<ModelKey> savedAppMks = new ArrayList<>();
        if (ArkinGroupUtils.isValidUpdateFilter(request)) {
            // Only the three index-sortable fields produce an order clause here; a member-count
            // sort key is ignored, so the selected page follows the index's default order.
            String sortBy = isIndexSortField(request.sortBy)
                    ? String.format("order by %s %s", request.sortBy, getSortOrder(request.sortOrder)) : "";
            String expressionValue = String.format("%s name is set %s",
                    arkinGroupUtils.getFilterExpression(request, false), sortBy);

            String query = arkinGroupUtils.getQuery(ObjectType.ARKIN_APPLICATION, expressionValue, new ArrayList<String>());
            logger.info("getMyApplications query : {}, start : {}, end : {}, timeRange: {}", query, request.startTime, request.endTime,
                    timeRange.toString());

            SearchUtils.QueryResult searchResult = arkinGroupUtils.searchSavedApplications(query, timeRange, request.start, limit, customerId);
            if (searchResult != null && !DocIds.isNullOrEmpty(searchResult.getDocIds())) {
                savedAppMks.addAll(DocIds.toMks(searchResult.getDocIds()));
            }
        }
        if (savedAppMks.size() == 0) {
            String errMsg = "There are no saved applications in the system";
            logger.error("There are no saved applications in the system");
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.NO_APPLICATION_FOUND);
        }

        // Overwrites the caller's filters and app list, so the job sees only the keys found above
        // rather than re-running the original filter.
        request.updateFilters = Collections.singletonList(UpdateStatus.UPDATED.name());
        request.appList = savedAppMks.stream().map(e -> Reference.createRef(e, ""))
                .collect(Collectors.toList());

        String requestId = registerAppBulkRequest(request, timeTracker, KeyValTaskProgressManagerConstants.Tasks.APP_BULK_UPDATE);
        ArkinGroupMembershipCache membershipCache = ArkinGroupMembershipCache.getInstance(store);
        AppUpdateUtils appUpdateUtils = new AppUpdateUtils(store, searchUtils, dataModel, this, membershipCache);

        AppBulkJobContext taskContext = new AppBulkJobContext(requestId, time, user, arkinGroupUtils, customerId,
                timeTracker, taskProgressManager, appUpdateUtils);
        BulkUpdateJob updateJob = new BulkUpdateJob(request, timeRange);
        BulkAppJobRunner jobRunner = new BulkAppJobRunner(taskContext, esClient, updateJob);
        appBulkExecutor.submit(jobRunner);
        timeTracker.stop("updateApplications");
        return requestId;
    }

    /**
     * Counts saved applications matching the request's filter expression.
     */
    protected int getMyAppsCount(ApplicationReqParams request, TimeRange timeRange, TimeTracker timeTracker) {
        timeTracker.start("getMyAppsCount");
        String expressionValue = String.format("%s name is set %s",
                arkinGroupUtils.getFilterExpression(request, false), "");
        String query = arkinGroupUtils.getQuery(ObjectType.ARKIN_APPLICATION, expressionValue, Arrays.asList("count"));
        int appCount = getSavedAppCount(query, timeRange);
        timeTracker.stop("getMyAppsCount");
        return appCount;
    }

    /**
     * The count runs only when the update filter is valid, so an invalid filter leads to
     * NO_APPLICATION_FOUND. Unlike update, the job gets the original request with its filter
     * rather than a fixed key list, plus the ES client and event manager.
     */
    public String deleteApplications(ApplicationReqParams request, TimeRange timeRange, TimeTracker timeTracker) throws Exception {
        timeTracker.start("deleteApplications");
        checkAndThrowIfBulkActionRunning();
        request.discoveredAppManagers = ArkinGroupUtils.getValidDiscoveredAppManagers(customerId, store, request.endTime != null ? request
                .endTime : Clock.instance().getCurrentTimeMillis());

        int savedAppCount = 0;
        if (ArkinGroupUtils.isValidUpdateFilter(request)) {
            savedAppCount = getMyAppsCount(request, timeRange, timeTracker);
        }
        if (savedAppCount == 0) {
            String errMsg = String.format("There are no saved applications in the system");
            logger.error(errMsg);
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.NO_APPLICATION_FOUND);
        }

        String requestId = registerAppBulkRequest(request, timeTracker, KeyValTaskProgressManagerConstants.Tasks.APP_BULK_DELETE);
        AppBulkJobContext taskContext = new AppBulkJobContext(requestId, time, user, arkinGroupUtils, customerId,
                timeTracker, taskProgressManager);
        BulkDeleteJob deleteJob = new BulkDeleteJob(request, timeRange, esClient, eventManager);
        BulkAppJobRunner jobRunner = new BulkAppJobRunner(taskContext, esClient, deleteJob);
        appBulkExecutor.submit(jobRunner);
        timeTracker.stop("deleteApplications");
        return requestId;
    }

    /**
     * Polls task progress until it reaches 100 (returns true) or until `duration` seconds have
     * passed (returns false). The remaining time is recomputed from the clock after each poll, and
     * the 5-second sleep happens only after getTaskProgress throws IllegalThreadStateException.
     */
    protected boolean sleepForTaskCancel(String taskId, long duration) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        long rem = TimeUnit.SECONDS.toMillis(duration);
        do {
            try {
                TaskProgressResponseV2 progress = taskProgressManager.getTaskProgress(customerId, taskId);
                if (progress.getProgress() == 100) {
                    return true;
                }
            } catch (IllegalThreadStateException ex) {
                if (rem > 0) {
                    Thread.sleep(5000);
                }
            }
            rem = TimeUnit.SECONDS.toMillis(duration) - (Clock.instance().getCurrentTimeMillis() - startTime);
        } while (rem > 0);
        return false;
    }

    /**
     * Only the user who started the task may cancel it; anyone else gets
     * TASK_CANT_BE_CANCELLED_BY_CURRENT_USER. After requesting cancellation it waits up to the
     * configured seconds and returns fresh progress whether or not the task reached 100.
     */
    public TaskProgressResponseV2 cancelBulkOperation(ApplicationReqParams request) throws Exception {
        TaskProgressResponseV2 currProgress = taskProgressManager.getTaskProgress(customerId, request.requestId, true);
        if (request.user.equals(currProgress.getMetadata().getStartedBy())) {
            taskProgressManager.cancelTaskProgress(customerId, request.requestId);
            if (sleepForTaskCancel(request.requestId, getBulkAppActionCancelWaitTimeInSec())) {
                logger.info("Task successfully cancelled");
            } else {
                logger.warn("Task was not cancelled successfully");
            }
            return taskProgressManager.getTaskProgress(customerId, request.requestId, true);
        } else {
            throw new TaskProgressException(TaskProgressErrorCode.TASK_CANT_BE_CANCELLED_BY_CURRENT_USER);
        }
    }

    /**
     * Fetches discovered applications in parallel, one task per entry, collecting results in
     * concurrent maps, then walks the map in its original order to build the page and sum saved
     * counts. Because tasks run concurrently, the shared index only roughly gates work, and the
     * final loop enforces the limit exactly. reqParams.limit caps returned applications even
     * without honorLimit; honorLimit only affects which saved counts are gathered and summed.
     */
    private ApplicationResponse getDiscoveredApplications(LinkedHashMap<Reference, ModelKey> discoveredAppReferenceMap,
                                                          ApplicationReqParams reqParams, Pair<Double, Double> confidenceLevelBounds) {
        Map<String, Application> discoveredAppMap = new ConcurrentHashMap<>();
        Map<String, Integer> savedAppCountMap = new ConcurrentHashMap<>();
        AtomicInteger index = new AtomicInteger();
        ListeningExecutorService configStoreExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("discovered-apps-fetcher-exec");
        BatchOperation batchOperation = new BatchOperation(configStoreExecutor, logger);
        for (Map.Entry<Reference, ModelKey> entry : discoveredAppReferenceMap.entrySet()) {
            batchOperation.submit(() -> {
                try {
                    // The index counts finished tasks, not fetched applications, and is
                    // incremented even after a failure; with honorLimit off, curated counts are
                    // still gathered past the limit.
                    boolean isWithinLimit = index.get() < reqParams.limit;
                    if (!reqParams.honorLimit || isWithinLimit) {
                        Set<ModelKey> curatedAppMks = CurationInfoSearchUtils.getCuratedApps(entry.getKey().getModelKey(), customerId,
                                false, searchUtils);
                        savedAppCountMap.put(entry.getKey().getModelKey().getKey(), curatedAppMks.size());
                        if (isWithinLimit) {
                            Application flowApplication;
                            // Flow-based callers pass confidence bounds and get scored
                            // FlowApplications; other callers pass null and get plain
                            // applications.
                            if (confidenceLevelBounds != null) {
                                flowApplication = getFlowApplication(entry.getKey().getModelKey(), confidenceLevelBounds);
                            } else {
                                flowApplication = getApplication(entry.getKey().getModelKey(), null);
                            }
                            if (flowApplication != null) {
                                setCuratedAppList(flowApplication, curatedAppMks);
                                discoveredAppMap.put(flowApplication.getModelKey(), flowApplication);
                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.error("Error in converting Discovered ArkinGroup: {} to Application", entry.getKey().getModelKey(), exception);
                }
                index.getAndIncrement();
            });
        }
        // Waits for all submitted tasks before reading the maps; per-application failures have
        // already been logged and leave no entry.
        batchOperation.complete();
        List<Application> applications = new ArrayList<>();
        int savedAppCount = 0;
        for (Reference discoveredAppRef : discoveredAppReferenceMap.keySet()) {
            boolean isWithinLimit = applications.size() < reqParams.limit;
            String discoveredAppMk = discoveredAppRef.getModelKey().getKey();
            if (isWithinLimit && discoveredAppMap.containsKey(discoveredAppMk)) {
                applications.add(discoveredAppMap.get(discoveredAppMk));
            }
            if (reqParams.fetchSavedAppCount && (!reqParams.honorLimit || isWithinLimit)
                    && savedAppCountMap.containsKey(discoveredAppMk)) {
                savedAppCount += savedAppCountMap.get(discoveredAppMk);
            }
        }
        // The first argument carries the summed saved-application count, not the number of
        // discovered applications.
        return new ApplicationResponse(savedAppCount, applications,0);
    }

    /**
     * Fills the response with SERVICE_NOW discovered applications: the total is capped at the
     * limit under honorLimit, and the saved count is -1 unless fetchSavedAppCount is set.
     */
    public void getSnowBasedApps(ApplicationReqParams reqParams, TimeRange timeRange, ApplicationResponseData applicationResponseData) {

        int totalAppCount = getDiscoveredAppCount("SERVICE_NOW", reqParams, timeRange);
        if (reqParams.honorLimit && totalAppCount > reqParams.limit) {
            totalAppCount = reqParams.limit;
        }

        TimeTracker tracker = new TimeTracker();
        tracker.start("get_application_keys");
        LinkedHashMap<Reference, ModelKey> discAppMap = arkinGroupUtils.getDiscoveredAppModelKeys("SERVICE_NOW", reqParams, timeRange, customerId,
                false);
        tracker.stop("get_application_keys");

        tracker.start("get_discovered_apps");
        ApplicationResponse discoveredApps = getDiscoveredApplications(discAppMap, reqParams, null);
        tracker.stop("get_discovered_apps");
        logger.info("Finished fetching the SNOW apps. Time Tracker:\n{}", tracker);
        ArkinGroupUtils.setAppResponseData(applicationResponseData, (reqParams.fetchSavedAppCount ? discoveredApps.getTotalAppCount() : -1), totalAppCount, discoveredApps.getApplicationList(), customerId, 0);
    }

    /**
     * Resolves names of the curated application keys at the instance time and appends them to the
     * application's existing curated list.
     */
    private void setCuratedAppList(Application app, Set<ModelKey> curatedAppMks) throws Exception {
        List<Pair<ModelKey, String>> curatedApps = ConfigStoreUtils.getNamesForKeys(curatedAppMks, time, store);
        for (Pair<ModelKey, String> pair : curatedApps) {
            app.getCuratedApps().add(new LiteReference(pair.getKey().getKey(), pair.getValue()));
        }
    }

    /**
     * Builds the client view of a stored application: top-level fields through mapFromObject, then
     * each selected tier read separately, with its discovery source type and the application's
     * update status taken from curation info. enableThreshold is true exactly when the record
     * references an analytics setting. A missing application or tier fails the precondition, and
     * all failures are logged and rethrown unchecked.
     */
    public Application getApplication(ModelKey modelKey, Set<String> tierMksToFetch) {
        try {
            Preconditions.checkNotNull(modelKey, "modelKey");
            logger.info("Retrieving Application key {}", modelKey);
            ArkinGroup arkinGroup = arkinGroupUtils.getArkinGroup(modelKey, time);
            Preconditions.checkNotNull(arkinGroup, "app group for %s", modelKey);

            Application application = new Application();
            mapFromObject(arkinGroup, application, false);

            if (arkinGroup.hasGroupDef()) {
                // With a null filter every subgroup key is kept; otherwise only keys in the set,
                // in stored subgroup order. For stored tiers [A, B, C] and filter {C, A}, the
                // result is [A, C].
                List<String> tierMks = arkinGroup.getGroupDef().getSubGroupList().stream()
                        .map(ReferenceDO::getModelKey)
                        .filter(ref -> tierMksToFetch == null || tierMksToFetch.contains(ref))
                        .collect(Collectors.toList());
                List<Tier> tiers = new ArrayList<>();
                Pair<UpdateStatus, Map<String, String>> appTierStatus = curationInfoUtils.getDiscoverySourceTypeForTiers(
                        modelKey.getKey(), tierMks, modelKey.getCustomerId());
                Map<String, String> discoverySourceTypes = appTierStatus.getRight();
                application.setUpdateStatus(appTierStatus.getLeft());
                for (String tierMk : tierMks) {
                    ArkinGroup tierGroup = arkinGroupUtils.getArkinGroup(ModelKey.create(tierMk), time);
                    Preconditions.checkNotNull(tierGroup, "tier %s", tierMk);
                    Tier tier = new Tier();
                    mapFromObject(tierGroup, tier, false);
                    if (discoverySourceTypes.containsKey(tierMk)) {
                        // valueOf throws for a stored type name not in the enum, which aborts the
                        // whole read through the catch below.
                        com.pelvanix.datacontracts.plan.DiscoveryInfo.DiscoverySource.Type discoveredType =
                                com.pelvanix.datacontracts.plan.DiscoveryInfo.DiscoverySource.Type.valueOf(discoverySourceTypes.get(tierMk));
                        tier.setDiscoveryType(discoveredType);
                    }
                    tiers.add(tier);
                }
                application.setTiers(tiers);
            }
            application.setEnableThreshold(arkinGroup.hasAnalyticsSetting());
            return application;
        } catch (Exception e) {
            String msg = String.format("Error in retrieve of application {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns (upper bound, lower bound) of the medium confidence band for flow-based discovery,
     * defaulting to 0.75 and 0.5 when not configured.
     */
    private Pair<Double, Double> getConfLvlPolicy() {
        Double mediumConfLevelUB = policyManager.getSystemValue(customerId, (IPolicyManager.NAMESPACE.FLOW_BASED_DISCOVERY_POLICY.value),
                (IPolicyManager.PROPERTY.FBAD_MEDIUM_CONF_LEVEL_UPPER_BOUND.value), 0.75D);
        Double mediumConfLevelLB = policyManager.getSystemValue(customerId, (IPolicyManager.NAMESPACE.FLOW_BASED_DISCOVERY_POLICY.value),
                (IPolicyManager.PROPERTY.FBAD_MEDIUM_CONF_LEVEL_LOWER_BOUND.value), 0.5D);
        logger.info("mediumConfLevelUB {}, mediumConfLevelLB {}", mediumConfLevelUB, mediumConfLevelLB);
        return Pair.of(mediumConfLevelUB, mediumConfLevelLB);
    }

    /**
     * Same flow as getSnowBasedApps for FLOW_BASED sources, with the granularity-aware count and
     * confidence bounds so each application gets a confidence score.
     */
    public void getFlowBasedApps(ApplicationReqParams reqParams, TimeRange timeRange, ApplicationResponseData applicationResponseData) {

        int totalAppCount = getFlowAppCount("FLOW_BASED", reqParams, timeRange);
        if (reqParams.honorLimit && totalAppCount > reqParams.limit) {
            totalAppCount = reqParams.limit;
        }

        TimeTracker tracker = new TimeTracker();
        tracker.start("get_application_keys");
        LinkedHashMap<Reference, ModelKey> flowAppMap = arkinGroupUtils.getFlowBasedAppMks("FLOW_BASED", reqParams, timeRange, customerId, false);
        tracker.stop("get_application_keys");
        tracker.start("get_confidence_bounds");
        Pair<Double, Double> confidenceLevelBounds = getConfLvlPolicy();
        tracker.stop("get_confidence_bounds");

        tracker.start("get_discovered_apps");
        ApplicationResponse discoveredApps = getDiscoveredApplications(flowAppMap, reqParams, confidenceLevelBounds);
        tracker.stop("get_discovered_apps");

        logger.info("Finished fetching the FBAD apps. Time Tracker:\n{}", tracker);
        ArkinGroupUtils.setAppResponseData(applicationResponseData, (reqParams.fetchSavedAppCount ? discoveredApps.getTotalAppCount() : -1), totalAppCount,
                discoveredApps.getApplicationList(), customerId, 0);
    }

    /**
     * Scores by the first discovery info only, and the record must have at least one; the get(0)
     * failure is wrapped like other errors. With bounds (0.75, 0.5): 0.4 is LOW, 0.8 is HIGH, and
     * 0.5 or 0.75 are MEDIUM because both band edges are inclusive. Without flow properties, no
     * score is set.
     */
    public FlowApplication getFlowApplication(ModelKey flowAppMk, Pair<Double, Double> confidenceLevelBounds) {
        try {
            Preconditions.checkNotNull(flowAppMk, "modelKey");
            logger.info("Retrieving Flow Application MK {}", flowAppMk);
            ArkinGroup arkinGroup = arkinGroupUtils.getArkinGroup(flowAppMk, time);
            Preconditions.checkNotNull(arkinGroup, "app group for %s", flowAppMk);

            FlowApplication application = new FlowApplication();
            mapFromObject(arkinGroup, application, false);

            if (arkinGroup.hasGroupDef()) {
                List<Tier> tiers = new ArrayList<>();
                for (ReferenceDO tierRef : arkinGroup.getGroupDef().getSubGroupList()) {
                    ArkinGroup tierGroup = arkinGroupUtils.getArkinGroup(ModelKey.create(tierRef.getModelKey()), time);
                    Preconditions.checkNotNull(tierGroup, "tier %s", tierRef);
                    Tier tier = new Tier();
                    mapFromObject(tierGroup, tier, false);
                    tiers.add(tier);
                }
                application.setTiers(tiers);
            }
            DiscoveryInfo discoveryInfo = arkinGroup.getDiscoveryInfoList().get(0);
            if (!discoveryInfo.hasFlowProp()) {
                return application;
            }
            FlowDiscoveryProp flowDiscoveryProp = discoveryInfo.getFlowProp();
            double confidenceScore = flowDiscoveryProp.getConfidenceScore();
            if (confidenceScore < confidenceLevelBounds.getRight()) {
                application.setConfidenceScore(FlowApplication.ConfidenceScore.LOW.getScore());
            } else if (confidenceScore > confidenceLevelBounds.getLeft()) {
                application.setConfidenceScore(FlowApplication.ConfidenceScore.HIGH.getScore());
            } else {
                application.setConfidenceScore(FlowApplication.ConfidenceScore.MEDIUM.getScore());
            }
            return application;
        } catch (Exception e) {
            String msg = String.format("Error in retrieving flow based discovered application {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads a stored group at the instance time and maps it without member lists; a missing group
     * fails the precondition and is rethrown unchecked.
     */
    public PolicyGroup getPolicyGroup(ModelKey modelKey) {
        try {
            Preconditions.checkNotNull(modelKey, "modelKey");
            logger.info("Retrieving Policy key {}", modelKey);
            ArkinGroup arkinGroup = arkinGroupUtils.getArkinGroup(modelKey, time);
            Preconditions.checkNotNull(arkinGroup, "policy group for %s", modelKey);
            PolicyGroup policyGroup = new PolicyGroup();
            mapFromObject(arkinGroup, policyGroup, false);
            return policyGroup;
        } catch (Exception e) {
            String msg = String.format("Error in retrieve of policy group {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Creates or updates a policy group without the distributed lock used for applications.
     * Membership is always recomputed by search at the instance time, the record is stored and
     * indexed, and the index is refreshed before the group is read back. ArkinEntityException
     * passes through; other failures are wrapped.
     */
    public PolicyGroup createOrUpdatePolicyGroup(PolicyGroup policyGroup) throws ArkinEntityException {
        try {
            Preconditions.checkNotNull(policyGroup, "policyGroup");
            Preconditions.checkNotNull(policyGroup.getName(), "policyGroup name");
            ArkinGroup.Builder newGroup = null;
            ModelKey policyKey = null;
            BasicInfo oldInfo = null;

            // For a new group, the left element of the existence check supplies the key; for an
            // existing group the request's key is used.
            Pair<ModelKey, Boolean> status = arkinGroupUtils.checkExistence(ObjectType.ARKIN_POLICY_GROUP,
                    policyGroup.getName(), customerId, policyGroup.getModelKey());
            if (NullOrEmpty.isTrue(policyGroup.getModelKey())) {
                policyKey = status.getLeft();
                policyGroup.setModelKey(policyKey.getKey());
                newGroup = ArkinGroupUtils.mapToObject(policyGroup, GroupType.POLICY_GROUP);
            } else {
                policyKey = ModelKey.create(policyGroup.getModelKey());
                ArkinGroup oldGroup = arkinGroupUtils.getArkinGroup(policyKey,
                        time);
                // Retain old basic info
                oldInfo = oldGroup.getInfo();
                Preconditions.checkNotNull(oldGroup, "No existing group for key [%s]", policyGroup.getModelKey());
                newGroup = ArkinGroupUtils.mapToObject(policyGroup, GroupType.POLICY_GROUP);
            }
            newGroup.setInfo(arkinGroupUtils.createInfo(oldInfo, policyGroup.getName(), user, time));
            computeMembership(newGroup, time);
            logger.info("Storing policy name {} key {}", policyGroup.getName(), policyGroup.getModelKey());
            storeArkinGroup(newGroup.build(), policyKey);
            arkinGroupUtils.refreshIndexForProperty(customerId, esClient, BaseCoreEntity.PropertyName._denorm.name());

        } catch (ArkinEntityException e) {
            throw e;
        } catch (Exception e) {
            String msg = String.format("Error in CU of policyGroup {%s}", e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
        return getPolicyGroup(ModelKey.create(policyGroup.getModelKey()));
    }

    /**
     * Copies a stored group into its client form. Basic info fields are copied only when present.
     * Direct members are split into VM, IP and Kubernetes-service references, and any other type
     * throws UnsupportedOperationException. copyMembers chooses between full translated member
     * lists and just their counts, while VM and service counts are always set. Discovery infos are
     * appended to the group's existing list.
     */
    public void mapFromObject(ArkinGroup storedGroup, Group group, boolean copyMembers) {
        group.setModelKey(storedGroup.getModelKey());
        group.setName(storedGroup.getName());
        if (storedGroup.hasInfo()) {
            com.pelvanix.datacontracts.BasicInfo info = new com.pelvanix.datacontracts.BasicInfo();
            BasicInfo storedInfo = storedGroup.getInfo();
            if (storedInfo.hasName()) {
                info.setName((storedInfo.getName()));
            }
            if (storedInfo.hasCreatedBy()) {
                info.setCreatedBy(storedInfo.getCreatedBy());
            }
            if (storedInfo.hasCreationTimestamp()) {
                info.setCreationTimestamp(storedInfo.getCreationTimestamp());
            }
            if (storedInfo.hasLastModifiedBy()) {
                info.setLastModifiedBy(storedInfo.getLastModifiedBy());
            }
            if (storedInfo.hasLastModifiedTimestamp()) {
                info.setLastModifiedTimestamp(storedInfo.getLastModifiedTimestamp());
            }
            group.setInfo(info);
        }
        // Criteria stay null when the record has no group definition, so the client sees no
        // criteria rather than an empty list.
        List<MembershipCriteria> criteriaList = null;
        if (storedGroup.hasGroupDef()) {
            if (storedGroup.getGroupDef().hasParent()) {
                group.setParent(LiteReference.fromReferenceDO(storedGroup.getGroupDef().getParent()));
            }
            criteriaList = MembershipCriteriaUtils.fromDenorm(storedGroup.getGroupDef().getCriteriaList());
            if (storedGroup.getGroupDef().getDirectMemberCount() > 0) {
                // Maps each translated member key to its name so direct members can show the
                // current name instead of the one saved with the direct reference.
                Map<ModelKey, String> members = new HashMap<>();
                storedGroup.getTranslatedVirtualMembersList().forEach(member ->
                        members.put(ModelKey.create(member.getModelKey()), member.getName()));
                storedGroup.getTranslatedMemberIpList().forEach(member -> members.put(ModelKey.create(member.getModelKey()), member.getName()));

                List<LiteReference> vmRefs = new ArrayList<>();
                List<LiteReference> ipRefs = new ArrayList<>();
                List<LiteReference> k8sRefs = new ArrayList<>();

                for (ReferenceDO referenceDO : storedGroup.getGroupDef().getDirectMemberList()) {
                    ModelKey modelKey = ModelKey.create(referenceDO.getModelKey());
                    if (dataModel.isVm(ObjectType.forNumber(modelKey.getObjectType()))) {
                        vmRefs.add(getReferenceWithLatestName(members, modelKey, referenceDO));
                    } else if (modelKey.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) {
                        ipRefs.add(getReferenceWithLatestName(members, modelKey, referenceDO));
                    } else if (modelKey.getObjectType() == ObjectType.KUBERNETES_SERVICE_VALUE) {
                        k8sRefs.add(getReferenceWithLatestName(members, modelKey, referenceDO));
                    } else {
                        throw new UnsupportedOperationException("Object type " + modelKey.getObjectType() + " is not supported in application members.");
                    }
                }
                DirectMembers directMembers = new DirectMembers(vmRefs, ipRefs, k8sRefs);
                group.setDirectMembers(directMembers);
            }
        }
        group.setCriteria(criteriaList);
        if (NullOrEmpty.isFalse(storedGroup.getDiscoveryInfoList())) {
            storedGroup.getDiscoveryInfoList().forEach(t -> group.getDiscoveryInfos()
                    .add(com.pelvanix.datacontracts.plan.DiscoveryInfo.convertFromDenorm(t)));
        }
        if (copyMembers) {
            group.setTranslatedMemberIps(LiteReference.fromReferenceDOs(storedGroup.getTranslatedMemberIpList()));
            group.setTranslatedVirtualMembers(LiteReference.fromReferenceDOs(storedGroup.getTranslatedVirtualMembersList()));
        } else {
            group.setTranslatedVirtualMembersCount(storedGroup.getTranslatedVirtualMembersCount());
            group.setTranslatedMemberIpCount(storedGroup.getTranslatedMemberIpCount());
        }

        Map<ObjectType, Integer> memberTypeCountMap = getVirtualMembersTypeCountMap(storedGroup);
        group.setVmMemberCount(memberTypeCountMap.getOrDefault(ObjectType.GENERIC_VM, 0));
        group.setServiceMemberCount(memberTypeCountMap.getOrDefault(ObjectType.KUBERNETES_SERVICE, 0));
    }

    /**
     * Prefers the name from the translated member lists; a direct member that no longer appears
     * there keeps the name stored with it.
     */
    private LiteReference getReferenceWithLatestName(Map<ModelKey, String> members, ModelKey modelKey, ReferenceDO referenceDO) {
        return members.containsKey(modelKey) ? new LiteReference(modelKey.getKey(),
                members.get(modelKey)) :
                LiteReference.fromReferenceDO(referenceDO);
    }

    /**
     * Per-customer maximum members per application, read through ArkinGroupUtils.
     */
    public int getMaxMembersPerApp() {
        return arkinGroupUtils.getMaxMembersPerApp(customerId);
    }

    /**
     * Passes the application's tier count and key to checkZeroTieredApp.
     */
    public void checkTierCount(Application application) {
        arkinGroupUtils.checkZeroTieredApp(application.getTierCount(), application.getModelKey());
    }

    private void validateCriteria(MembershipCriteria criteria) {
    }

    private String getExpression(MembershipCriteria criteria) {
        if (criteria.getObjectType() == ObjectType.OBJECT.getNumber()) {
            return criteria.getValue();
        }
        String[] values = criteria.getValue().split(",");
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            value = value.trim();
            if (!StringUtils.isQuoted(value)) {
                value = "'" + value + "'";
            }
            parts.add(String.format("%s = %s", criteria.getProperty(), value));
        }
        return Joiner.on(" or ").join(parts);
    }

    private String getExpression(IPRangeMembershipDef membershipDef) {
        List<String> parts = new ArrayList<>();
        for (IPNumericRange range : membershipDef.getIpRangeList()) {
            parts.add(String.format("ip address = %s", range.getIpRangeString()));
        }
        return Joiner.on(" or ").join(parts);
    }

    /**
     * The three fields the index can sort by; getMyApplications and sortResponseApplications test
     * the same three names inline.
     */
    private static boolean isIndexSortField(String sortBy) {
        return "name".equals(sortBy) || "groupDef.__numSubGroup".equals(sortBy)
                || "info.lastModifiedTimestamp".equals(sortBy);
    }

    /**
     * Returns the input unchanged, in its original case, when it matches a SortSpec.Dir name
     * ignoring case; for example "desc" is returned as "desc". Anything else, including null,
     * throws IllegalArgumentException.
     */
    private static String getSortOrder(String sortOrder) {
        for (SortSpec.Dir dir : SortSpec.Dir.values()) {
            if (dir.name().equalsIgnoreCase(sortOrder)) {
                return sortOrder;
            }
        }
        throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
    }

    /**
     * Without a policy manager the batch size is a fixed constant; with one, the configured value
     * is used, defaulting to 5000.
     */
    private int getAppFetchBatchSize() {
        if (policyManager == null) {
            return ArkinGroupConstants.APP_FETCH_BATCH_SIZE;
        }
        return policyManager.getSystemValue(customerId,
                (IPolicyManager.NAMESPACE.SAVED_APP_API_POLICY.value),
                "applicationFetchBatchSize", 5000L).intValue();
    }

    /**
     * Seconds cancelBulkOperation waits for a cancelled task to reach 100; 60 without a policy
     * manager or configured value.
     */
    private int getBulkAppActionCancelWaitTimeInSec() {
        if (policyManager == null) {
            return 60;
        }
        return policyManager.getSystemValue(customerId,
                (IPolicyManager.NAMESPACE.TASK_PROGRESS.value),
                (IPolicyManager.PROPERTY.BULK_APP_ACTION_CANCEL_TIME_IN_SEC.value), 60L).intValue();
    }

    /**
     * Result of createOrUpdateApplicationNoLock: the application as re-read from the store, the
     * analytics setting key (null when the application had and requested no thresholds), whether
     * that key was newly minted, and whether the name differs from the stored one.
     */
    public static class ApplicationCreateUpdate {
        private final Application application;
        private final ModelKey analyticsSettingMk;
        private final boolean createAnalyticsSetting;
        private final boolean nameChanged;

        ApplicationCreateUpdate(Application application, ModelKey analyticsSettingMk, boolean createAnalyticsSetting, boolean nameChanged) {
            this.application = application;
            this.analyticsSettingMk = analyticsSettingMk;
            this.createAnalyticsSetting = createAnalyticsSetting;
            this.nameChanged = nameChanged;
        }

        public Application getApplication() {
            return application;
        }

        public ModelKey getAnalyticsSettingMk() {
            return analyticsSettingMk;
        }

        public boolean isCreateAnalyticsSetting() {
            return createAnalyticsSetting;
        }

        public boolean isNameChanged() {
            return nameChanged;
        }
    }

    /**
     * The fixed timestamp this instance reads and writes with, handed to callers such as the bulk
     * update helper.
     */
    public long getTime() {
        return time;
    }

    /**
     * Exposes the helper so callers share its configuration with this service.
     */
    public ArkinGroupUtils getArkinGroupUtils() {
        return arkinGroupUtils;
    }

}
