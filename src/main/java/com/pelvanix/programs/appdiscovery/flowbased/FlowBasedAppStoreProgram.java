/*
 * Reads a self-describing message that carries one serialized FlowBasedApplication and stores it
 * in the config store as an application group with one tier group per input tier. execute checks
 * the payload and confirms that the manager config exists, then calls createOrUpdateFlowApp. That
 * method assigns tier ids through FbadGroupIDGenerator, builds the tiers in computeTiers, and
 * marks stored tiers that are no longer present for deletion. It writes nothing unless
 * AppUpdateUtils.computeCurationInfos succeeds. When that step fails, execute may send the input
 * back out with a retry count. Both helper fields are set in doStart, and execute depends on that.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.codahale.metrics.Counter;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.Clock;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.healthandmetrics.reporters.MetricExpansion;
import com.pelvanix.model.appdiscovery.FlowBasedApplication;
import com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.denormalized.FlowDiscoveryProp;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.plan.service.helper.CurationInfoUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FlowBasedAppStoreProgram
 * SDM Processor that stores flow based applications and their tiers.
 */
public class FlowBasedAppStoreProgram extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Built from searchUtils in doStart, so it only works once searchUtils has been assigned.
     */
    private AppUpdateUtils appUpdateUtils;
    private SearchUtils searchUtils;

    @Override
    protected final boolean doStart() {
        // searchUtils must be assigned before getAppUpdateUtils runs, because that method passes
        // the field to AppUpdateUtils; reversing these two lines would hand it null.
        searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);
        appUpdateUtils = getAppUpdateUtils();
        return true;
    }

    /**
     * Builds a new instance on each call from the current field values, so calling it before
     * doStart gives an AppUpdateUtils with a null searchUtils.
     */
    public AppUpdateUtils getAppUpdateUtils() {
        return new AppUpdateUtils(configStore, searchUtils, dataModel);
    }

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("FlowBasedAppStoreProgram Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        try {
            long startTime = System.currentTimeMillis();
            // Only a single payload is accepted. Zero or several payloads return absent, so no
            // retry message is produced.
            if (inputSDM.getPayloadsCount() == 0 || inputSDM.getPayloadsCount() > 1) {
                logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
                return Optional.absent();
            }

            // The retry count decides whether a failed store is resent, and it also tags the
            // failure counter.
            int retryCount = DiscoveredApplicationUtils.getRetryCount(inputSDM);
            int customerId = inputSDM.getCustomerId();
            // Malformed bytes make parseFrom throw. The catch below logs this, and the method
            // returns an empty list instead of absent.
            FlowBasedApplication flowBasedAppInput = FlowBasedApplication.parseFrom(inputSDM.getPayloads(0).toByteArray());

            // skip store if manager is not present
            Object manager = ConfigStoreUtils.retrieveObjectAsync(configStore, ModelKey.create(flowBasedAppInput.getConfigId()),
                                            BaseCoreEntity.PropertyName._canonical.getName(), FlowBasedAppManager.class,
                                            Clock.instance().getCurrentTimeMillis()).get();
            // A missing manager config ends processing with absent. No application or tier is
            // written or deleted.
            if (manager == null) {
                logger.warn("Flow based application discovery manager {} not found. Skipping app store",
                                flowBasedAppInput.getConfigId());
                return Optional.absent();
            }

            logger.info("Trying to store {}-{}, retry: {}", flowBasedAppInput.getConfigId(),
                            flowBasedAppInput.getName(), retryCount);

            //create or update flow based applications
            boolean created = createOrUpdateFlowApp(customerId, flowBasedAppInput);
            // created is false only when computeCurationInfos rejects the update, and in that case
            // nothing has been written.
            if(!created) {
                boolean shouldRetry = DiscoveredApplicationUtils.shouldRetry(configStore, inputSDM, retryCount);
                logger.error(String.format("Failed to update CI for %s - %s due to unavailability of lock on retry %s, shouldRetry %s",
                        flowBasedAppInput.getConfigId(), flowBasedAppInput.getName(), retryCount, shouldRetry));
                Counter counter = DiscoveredApplicationUtils.getUpdateCIFailMetric(DiscoveredApplicationUtils.OperationSource.FLOW_BASED,
                                                                                   AppUpdateUtils.Operation.UPDATE, retryCount);
                counter.inc();

                // The retry message is the unchanged input, with only the retry count added by
                // addRetryCountToSdm; when shouldRetry is false, no output is sent.
                SelfDescribingMessageDO.Builder outputSDM = inputSDM.toBuilder();
                if (shouldRetry) {
                    DiscoveredApplicationUtils.addRetryCountToSdm(retryCount, outputSDM);
                    sdms.add(outputSDM.build());
                }
            }
            logger.info("Time Taken to save flow based app {}, = {}", flowBasedAppInput.getName(),
                    System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.error("Error while saving flow based application", e);
        }
        // Empty on success or error; holds exactly one message only when a retry was requested.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Returns false without writing when curation fails. Otherwise it writes new or changed tiers
     * first, then deletes unused tiers, and stores the application last. The application key comes
     * from the input id and the customer through getAppObjectId, so rerunning the same app targets
     * the same stored object.
     */
    private boolean createOrUpdateFlowApp(int customerId, FlowBasedApplication inputApp) throws Exception {
        String appId = inputApp.getId();
        long appObjId = FlowBasedDiscoveryUtils.getAppObjectId(configStore, appId, customerId);
        ModelKey appMk = ModelKey.create(customerId, ObjectType.DISCOVERED_APPLICATION, appObjId);

        ArkinGroup.Builder appBuilder = ArkinGroup.newBuilder();
        appBuilder.setModelKey(appMk.getKey());
        appBuilder.setName(inputApp.getName());
        appBuilder.setGroupType(GroupType.APPLICATION);
        ArkinGroupDef.Builder appDefBuilder = ArkinGroupDef.newBuilder();
        // Uses the overload that also records granularity and confidence score; tiers use the one
        // without them.
        appBuilder.addDiscoveryInfo(getDiscoveryInfo(appMk, inputApp.getName(), appId, inputApp.getGranularity(),
                inputApp.getConfidenceScore(), inputApp.getConfigId()));

        // get flow based app if it exists
        ArkinGroup oldApplication = FlowBasedDiscoveryUtils.getArkinGroup(configStore, appMk);
        Map<String, String> matchedTierIdMap = new HashMap<>();
        Map<String, ArkinGroup> storedDiscoveredTiers = new HashMap<>();
        Map<String, ArkinGroup> newDiscoveredTiers = new HashMap<>();
        Set<ModelKey> tiersToDelete = new HashSet<>();

        // generate same ID for tiers.
        FbadGroupIDGenerator fbadGroupIDGenerator = new FbadGroupIDGenerator(customerId, configStore, searchUtils);
        // Keyed by tier name with a set of member model keys, so two input tiers with the same
        // name merge into one entry and repeated members collapse.
        SetMultimap<String, String> tierMembersMap = HashMultimap.create();
        inputApp.getTiersList()
                .forEach(tier -> tierMembersMap.putAll(tier.getName(),
                        tier.getMembersList().stream().map(FlowBasedApplication.AppMember::getModelKey).collect(Collectors.toSet())));

        // groupIdMap maps tier name to tier id; a tier name missing from it gets a random id in
        // computeTiers.
        FbadGroupIDGenerator.GroupIdData tierIdData = fbadGroupIDGenerator.generateTierIds(appMk.getKey(), tierMembersMap);
        matchedTierIdMap.putAll(tierIdData.groupIdMap);
        sendTelemetry(customerId, tierIdData);

        // if existing application then get tierIds of stored tiers
        if (oldApplication != null) {
            appBuilder.setInfo(DiscoveredApplicationUtils.createInfo(oldApplication.getInfo(), inputApp.getName()));
            List<ReferenceDO> existingTierRefs = oldApplication.getGroupDef().getSubGroupList();
            // A stored tier whose recorded id is not among the ids matched for this run is
            // removed. Tiers that receive a random id are always new, so leaving them out of this
            // set has no effect.
            Set<String> inputTierIds = ImmutableSet.copyOf(matchedTierIdMap.values());
            // Besides returning the keys to delete, getUnusedTiers puts those old tiers into
            // storedDiscoveredTiers with no matching entry in newDiscoveredTiers before both maps
            // reach computeCurationInfos.
            tiersToDelete.addAll(getUnusedTiers(customerId, inputTierIds, existingTierRefs, storedDiscoveredTiers));
        } else {
            appBuilder.setInfo(DiscoveredApplicationUtils.createInfo(null, inputApp.getName()));
        }

        //create or update existing tiers for flow based app
        computeTiers(customerId, inputApp, matchedTierIdMap, appBuilder, appDefBuilder, storedDiscoveredTiers,
                newDiscoveredTiers);
        // Must follow computeTiers, which adds each tier reference to appDefBuilder as a subgroup.
        appBuilder.setGroupDef(appDefBuilder.build());

        if (!appUpdateUtils.computeCurationInfos(oldApplication, appBuilder.build(), storedDiscoveredTiers,
                        newDiscoveredTiers)) {
            return false;
        }

        //store flow based application
        for (String tierMk : newDiscoveredTiers.keySet()) {
            FlowBasedDiscoveryUtils.storeArkinGroup(configStore, newDiscoveredTiers.get(tierMk),
                    storedDiscoveredTiers.get(tierMk));
        }

        // Deletes only stored tiers whose id no longer matches; tiers rebuilt in this run were
        // already written above.
        for (ModelKey modelKey : tiersToDelete) {
            FlowBasedDiscoveryUtils.deleteArkinGroup(configStore, customerId, modelKey);
        }

        // The app goes last, compared against oldApplication so that a write is skipped when only
        // info fields differ.
        FlowBasedDiscoveryUtils.storeArkinGroup(configStore, appBuilder.build(), oldApplication);
        return true;
    }

    /**
     * Builds one tier group per input tier and links it both ways: as a subgroup of the app and
     * with the app as parent. Each tier's member references become its direct and translated
     * virtual members, and the union of all tiers' members becomes the app's translated virtual
     * members. The old and new version of every tier go into the two maps under the tier model
     * key.
     */
    private void computeTiers(int customerId, FlowBasedApplication flowBasedAppInput,
                              Map<String, String> matchedTierIdMap, ArkinGroup.Builder appBuilder,
                              ArkinGroupDef.Builder appDefBuilder, Map<String, ArkinGroup> storedDiscoveredTiers,
                              Map<String, ArkinGroup> newDiscoveredTiers) throws Exception {
        logger.info("number of total tiers {} for application {}",
                flowBasedAppInput.getTiersCount(), flowBasedAppInput.getName());
        Set<ReferenceDO> appVirtualMembers = new HashSet<>();
        for (FlowBasedApplication.FlowBasedTier flowBasedTier: flowBasedAppInput.getTiersList()) {
            // Example: with the map {web=t1}, tier "web" reuses t1, while tier "db" gets a fresh
            // UUID and so a new object id on each run.
            String tierId = matchedTierIdMap.containsKey(flowBasedTier.getName()) ?
                    matchedTierIdMap.get(flowBasedTier.getName()) : UUID.randomUUID().toString();
            // The guid is built from app id, tier id and customer, so the same tier id under the
            // same app maps to the same object id.
            long tierObjId = FlowBasedDiscoveryUtils.getTierObjectId(configStore, flowBasedAppInput.getId(),
                    tierId, customerId);
            ModelKey tierMk = ModelKey.create(customerId, ObjectType.DISCOVERED_TIER, tierObjId);

            // get old tier
            ArkinGroup oldTier = FlowBasedDiscoveryUtils.getArkinGroup(configStore, tierMk);
            ArkinGroup.Builder tierBuilder = ArkinGroup.newBuilder();
            tierBuilder.setModelKey(tierMk.getKey());
            tierBuilder.setName(flowBasedTier.getName());
            if (oldTier != null) {
                tierBuilder.setInfo(DiscoveredApplicationUtils.createInfo(oldTier.getInfo(), flowBasedTier.getName()));
            } else {
                tierBuilder.setInfo(DiscoveredApplicationUtils.createInfo(null, flowBasedTier.getName()));
            }
            tierBuilder.setGroupType(GroupType.TIER);
            tierBuilder.addDiscoveryInfo(getDiscoveryInfo(tierMk, flowBasedTier.getName(), tierId, flowBasedAppInput.getConfigId()));
            // These subgroup references are what getUnusedTiers reads on the next run to find
            // stale tiers.
            appDefBuilder.addSubGroup(Reference.toReferenceDO(tierMk.getKey(), flowBasedTier.getName()));

            ArkinGroupDef.Builder tierDefBuilder = ArkinGroupDef.newBuilder();
            Set<ReferenceDO> vmMembers = getVMMemRefs(flowBasedTier.getMembersList());
            tierDefBuilder.addAllDirectMember(vmMembers);
            tierDefBuilder.setParent(Reference.toReferenceDO(appBuilder.getModelKey(), appBuilder.getName()));
            tierBuilder.setGroupDef(tierDefBuilder.build());
            tierBuilder.addAllTranslatedVirtualMembers(vmMembers);
            // Accumulated across all tiers and applied to the app once the loop ends.
            appVirtualMembers.addAll(vmMembers);

            // The value is null for a tier that has never been stored.
            storedDiscoveredTiers.put(tierMk.getKey(), oldTier);
            newDiscoveredTiers.put(tierMk.getKey(), tierBuilder.build());
        }
        appBuilder.addAllTranslatedVirtualMembers(appVirtualMembers);
    }

    /**
     * Turns each member into a reference built from its model key and name, collected into a set.
     */
    private Set<ReferenceDO> getVMMemRefs(List<FlowBasedApplication.AppMember> members) {
        return members.stream()
                      .map(mem -> Reference.toReferenceDO(mem.getModelKey(), mem.getName()))
                      .collect(Collectors.toSet());

    }

    // get all tiers present in past which are not present in current run
    private Set<ModelKey> getUnusedTiers(int customerId, Set<String> inputTierIds, List<ReferenceDO> tiersRefs,
                                         Map<String, ArkinGroup> storedDiscoveredTiers) throws Exception {
        // One timestamp is shared by every fetch, so all stored tiers are read at the same point
        // in time.
        long ts = Clock.instance().getCurrentTimeMillis();
        Set<ModelKey> tiersToDelete = new HashSet<>();

        for (ReferenceDO tierRef : tiersRefs) {
            ArkinGroup tier = ArkinGroupUtils.fetchDenormObject(configStore, ModelKey.create(tierRef.getModelKey()), ts);
            // Only the first discovery info is checked, and an empty list throws
            // IndexOutOfBoundsException, which ends in execute's catch. A tier stored without an
            // id is compared by its name.
            DiscoveryInfo discoveryInfo = tier.getDiscoveryInfoList().get(0);
            String tierId = discoveryInfo.hasId() ? discoveryInfo.getId() : tier.getName();
            if (!inputTierIds.contains(tierId)) {
                tiersToDelete.add(ModelKey.create(tierRef.getModelKey()));
                // The old tier is recorded so that curation sees it as removed.
                storedDiscoveredTiers.put(tierRef.getModelKey(), tier);
            }
        }
        return tiersToDelete;
    }

    /**
     * Tier variant: a FLOW_BASED source that references the manager, plus the source group, with
     * no flow properties.
     */
    private DiscoveryInfo getDiscoveryInfo(ModelKey groupMk, String name, String id, String managerMk) {
        DiscoveryInfo.Builder discoveryInfoBuilder = DiscoveryInfo.newBuilder()
            .setSource(DiscoverySource.newBuilder()
            .setType(DiscoverySource.Type.FLOW_BASED)
            .setSource(com.pelvanix.plan.service.helper.ArkinGroupUtils
                .createDenormReference(managerMk)).build())
            .setSourceGroup(Reference.toReferenceDO(groupMk.getKey(), name));
        // The id is set only when it is not null; every caller in this class passes a non-null id.
        if (id != null) {
            discoveryInfoBuilder.setId(id).build();
        }
        return discoveryInfoBuilder.build();
    }

    /**
     * App variant: also stores the confidence score and granularity. Granularity is mapped by
     * constant name, so valueOf throws IllegalArgumentException if FlowDiscoveryProp.Granularity
     * has no constant with the same name.
     */
    private DiscoveryInfo getDiscoveryInfo(ModelKey groupMk, String name, String id,
                                           FlowBasedApplication.Granularity granularity, double confidenceScore, String managerMk) {
        DiscoveryInfo.Builder discoveryInfoBuilder = DiscoveryInfo.newBuilder()
                .setSource(CurationInfoUtils.createDiscoverySource(ReferenceDO.newBuilder().setModelKey(managerMk).build(),
                        DiscoverySource.Type.FLOW_BASED))
                .setSourceGroup(Reference.toReferenceDO(groupMk.getKey(), name))
                .setFlowProp(FlowDiscoveryProp.newBuilder()
                        .setConfidenceScore(confidenceScore)
                        .setGranularity(FlowDiscoveryProp.Granularity.valueOf(granularity.toString())).build());
        if (id != null) {
            discoveryInfoBuilder.setId(id).build();
        }
        return discoveryInfoBuilder.build();
    }

    /**
     * Derives tier counts from the id generator result. Example: 10 ids, 6 existing and 1 revived
     * give 3 new; with 8 groups in the last run, deleted is 8 − 6 = 2.
     */
    private void sendTelemetry(int customerId, FbadGroupIDGenerator.GroupIdData tierIdData) {
        int totalTiers = tierIdData.groupIdMap.size();
        int existingTiers = tierIdData.existingGroups.size();
        int revivedTiers = tierIdData.revivedGroups.size();
        int newlyCreatedTiers = totalTiers - existingTiers - revivedTiers;
        int updatedTiers = tierIdData.getUpdatedGroups().size();
        int deletedTiers = tierIdData.getLastRunTotalGroups() - existingTiers;

        logger.info("number of total tiers {}, existing tiers {}, new tiers {}, updated tiers {}, deleted tiers {}, revived tiers {}",
                totalTiers, existingTiers, newlyCreatedTiers, updatedTiers, deletedTiers, revivedTiers);

        sendTelemetry(customerId, "total", totalTiers);
        sendTelemetry(customerId, "existing", existingTiers);
        sendTelemetry(customerId, "new", newlyCreatedTiers);
        sendTelemetry(customerId, "updated", updatedTiers);
        sendTelemetry(customerId, "deleted", deletedTiers);
        sendTelemetry(customerId, "revived", revivedTiers);
    }

    /**
     * Each count updates its own histogram named from "FlowBasedAppStoreProgram.tier" and the
     * count name, tagged with cid and reporting mean, max and min.
     */
    private void sendTelemetry(int customerId, String name, int value) {
        PelvanixMetrics.specifiedStatsHistogram(PelvanixMetrics.createMetricName(FlowBasedAppStoreProgram.class
                        .getSimpleName() + ".tier", name),
                PelvanixMetrics.DD_REPORTER,
                EnumSet.of(MetricExpansion.MEAN, MetricExpansion.MAX, MetricExpansion.MIN),
                new String[]{"cid", Integer.toString(customerId)})
                .update(value);
    }
}
