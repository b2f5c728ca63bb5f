/*
 * Translates an application, given by the key in each incoming message, into concrete member sets
 * for each of its tiers and for the application itself, storing only groups whose members changed.
 * execute decides the full-translation and CI-verify cycles from in-memory per-application
 * timestamps, then runs translateArkinApplications under a distributed per-application lock. Tiers
 * are fetched in batches of 20, and the union of their members is checked against a per-customer
 * limit after each tier. On success the tiers and then the application are rewritten; over the
 * limit, all members are cleared and an event is opened. doStart must run first.
 */
package com.pelvanix.programs.groups.arkingroups;

import com.codahale.metrics.Counter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ArkinApplicationMemberLimitEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Works on messages from ArkinGroupTranslation Topic and translates ARKIN Application for that topic.
 */
public class ArkinGroupTranslationProgram extends BaseSDMProcessor {
    /**
     * The same namespace is passed to both openEvent and closeEvents, so a close only finds events
     * opened by this program.
     */
    public static final String ARKIN_GROUP_TRANSLATION_NAMESPACE = ArkinGroupTranslationProgram.class.getSimpleName();
    /**
     * Tiers are fetched and processed in groups of this size, e.g. 45 tiers become batches of 20,
     * 20 and 5.
     */
    private static final Integer TRANSLATION_PROGRAM_TIER_BATCH_SIZE = 20;
    /**
     * Used only when the customer's MAX_MEMBERS_PER_SAVED_APP policy has no value.
     */
    private static final Integer DEFAULT_MAX_MEMBERS_PER_APP = 5000;
    /**
     * Key for the TimeTracker span covering one message.
     */
    private static final String APPLICATION_TRANSLATION_TIME = "APPLICATION_TRANSLATION_TIME";
    private EventManager eventManager;
    private EventManager.CloseStrategy closeStrategy;
    /**
     * Lives only in this instance's memory, so a restart loses it. Applications with no entry pass
     * null to the ArkinGroupUtils cycle checks.
     */
    private Map<ModelKey, ArkinGroupTranslationMetadata> lastTranslationTimestampsPerApp = new HashMap<>();
    /**
     * Both intervals are read once in doStart, in seconds.
     */
    private Long fullTranslationIntervalInSeconds;
    private Long ciVerifyTranslationIntervalSec;

    @Override
    protected boolean doStart() {
        // Nothing of this program is initialised if the base start fails, and execute depends on
        // the fields set below.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        eventManager = new EventManager(configStore);
        // Picks open events whose timestamp is strictly before the close time, e.g. with
        // currentTime 1500 an event at 1000 closes and one at 1500 stays open.
        closeStrategy = (openEvents, currentTime) -> {
            List<EventKeyV2> ret = Lists.newArrayList();
            for (EventKeyV2 e : openEvents) {
                if (e.getTimestamp() < currentTime) {
                    ret.add(e);
                }
            }
            return ret;
        };

        // Read with customer id 0 as a system-wide value, unlike the per-customer member limit;
        // the default 3600*3 is 10800 seconds (3 hours).
        fullTranslationIntervalInSeconds = policyManager.getSystemValue(0,
                IPolicyManager.NAMESPACE.SAVED_APP_API_POLICY.value,
                IPolicyManager.PROPERTY.FULL_TRANSLATION_INTERVAL_IN_SEC.value, 3600*3L);

        // Default 3600*24 is 86400 seconds (24 hours).
        ciVerifyTranslationIntervalSec = policyManager.getSystemValue(0,
                IPolicyManager.NAMESPACE.SAVED_APP_API_POLICY.value,
                IPolicyManager.PROPERTY.CI_VERIFY_TRANSLATION_INTERVAL_IN_SEC.value, 3600*24L);

        return true;
    }

    /**
     * Builds a member-limit event anchored at the given group and opens it under objectGuid; any
     * failure is logged and swallowed, so the caller's return path does not depend on it.
     */
    private void openEvent(String msg, long time, ArkinGroup group, int customerId, String objectGuid) {
        logger.info("Opening event {}, type {}", msg, ObjectType.ALERT);
        ModelKey groupMk = ModelKey.create(group.getModelKey());
        ArkinApplicationMemberLimitEvent appEvent = new ArkinApplicationMemberLimitEvent();
        appEvent.setObjectGuid(objectGuid);
        appEvent.setEventType(ObjectType.PROBLEM);
        appEvent.setTimestampInMs(time);
        appEvent.setMessage(msg);
        appEvent.setEntityType(ObjectType.ArkinApplicationMemberLimitEvent);
        appEvent.setSourceId(this.getClass().getName());
        // One single-reference set is shared as the anchor, related and group entities.
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(Reference.createRef(groupMk, group.getName()));
        appEvent.setAnchorEntities(anchorEntities);
        appEvent.setRelatedEntities(anchorEntities);
        appEvent.setArkinGroup(anchorEntities);
        // Open the event for the given message.
        try {
            boolean opened = eventManager.openEvent(customerId, ARKIN_GROUP_TRANSLATION_NAMESPACE, objectGuid, appEvent, true);

            // The success log is written only when the event manager reports the event as opened.
            if (opened) {
                logger.info("Publishing Translation Skip Event {} anchors {}", objectGuid, appEvent.getAnchorEntities());
            }
        } catch (Exception ex) {
            logger.error("Could not open event.", ex);
        }
    }

    /**
     * Closes the events under objectGuid that closeStrategy selects for currentTime; unlike
     * openEvent, exceptions propagate to the caller.
     */
    private void closeEvent(int customerId, String objectGuid, long currentTime) throws Exception {
        logger.debug("Attempting to close event at bookmark {}", objectGuid);
        Collection<EventKeyV2> closed = eventManager.closeEvents(customerId, ARKIN_GROUP_TRANSLATION_NAMESPACE,
                objectGuid, currentTime, closeStrategy, true);
        if (closed.size() > 0) {
            logger.info("Closed event {} count {}", objectGuid, closed.size());
        }
    }

    /**
     * Always returns Optional.absent(), so nothing is emitted downstream, and every exception is
     * caught and logged here.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {

        try {
            logger.info("ApplicationTranslationProgram Message Type {} {} {}", inputSDM.getType(), inputSDM.getSourceId(), inputSDM.getHashKey());
            // Only the first payload is read; it is parsed as a KeyMessage whose key is the
            // application's model key.
            ByteString payload = inputSDM.getPayloads(0);
            inputSDM.getCustomerId();
            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey applicationMk = ModelKey.create(keyMessage.getKey());
            // One SearchUtils is created per message and shared by the tier search and the CI
            // step.
            SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);
            long time = Clock.instance().getCurrentTimeMillis();
            // Both cycle flags are computed once, before locking, from the same time value that
            // the translation and the metadata update later use.
            boolean isFullTranslation = ArkinGroupUtils.isFullTranslationCycle(lastTranslationTimestampsPerApp.get(applicationMk),  time, fullTranslationIntervalInSeconds, logger);
            boolean isCiVerifier = ArkinGroupUtils.isCIVerifierTranslationCycle(lastTranslationTimestampsPerApp.get(applicationMk),  time, ciVerifyTranslationIntervalSec, logger);
            logger.info("Executing translation program for App: {}, isFullTranslation : {}, isCiVerifier: {}", applicationMk.getKey(), isFullTranslation, isCiVerifier);
            TimeTracker tracker = new TimeTracker();
            tracker.start(APPLICATION_TRANSLATION_TIME);

            ArkinGroupUtils arkinGroupUtils = new ArkinGroupUtils(dataModel, searchUtils, configStore, new IndexOpsHelper(dataModel, configStore, ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore)));
            try {
                DistributedSemaphoreContext context = new DistributedSemaphoreContext(DistributedSemaphoreContext.Name.APPLICATION, DistributedSemaphoreContext.Operation.TRANSLATE, DistributedSemaphoreContext.Service.SAMZA);
                // The translation runs inside lockAndExecuteAppTask for this application key; the
                // catch below treats CONCURRENT_ACCESS as the lock being unavailable.
                arkinGroupUtils.lockAndExecuteAppTask(applicationMk, new DistributedSemaphore.DistributedSemaphoreTask(() -> {
                    return translateArkinApplications(searchUtils, time, applicationMk, isFullTranslation, isCiVerifier);
                }, null, () -> false, context));
                // Reached only when the locked call returns normally, which includes translations
                // that logged and swallowed their own errors. A new entry gets both timestamps,
                // e.g. a first message with only isFullTranslation true still sets the CI time, so
                // the next CI verification waits a full CI interval.
                if(isFullTranslation || isCiVerifier) {
                    ArkinGroupTranslationMetadata metadata = lastTranslationTimestampsPerApp.get(applicationMk);
                    if(metadata == null) {
                        metadata = new ArkinGroupTranslationMetadata(time, time);
                    }
                    else {
                        if(isFullTranslation) {
                            metadata.setLastFullTranlsationTimestamp(time);
                        }
                        if(isCiVerifier) {
                            metadata.setLastCIVerifiedTimestamp(time);
                        }
                    }
                    // Needed for a new entry; an existing entry was already changed in place.
                    lastTranslationTimestampsPerApp.put(applicationMk, metadata);
                }
            }catch (ArkinEntityException e) {
                // A lock failure leaves the metadata untouched, so the next message for this
                // application re-evaluates the same cycles; the failure is also counted in a
                // metric.
                if(e.getErrorCode() == ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS) {
                    logger.error("Failed to translate application {} due to unavailability of lock", applicationMk, e);
                    Counter counter = PelvanixMetrics
                        .counter(PelvanixMetrics.createMetricName(ArkinGroupTranslationProgram.class.getSimpleName() + "." + "lock", "traslateAppFailed"), PelvanixMetrics.DD_REPORTER);
                    counter.inc();
                }
                else {
                    logger.error("Did not translate application {} due to error", applicationMk, e);
                }
            }catch (Exception e) {
                logger.error("Did not translate application {} due to error", applicationMk, e);
            }
            // Runs after every inner outcome, so the span includes failed lock attempts.
            tracker.stop(APPLICATION_TRANSLATION_TIME);
            logger.info("Application translation completed for App: {}. \nTracker info: \n{}", applicationMk.getKey(), tracker);
        } catch (Exception e) {
            logger.error("Error while translating application : ", e);
        }
        return Optional.absent();
        // Send empty message for downstream.
    }

    /**
     * Returns null because the semaphore task needs a Void result; every exception is logged here
     * and not rethrown.
     */
    private Void translateArkinApplications(SearchUtils searchUtils, long time, ModelKey applicationModelKey, boolean isFullTranslation, boolean isCiVerifier) {
        int customerId = applicationModelKey.getCustomerId();
        int arkinGroupMemberLimit = getArkinGroupMemberLimit(customerId);
        try {
            // The application is read as of the same time used for all later fetches and stores.
            ArkinGroup oldApp = com.pelvanix.query.runner.ArkinGroupUtils.fetchDenormObject(configStore, applicationModelKey, time);
            List<ReferenceDO> tiers = oldApp.getGroupDef().getSubGroupList();
            logger.info("Started translation of Application {} with tier count {}", oldApp.getModelKey(), tiers.size());
            Map<ArkinGroup, Multimap<ObjectType, ReferenceDO>> allMembersByType = new HashMap<>();
            Set<ReferenceDO> appVirtualMembers = Sets.newHashSet();
            Set<ReferenceDO> appIpMembers = Sets.newHashSet();
            // With 0 tiers there are no batches and translationSuccessful stays true.
            List<List<ReferenceDO>> tierBatches = Lists.partition(tiers, TRANSLATION_PROGRAM_TIER_BATCH_SIZE);
            boolean translationSuccessful = true;
            // allMembersByType builds up across batches, so each limit check sees every tier
            // translated so far; the loop stops at the first failing batch.
            for(List<ReferenceDO> tierBatch: tierBatches) {
                translationSuccessful = translateArkinTiers(searchUtils, time, customerId, tierBatch, arkinGroupMemberLimit, isFullTranslation, allMembersByType);
                if(!translationSuccessful) {
                    break;
                }
            }

            String objectGuid = com.pelvanix.query.runner.ArkinGroupUtils.getArkinGroupGuid(customerId, ObjectType.ARKIN_APPLICATION, oldApp.getModelKey());
            // Over the limit, nothing computed is stored: the application and all its tiers are
            // wiped, only the application is flagged limitExceeded, and an event is opened.
            if (!translationSuccessful) {
                clearArkinGroupAndSubGroupMembers(oldApp, time, true);
                String msg = String.format("Number of members in the application %s exceeds supported limit of %d", oldApp.getName(), arkinGroupMemberLimit);
                openEvent(msg, time, oldApp, customerId, objectGuid);
                return null;
            }

            // An event is closed only if the application was flagged earlier; the flag itself is
            // reset only when the application is re-stored below through clearArkinGroupMembers
            // with false.
            if(oldApp.getLimitExceeded()) {
                closeEvent(customerId, objectGuid, time);
            }
            // Each call stores its tier if needed and adds its members to appVirtualMembers and
            // appIpMembers, which must be complete before the comparison below.
            for(Map.Entry<ArkinGroup, Multimap<ObjectType, ReferenceDO>> entry: allMembersByType.entrySet()) {
                updateAndStoreArkinTier(entry.getKey(), entry.getValue(), appVirtualMembers, appIpMembers, time);
            }

            Set<ReferenceDO> oldAppVmMembers = Sets.newHashSet(oldApp.getTranslatedMemberVmList());
            Set<ReferenceDO> oldAppIpMembers = Sets.newHashSet(oldApp.getTranslatedMemberIpList());
            Set<ReferenceDO> oldAppVirtualMembers = Sets.newHashSet(oldApp.getTranslatedVirtualMembersList());
            ArkinGroup arkinGroup = oldApp;

            // The application is rewritten when any old VM member remains or the virtual or IP
            // sets changed; the VM list is cleared and not refilled.
            if (NullOrEmpty.isFalse(oldAppVmMembers) || hasDiff(oldAppVirtualMembers, appVirtualMembers) || hasDiff(oldAppIpMembers, appIpMembers)) {
                ArkinGroup.Builder newApp = clearArkinGroupMembers(oldApp, time, false);
                newApp.addAllTranslatedVirtualMembers(appVirtualMembers);
                newApp.addAllTranslatedMemberIp(appIpMembers);
                logger.info("Storing Arkin Application: {}", oldApp.getModelKey());
                ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(oldApp.getModelKey()), newApp.build(), 0L);
                // Rebuilt so the CI step below sees the stored state rather than the old
                // application.
                arkinGroup = newApp.build();
            }

            // CI verification runs only on a CI cycle and only when the application has curation
            // info.
            if(isCiVerifier) {
                if (arkinGroup.hasCurationInfo() && arkinGroup.getCurationInfo() != null) {
                    logger.info("Invoking markDeletedDiscoveredAppsInCI");
                    ModelKey curationInfoMk = ModelKey.create(arkinGroup.getCurationInfo().getModelKey());
                    AppUpdateUtils appUpdateUtils = new AppUpdateUtils(configStore, searchUtils, dataModel);
                    appUpdateUtils.markDeletedDiscoveredAppsInCI(curationInfoMk);
                }
            }
            logger.info("Completed translation of Application {}", oldApp.getModelKey());
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Unable to complete the translation of application " + applicationModelKey.getKey());
        }
        return null;
    }

    /**
     * Read per customer from the UI policy namespace, falling back to 5000.
     */
    private int getArkinGroupMemberLimit(int customerId) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.UI_POLICY.value, IPolicyManager.PROPERTY.MAX_MEMBERS_PER_SAVED_APP.value, DEFAULT_MAX_MEMBERS_PER_APP);
    }

    /**
     * Merging into a HashMultimap drops identical type/reference pairs, so a member shared by two
     * tiers counts once. IP and VM counts are taken as alternatives (the larger wins), then
     * Kubernetes services are added, e.g. 3000 IPs, 2500 VMs and 100 services give 3100, under a
     * 5000 limit. Exactly the limit is still allowed.
     */
    private boolean checkMemberCountExceedsLimit(Map<ArkinGroup, Multimap<ObjectType, ReferenceDO>> allMembers, int arkinGroupMemberLimit) {
        Multimap<ObjectType, ReferenceDO> unionOfMembers = HashMultimap.create();
        allMembers.values().forEach(unionOfMembers::putAll);
        int svcMembersSize = 0;
        Collection<ReferenceDO> k8sMembers = unionOfMembers.get(ObjectType.KUBERNETES_SERVICE);
        if(NullOrEmpty.isFalse(k8sMembers)) {
            svcMembersSize = k8sMembers.size();
        }
        int vmMembers = 0;
        // Every type that GENERIC_VM expands to adds to one VM total.
        for (ObjectType ot : dataModel.expandTypes(ObjectType.GENERIC_VM)) {
            vmMembers += unionOfMembers.get(ot).size();
        }
        int membersUnderApp = Math.max(unionOfMembers.get(ObjectType.ENDPOINT_IP_ENTITY).size(),
                vmMembers) + svcMembersSize;
        boolean result = membersUnderApp > arkinGroupMemberLimit;
        logger.info("Members : {}, skipTranslation: {}, maxMembersPerApp: {}", membersUnderApp, result, arkinGroupMemberLimit);
        return result;
    }

    /**
     * Adds each fetched tier's members to allMembers and returns false as soon as the union
     * crosses the limit or a search reports TOO_MANY_RESULTS; an empty fetch returns true.
     * Exceptions other than QueryException reach the caller.
     */
    @VisibleForTesting
    public boolean translateArkinTiers(SearchUtils searchUtils, long time, int customerId, List<ReferenceDO> batchedTiers, int applicationMemberLimit,
                                       boolean isFullTranslation, Map<ArkinGroup, Multimap<ObjectType, ReferenceDO>> allMembers) throws Exception {
        List<ModelKey> tierList = batchedTiers.stream().map(tier -> ModelKey.create(tier.getModelKey()))
            .collect(Collectors.toList());
        List<ArkinGroup> oldArkinGroupTiers = com.pelvanix.query.runner.ArkinGroupUtils.fetchDenormObjects(configStore, tierList, time);
        if(NullOrEmpty.isTrue(oldArkinGroupTiers)) {
            return true;
        }
        for (ArkinGroup oldTier : oldArkinGroupTiers) {
            Multimap<ObjectType, ReferenceDO> members;
            try {
                // Do IPO expansion only if tier has criteria or full translation is needed.
                boolean translateTier = oldTier.getGroupDef().getCriteriaCount() > 0 || isFullTranslation;
                logger.info("Started translation of Tier: {}, translateDirectMembers : {}", oldTier.getModelKey(), translateTier);
                if (translateTier) {
                    // The limit is passed into the search as well.
                    members = searchUtils.getMembersForGroupByType(customerId, oldTier, time, applicationMemberLimit);
                } else {
                    // To-do: Avoid everytime generating tier level member lists and use it from cache.
                    Multimap<ObjectType, ReferenceDO> membersByType = HashMultimap.create();
                    // Without a new search, the tier's stored virtual and IP members are reused,
                    // keyed by the object type in each reference's model key; the stored VM list
                    // is not included.
                    for (ReferenceDO ref : oldTier.getTranslatedVirtualMembersList()) {
                        membersByType.put(ObjectType.forNumber(ModelKey.create(ref.getModelKey()).getObjectType()), ref);
                    }
                    for (ReferenceDO ref : oldTier.getTranslatedMemberIpList()) {
                        membersByType.put(ObjectType.forNumber(ModelKey.create(ref.getModelKey()).getObjectType()), ref);
                    }
                    members = membersByType;
                }
            } catch (QueryException exception) {
                logger.error("Exception happened when processing tier: {}", exception.getMessage());
                // TOO_MANY_RESULTS counts as exceeding the limit; other query errors only skip
                // this tier.
                if (exception.status == QueryException.Status.TOO_MANY_RESULTS) {
                    return false;
                }
                continue;
            }
            // Note: Do not put object in allMembers if above query threw exception. This after update stage will
            // override translate members with empty list.
            allMembers.put(oldTier, members);
            // Checked after every tier, so translation stops at the first tier that pushes the
            // union over the limit.
            boolean skipTranslation = checkMemberCountExceedsLimit(allMembers, applicationMemberLimit);
            if (skipTranslation) {
                logger.warn("Arkin group limit exceeded when processing tier: {}", oldTier.getModelKey());
                return false;
            }
            logger.info("Completed translation of Tier {}", oldTier.getModelKey());
        }
        return true;
    }

    /**
     * Virtual members are all types that MICRO_SEG_ENDPOINT expands to and IP members are
     * ENDPOINT_IP_ENTITY; other types in members are not stored by this method.
     */
    private void updateAndStoreArkinTier(ArkinGroup tier, Multimap<ObjectType, ReferenceDO> members, Set<ReferenceDO> appMembers, Set<ReferenceDO> appIpMembers, long time) throws Exception {
        Set<ReferenceDO> newMembers = Sets.newHashSet();
        for (ObjectType memType : dataModel.expandTypes(ObjectType.MICRO_SEG_ENDPOINT)) {
            newMembers.addAll(members.get(memType));
        }
        Set<ReferenceDO> newIpMembers = Sets.newHashSet(members.get(ObjectType.ENDPOINT_IP_ENTITY));

        logger.info("Group {} New computed members, Virtual: {}, IP: {}", tier.getModelKey(), newMembers.size(), newIpMembers.size());

        // Added to the application sets before the change check, so unchanged tiers still count
        // toward the application's members.
        appMembers.addAll(newMembers);
        appIpMembers.addAll(newIpMembers);
        // Clear out the GROUP_VM members here
        Set<ReferenceDO> oldVmMembers = Sets.newHashSet(tier.getTranslatedMemberVmList());
        Set<ReferenceDO> oldIpMembers = Sets.newHashSet(tier.getTranslatedMemberIpList());
        Set<ReferenceDO> oldVirtualMembers = Sets.newHashSet(tier.getTranslatedVirtualMembersList());
        // The tier is stored only if stale VM members remain or either set differs, which avoids
        // rewriting unchanged tiers.
        if(NullOrEmpty.isFalse(oldVmMembers)
                || hasDiff(oldVirtualMembers, newMembers)
                || hasDiff(oldIpMembers, newIpMembers)) {
            ArkinGroup.Builder newGroup = clearArkinGroupMembers(tier, time, false);
            newGroup.addAllTranslatedVirtualMembers(newMembers);
            newGroup.addAllTranslatedMemberIp(newIpMembers);
            logger.info("Storing Arkin Tier: {}", tier.getModelKey());
            ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(tier.getModelKey()), newGroup.build(), 0L);
        }
    }


    /**
     * Sizes are compared first; with equal sizes, any element of new not in old means a change,
     * e.g. old {a,b} and new {a,c} leave {c}, so true.
     */
    private boolean hasDiff(Set<ReferenceDO> oldMembers, Set<ReferenceDO> newMembers) {
        if(oldMembers.size() != newMembers.size()) {
            return true;
        }
        Sets.SetView<ReferenceDO> memDiff = Sets.difference(newMembers, oldMembers);
        logger.debug("Changed Arkin Group Members {}", memDiff);
        return NullOrEmpty.isFalse(memDiff);
    }

    /**
     * The group is stored with the given flag, while each of its tiers is re-fetched in batches of
     * 20 and stored cleared with the flag false.
     */
    private void clearArkinGroupAndSubGroupMembers(ArkinGroup arkinGroup, long time, boolean limitExceeded) throws Exception {
        // First, clear members of given arkin group.
        ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(arkinGroup.getModelKey()), clearArkinGroupMembers(arkinGroup, time, limitExceeded).build(), 0L);
        // Clear member of all its sub-groups.
        List<ReferenceDO> tiers = arkinGroup.getGroupDef().getSubGroupList();
        List<List<ReferenceDO>> tierBatches = Lists.partition(tiers, TRANSLATION_PROGRAM_TIER_BATCH_SIZE);
        for(List<ReferenceDO> tierBatch: tierBatches) {
            List<ModelKey> tierList = tierBatch.stream().map(tier -> ModelKey.create(tier.getModelKey())).collect(Collectors.toList());
            List<ArkinGroup> arkinGroupTiers = com.pelvanix.query.runner.ArkinGroupUtils.fetchDenormObjects(configStore, tierList, time);
            for(ArkinGroup tierGroup: arkinGroupTiers) {
                ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(tierGroup.getModelKey()), clearArkinGroupMembers(tierGroup, time, false).build(), 0L);
            }
        }

    }

    /**
     * Returns a builder with the VM, virtual and IP member lists empty, last-modified time set to
     * time, last-modified-by cleared and the flag set; callers add members before building.
     */
    private ArkinGroup.Builder clearArkinGroupMembers(ArkinGroup arkinGroup, long time, boolean limitExceeded) {
        ArkinGroup.Builder arkinGroupBuilder = arkinGroup.toBuilder();
        arkinGroupBuilder.clearTranslatedMemberVm();
        arkinGroupBuilder.clearTranslatedVirtualMembers();
        arkinGroupBuilder.clearTranslatedMemberIp();
        arkinGroupBuilder.getInfoBuilder().setLastModifiedTimestamp(time);
        arkinGroupBuilder.getInfoBuilder().clearLastModifiedBy();
        arkinGroupBuilder.setLimitExceeded(limitExceeded);
        return arkinGroupBuilder;
    }
}
