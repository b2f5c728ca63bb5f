/*
 * Assigns stable ids to freshly computed groups (applications for one manager and granularity, or
 * tiers of one application) by matching their member sets against the groups stored from earlier
 * runs. Existing groups are read from the config store as a multimap from discovery id to member
 * model keys. New groups are matched first against those live groups, and the leftovers against
 * the last live versions of deleted groups, so a reappearing group gets its old id back. Anything
 * still unmatched gets a fresh random UUID. The result records each group's id and which groups
 * kept, changed or revived an id, with matching thresholds read from the policy manager.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppInventory;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.plan.service.helper.CurationInfoSearchUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbadGroupIDGenerator {

    private static final Logger logger = LoggerFactory.getLogger(FbadGroupIDGenerator.class);
    /**
     * Prefix of the inventory object's guid, joined to the manager key by an underscore, so
     * manager key X gives "FLOW_BASED_APP_X".
     */
    private static final String FLOW_BASED_APP_INVENTORY = "FLOW_BASED_APP";
    /**
     * Number of model keys fetched from the config store per batch when loading existing groups.
     */
    private static final int BATCH_SIZE = 20;
    /**
     * Used when no policy manager was loaded, and passed as the default to the policy lookup.
     */
    private static final double DEFAULT_APP_MATCHING_THRESHOLD = 0.5;
    private static final double DEFAULT_TIER_MATCHING_THRESHOLD = 0.5;

    private final ConfigStore configStore;
    private final SearchUtils searchUtils;
    private final int customerId;
    private final PolicyManager policyManager;

    /**
     * The policy manager is built from system properties here, so a failure to load it fails
     * construction.
     */
    public FbadGroupIDGenerator(int customerId, ConfigStore configStore, SearchUtils searchUtils) throws Exception {
        this.customerId = customerId;
        this.configStore = configStore;
        this.policyManager = PolicyManager.loadFromSystemProperties(configStore);
        this.searchUtils = searchUtils;
    }

    /**
     * Keys of appMembersMap are new application names and values their member model keys; existing
     * and deleted apps are limited to this manager and granularity before matching.
     */
    public GroupIdData generateAppIds(String granularity, String managerMk, SetMultimap<String, String> appMembersMap) throws Exception {
        logger.info("Generating application ids for manager {} and granularity {}", managerMk, granularity);

        // Keyed by discovery id, so the ids returned by the matcher can be looked up again in
        // getUpdatedGroups.
        SetMultimap<String, String> existingAppMembersMap = HashMultimap.create();
        populateExistingAppData(granularity, managerMk, existingAppMembersMap);

        double appMatchingThreshold = getAppMatchingThreshold();

        SetMultimap<String, String> deletedAppMembersMap = getDeletedGroupMembersMap(getDeletedAppMks(granularity, managerMk));

        return generateGroupIds(existingAppMembersMap, appMembersMap, deletedAppMembersMap, appMatchingThreshold);
    }

    /**
     * Same flow as generateAppIds, but existing and deleted tiers come from the tiers of the given
     * application.
     */
    public GroupIdData generateTierIds(String appMk, SetMultimap<String, String> tierMembersMap) throws Exception {
        logger.info("Generating tier ids for application {}", appMk);

        SetMultimap<String, String> existingAppMembersMap = HashMultimap.create();
        populateExistingTierData(appMk, existingAppMembersMap);

        double tierMatchingThreshold = getTierMatchingThreshold();

        SetMultimap<String, String> deletedTierMembersMap = getDeletedGroupMembersMap(getDeletedTierMks(appMk));

        return generateGroupIds(existingAppMembersMap, tierMembersMap, deletedTierMembersMap, tierMatchingThreshold);
    }

    /**
     * Returns names of the new groups mapped to ids, with the existing map's key count reported as
     * the previous run's group total.
     */
    private GroupIdData generateGroupIds(SetMultimap<String, String> existingGroupMembersMap,
                                         SetMultimap<String, String> groupMembersMap,
                                         SetMultimap<String, String> deletedGroupMembersMap,
                                         double matchingThreshold) {
        logger.info("groupMembersMap size {}, existingGroupMembersMap size {}, deletedGroupMembersMap size {}",
                groupMembersMap.size(), existingGroupMembersMap.size(), deletedGroupMembersMap.size());
        logger.info("matchingThreshold {}", matchingThreshold);

        // First pass: the matching result maps a new group name to the id of a live existing group
        // it is paired with.
        StableMatchingUtil smu = new StableMatchingUtil(existingGroupMembersMap, groupMembersMap, matchingThreshold);
        Map<String, String> appMatching = smu.getClusterMatching();

        // Match the still unmatched groups against deleted groups to reuse their ids
        StableMatchingUtil reviveSmu = new StableMatchingUtil(deletedGroupMembersMap,
                Multimaps.filterKeys(groupMembersMap, key -> !appMatching.containsKey(key)), matchingThreshold);
        // The filtered multimap is a view over groupMembersMap that hides every name already
        // matched, so a group paired with a live id never also takes a deleted one.
        Map<String, String> reviveAppMatching = reviveSmu.getClusterMatching();

        Map<String, String> groupIdMap = new HashMap<>();
        Set<String> existingGroups = new HashSet<>();
        Set<String> revivedGroups = new HashSet<>();
        // Precedence is live match, then revived match, then a new UUID; for example "web" paired
        // with existing id a1 gets a1 and lands in existingGroups.
        for (String appName : groupMembersMap.keySet()) {
            if (appMatching.containsKey(appName)) {
                groupIdMap.put(appName, appMatching.get(appName));
                existingGroups.add(appName);
            } else if (reviveAppMatching.containsKey(appName)) {
                // group matched a deleted group and is revived with its id
                groupIdMap.put(appName, reviveAppMatching.get(appName));
                revivedGroups.add(appName);
            } else {
                // A group matching nothing, including every group when no earlier groups exist,
                // gets a random UUID that is not stored anywhere else here.
                groupIdMap.put(appName, UUID.randomUUID().toString());
            }
        }

        // Only groups that kept a live id are checked for changes; revived and new groups are
        // reported through their own sets.
        Set<String> updatedGroups = getUpdatedGroups(existingGroups, existingGroupMembersMap, groupIdMap, groupMembersMap);
        logger.info("existingGroups size {}, updatedGroups size {}, revivedGroups size {}", existingGroups.size(), updatedGroups.size(), revivedGroups.size());
        // keySet().size() counts distinct ids, not members: three old groups holding ten members
        // in total give 3.
        return new GroupIdData(groupIdMap, existingGroups, updatedGroups, existingGroupMembersMap.keySet().size(), revivedGroups);
    }

    /**
     * Compares set contents, so order never matters; existing members {vm1, vm2} against new
     * members {vm1, vm2, vm3} marks the group as updated.
     */
    private Set<String> getUpdatedGroups(Set<String> existingGroups,
                                         SetMultimap<String, String> existingGroupMembersMap,
                                         Map<String, String> groupIdMap,
                                         SetMultimap<String, String> newGroupMembersMap) {
        Set<String> updatedGroups = new HashSet<>();
        for (String groupName : existingGroups) {
            String mappedId = groupIdMap.get(groupName);
            Set<String> existingGroupMembers = existingGroupMembersMap.get(mappedId);
            Set<String> newGroupMembers = newGroupMembersMap.get(groupName);

            if (!newGroupMembers.equals(existingGroupMembers)) {
                updatedGroups.add(groupName);
            }
        }
        return updatedGroups;
    }

    /**
     * Reads the per-customer app matching threshold under the flow-based discovery namespace,
     * falling back to 0.5.
     */
    private double getAppMatchingThreshold() {
        if (policyManager == null) return DEFAULT_APP_MATCHING_THRESHOLD;
        return policyManager.getSystemValue(customerId,
                IPolicyManager.NAMESPACE.FLOW_BASED_DISCOVERY_POLICY.value,
                IPolicyManager.PROPERTY.FBAD_APP_MATCHING_THRESHOLD.value,
                DEFAULT_APP_MATCHING_THRESHOLD);
    }


    /**
     * Same lookup as the app threshold, but for the tier matching property.
     */
    private double getTierMatchingThreshold() {
        if (policyManager == null) return DEFAULT_TIER_MATCHING_THRESHOLD;
        return policyManager.getSystemValue(customerId,
                IPolicyManager.NAMESPACE.FLOW_BASED_DISCOVERY_POLICY.value,
                IPolicyManager.PROPERTY.FBAD_TIER_MATCHING_THRESHOLD.value,
                DEFAULT_TIER_MATCHING_THRESHOLD);
    }

    /**
     * Fills existingAppMembersMap in place from the manager's inventory object, which
     * getOrCreateObject creates when it is absent, so a first run sees an empty id set.
     */
    private void populateExistingAppData(String granularity, String managerMk, SetMultimap<String, String> existingAppMembersMap) throws Exception {
        String guid = getFlowBasedAppInventoryGuid(managerMk);

        FlowBasedAppInventory appInventory = ConfigStoreUtils.getOrCreateObject(configStore, guid, customerId,
                "com.pelvanix.model.core.FlowBasedAppInventory.config", FlowBasedAppInventory.class, Clock.instance().getCurrentTimeMillis(),
                BaseCoreEntity.PropertyName._canonical.name());

        Set<String> allAppMks = appInventory.getAppIds();
        logger.info("allAppMks size {}", allAppMks.size());

        // Each batch is fetched and parsed on its own; a failed batch is logged and skipped, so
        // its apps are simply absent from the map.
        CommonUtils.batchIterate(allAppMks, BATCH_SIZE, appIds -> {
            List<ModelKey> appMks = ModelKey.toModelKey(appIds);

            try {
                List<ArkinGroup> existingDiscoveredApps = ArkinGroupUtils.fetchDenormObjects(configStore, appMks, Clock.instance().getCurrentTimeMillis());
                logger.info("existing discovered apps size {}", existingDiscoveredApps.size());

                for (ArkinGroup app : existingDiscoveredApps) {
                    // Only the first discovery info is read; an empty list throws, which the catch
                    // turns into a skipped batch.
                    DiscoveryInfo discoveryInfo = app.getDiscoveryInfoList().get(0);
                    // Apps without a discovery id, without flow properties, or of another
                    // granularity are left out, so they can never be matched.
                    if (discoveryInfo.hasId() && discoveryInfo.hasFlowProp() &&
                            granularity.equals(discoveryInfo.getFlowProp().getGranularity().toString())) {
                        List<ReferenceDO> vmMembers = app.getTranslatedVirtualMembersList();
                        Set<String> appMembers = vmMembers.stream().map(ReferenceDO::getModelKey).collect(Collectors.toSet());
                        // putAll merges member sets if two apps share the same discovery id.
                        existingAppMembersMap.putAll(discoveryInfo.getId(), appMembers);
                    }
                }
            } catch (Exception e) {
                logger.error("Error while getting flow based application groups", e);
            }
        });
    }

    /**
     * One timestamp is used for the application and all of its tiers, so every read sees the same
     * point in time.
     */
    private void populateExistingTierData(String appMk, SetMultimap<String, String> existingAppMembersMap) throws Exception {
        long timestamp = Clock.instance().getCurrentTimeMillis();
        ArkinGroup app = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(configStore, ModelKey.create(appMk), ArkinGroup.newBuilder(), timestamp).get();
        // A missing application leaves the map empty, so every tier is either revived or given a
        // new id.
        if (app == null) return;

        List<ReferenceDO> tierRefs = app.getGroupDef().getSubGroupList();
        logger.info("tier size {}", tierRefs.size());
        CommonUtils.batchIterate(tierRefs, BATCH_SIZE, tierIds -> {
            List<ModelKey> tierMks = tierIds.stream()
                    .map(t -> ModelKey.create(t.getModelKey()))
                    .collect(Collectors.toList());

            try {
                List<ArkinGroup> tiers = ArkinGroupUtils.fetchDenormObjects(configStore, tierMks, timestamp);
                for (ArkinGroup tier : tiers) {
                    DiscoveryInfo discoveryInfo = tier.getDiscoveryInfoList().get(0);
                    Set<String> tierMembers = tier.getTranslatedVirtualMembersList().stream()
                            .map(ReferenceDO::getModelKey).collect(Collectors.toSet());

                    // A tier without a discovery id is keyed by its name instead, so that name may
                    // come back as a matched id.
                    existingAppMembersMap.putAll(discoveryInfo.hasId() ? discoveryInfo.getId() : tier.getName(), tierMembers);
                }
            } catch (Exception e) {
                logger.error("Error while getting flow based tier groups", e);
            }
        });
    }

    /**
     * Builds id to members for groups that are really deleted, using their last state before
     * deletion; still-live groups and groups with no earlier version contribute nothing.
     */
    private SetMultimap<String, String> getDeletedGroupMembersMap(Set<ModelKey> deletedGroupMks) throws Exception {
        SetMultimap<String, String> result = HashMultimap.create();
        for (ModelKey mk : deletedGroupMks) {
            Pair<ArkinGroup, Boolean> lastNonDeletedVersion = getLastNonDeletedVersion(mk);
            var arkinGroup = lastNonDeletedVersion.getLeft();
            if (arkinGroup == null) {
                continue;
            }

            if (lastNonDeletedVersion.getRight()) {
                DiscoveryInfo discoveryInfo = arkinGroup.getDiscoveryInfoList().get(0);
                // Without a discovery id there is nothing to revive, so the group is skipped.
                if (discoveryInfo.hasId()) {
                    List<ReferenceDO> vmMembers = arkinGroup.getTranslatedVirtualMembersList();
                    Set<String> appMembers = vmMembers.stream().map(ReferenceDO::getModelKey).collect(Collectors.toSet());
                    result.putAll(discoveryInfo.getId(), appMembers);
                }
            }
        }

        logger.info("deleted group ids: {}", result.keySet());

        return result;
    }

    /**
     * Intersects the manager's deleted discovered apps with the apps of this manager and
     * granularity seen in the last 30 days, which keeps out deleted apps of other granularities.
     */
    private Set<ModelKey> getDeletedAppMks(String granularity, String managerMk) throws Exception {
        Set<ModelKey> deletedFbadApps = CurationInfoSearchUtils.getDeletedDiscoveredApps(managerMk, customerId, searchUtils);
        Set<ModelKey> allFbadApps = new HashSet<>();

        // Find fbad apps of this manager and granularity
        String allFbadAppQuery = String.format("discovered application where discoveryInfo.source.source.modelKey = '%s' and discoveryInfo.flowProp.granularity = '%s' in last 30 days", managerMk, granularity);
        QueryContext queryContext = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        ((SearchUtils.QueryResult) searchUtils.runSearch(customerId, allFbadAppQuery, null, queryContext).get())
                .docIds.mkIter((idx, cid, ot, oid) -> {
                    allFbadApps.add(new ModelKey(cid, ot, oid));
                    return true;
        });

        // Guava's intersection is a view over both sets; the caller only iterates it.
        return Sets.intersection(deletedFbadApps, allFbadApps);
    }

    /**
     * Returns every tier under the application seen in the last 30 days, deleted or not;
     * getDeletedGroupMembersMap later drops the ones still live.
     */
    private Set<ModelKey> getDeletedTierMks(String appMk) throws Exception {
        Set<ModelKey> allTierMks = new HashSet<>();

        String allFbadTierQuery = String.format("discovered tier where groupDef.parent.modelKey = '%s' in last 30 days", appMk);
        QueryContext queryContext = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        ((SearchUtils.QueryResult) searchUtils.runSearch(customerId, allFbadTierQuery, null, queryContext).get())
                .docIds.mkIter((idx, cid, ot, oid) -> {
                    allTierMks.add(new ModelKey(cid, ot, oid));
                    return true;
        });

        return allTierMks;
    }

    // Returns Pair<ArkinGroup, isDeleted>; for a deleted entity the version just before deletion is returned
    private Pair<ArkinGroup, Boolean> getLastNonDeletedVersion(ModelKey mk) throws ExecutionException, InterruptedException, InvalidProtocolBufferException {
        // A null value at the current time marks a deleted entity, and the version timestamp is
        // then the deletion time.
        ConfigStore.ValueWithVersion<DenormEntity> deletedVersion = ConfigStoreUtils.getWithVersion(configStore, mk, BaseCoreEntity.PropertyName._denorm.name(), DenormEntity.class, Clock.instance().getCurrentTimeMillis()).get();
        if (deletedVersion.value != null) {
            return Pair.of(convert(deletedVersion.value), false);
        }

        long deletedTs = deletedVersion.timestamp;
        // Reading one millisecond before deletion gives the last stored state, for example a
        // deletion at 1000 is read at 999.
        DenormEntity denormEntity = ConfigStoreUtils.getWithVersion(configStore, mk, BaseCoreEntity.PropertyName._denorm.name(), DenormEntity.class, deletedTs - 1).get().value;
        return Pair.of(denormEntity == null ? null : convert(denormEntity), true);
    }

    private ArkinGroup convert(DenormEntity denormEntity) throws InvalidProtocolBufferException {
        // Re-parses the denormalized message bytes into an ArkinGroup; bytes that do not parse
        // raise InvalidProtocolBufferException.
        return ArkinGroup.newBuilder().mergeFrom(denormEntity.getMessage().toByteArray()).build();
    }

    /**
     * Package-private so the guid can be produced outside this class within the package.
     */
    String getFlowBasedAppInventoryGuid(String managerMkStr) {
        return String.format("%s_%s", FLOW_BASED_APP_INVENTORY, managerMkStr);
    }

    /**
     * Lombok generates getters, equals, hashCode, toString and a constructor taking all five
     * fields in declaration order.
     */
    @Data
    @AllArgsConstructor
    public static class GroupIdData {
        final Map<String, String> groupIdMap;
        final Set<String> existingGroups;
        final Set<String> updatedGroups;
        /**
         * Number of distinct group ids loaded from the previous run, not the number of members.
         */
        final int lastRunTotalGroups;
        final Set<String> revivedGroups;
    }
}
