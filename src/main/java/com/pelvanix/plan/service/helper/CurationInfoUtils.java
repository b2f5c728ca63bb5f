/*
 * Keeps one CurationInfo record per curated entity in the config store and links an ArkinGroup to
 * its record. A record's GUID is built from the curated entity's model key, the config store turns
 * that GUID into an object id, and the id plus the customer id form the record's model key, so
 * every call for the same entity resolves to the same record. The builder-returning methods either
 * take a caller's builder or load one, edit its group or subgroup data, and store and index it
 * only when asked, so several edits can be chained and written once. Static helpers build source
 * objects from prb parameter sets, and the read methods report discovery source types for whole
 * apps, fanned out on an executor, or for tiers inside one app.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.application.UpdateStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.CurationInfo;
import com.pelvanix.model.denormalized.CurationInfoData;
import com.pelvanix.model.denormalized.CurationInfoSource;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to store/fetch {@link com.pelvanix.model.denormalized.CurationInfo}
 */
public class CurationInfoUtils {

    private static final Logger logger = LoggerFactory.getLogger(CurationInfoUtils.class.getName());
    /**
     * Config store that holds both the CurationInfo and ArkinGroup objects and hands out object
     * ids for GUIDs.
     */
    final ConfigStore configStore;

    /**
     * Used only when a stored CurationInfo is also indexed.
     */
    private final IndexOpsHelper indexOpsHelper;


    /**
     * Joins the sorted prb parameters of one source, so {"b","a"} becomes "a::b".
     */
    private static final String PRB_PARAM_SEPARATOR = "::";

    public CurationInfoUtils(ConfigStore configStore, IndexOpsHelper indexOpsHelper) {
        this.configStore = configStore;
        this.indexOpsHelper = indexOpsHelper;
    }

    /**
     * Blocks on the config store future to get the object id for the derived GUID. The GUID is
     * returned with the key because callers use it as the name of a newly built record.
     */
    public Pair<ModelKey, String> getCurationInfoModelKey(final String curatedEntityModelKey, final int customerId) throws ExecutionException, InterruptedException {
        String curationInfoGuid = getCurationInfoGuid(curatedEntityModelKey);
        // get() blocks the calling thread; a failed lookup surfaces as ExecutionException to every
        // caller up the chain.
        long oid = configStore.getOrCreateObjectIdWithStatus(customerId, curationInfoGuid).get().getKey();

        return Pair.of(new ModelKey(customerId, ObjectType.CURATION_INFO_VALUE, oid), curationInfoGuid);
    }

    public String getCurationInfoGuid(final String curatedEntityMk) {
        // Deterministic, so an entity key "mk1" always maps to "[CURATION_INFO]-[mk1]" and
        // therefore to the same object id.
        return String.format("[CURATION_INFO]-[%s]", curatedEntityMk);
    }

    /**
     * For the given curation info model key, retrieve the object from the config store
     *
     * @param curationInfoMk
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public CurationInfo fetchCurationInfo(final ModelKey curationInfoMk) throws ExecutionException, InterruptedException {
        // Blocks until the read completes; callers treat a null result as "no record stored yet".
        ListenableFuture<CurationInfo> exposedAppFuture = ConfigStoreUtils.retrieveDenormObjectAsync(configStore, curationInfoMk, CurationInfo.newBuilder(), 0L);
        return exposedAppFuture.get();
    }

    /**
     * For the discovered app :: Fetch its curation info object. First it will generate the model key from the app model key and customer id
     * It fetches the denormalized data using the model key and returns the same
     *
     * @param curatedAppMk
     * @param customerId
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public CurationInfo fetchCurationInfoOfApp(String curatedAppMk, int customerId) throws ExecutionException, InterruptedException {
        // The customer id is taken from the argument, not parsed from the app key, so the two must
        // belong to the same customer.
        Pair<ModelKey, String> curationInfoProps = getCurationInfoModelKey(curatedAppMk, customerId);
        ModelKey curationInfoMk = curationInfoProps.getKey();
        return fetchCurationInfo(curationInfoMk);
    }

    /**
     * Deletes the curation info object from the config store
     *
     * @param curationInfoMk
     */
    public void deleteCurationInfo(final ModelKey curationInfoMk) {
        // Targets the _denorm property, the same property the store methods write the record into.
        ConfigStoreUtils.delete(curationInfoMk.getCustomerId(), configStore, curationInfoMk, BaseCoreEntity.PropertyName._denorm.name(), 1, true);
    }

    /**
     * Asynchronously deletes the curation info object from the config store
     *
     * @param curationInfoMk
     * @return
     */
    public ListenableFuture<Void> deleteCurationInfoAsync(final ModelKey curationInfoMk) {
        // Failures are only visible through the returned future, so callers must inspect it.
        return ConfigStoreUtils.deleteAsync(curationInfoMk.getCustomerId(),configStore, curationInfoMk, BaseCoreEntity.PropertyName._denorm.name(), 1, true);
    }

    /**
     * Removes the given subgroups from the curation info and optionally stores it
     *
     * @param groupMk
     * @param curationInfoBuilder
     * @param subGroupMks
     * @param storeCurationInfo
     * @return
     * @throws Exception
     */
    public CurationInfo.Builder deleteSubGroupsFromCurationInfo(String groupMk, CurationInfo.Builder curationInfoBuilder, List<String> subGroupMks, final boolean storeCurationInfo) throws Exception {
        // Returns null, not a builder, for an empty group key or subgroup list, so callers must
        // null-check before chaining.
        if (NullOrEmpty.isTrue(subGroupMks) || NullOrEmpty.isTrue(groupMk)) {
            logger.error("Group or Subgroup model keys are empty");
            return null;
        }
        if (curationInfoBuilder == null) {
            // createIfMissing is false, so a missing record yields null and nothing is created;
            // the store flag has no effect in that path.
            curationInfoBuilder = getOrCreateCurationInfoBuilder(groupMk, false, storeCurationInfo);
        }
        if (curationInfoBuilder == null) {
            logger.warn("Unable to find curation info object for the specified saved application {}", groupMk);
            return null;
        }
        // Copied into a mutable list because the protobuf list getter returns an unmodifiable
        // view.
        List<CurationInfoData> curationInfoData = new ArrayList<>(curationInfoBuilder.getSubGroupDataList());
        curationInfoData.removeIf(e -> subGroupMks.contains(e.getCuratedEntity().getModelKey()));
        // Clear then re-add the survivors: with subgroups A, B, C and subGroupMks [B], the builder
        // ends with A and C.
        curationInfoBuilder.clearSubGroupData();
        if (NullOrEmpty.isFalse(curationInfoData)) {
            curationInfoBuilder.addAllSubGroupData(curationInfoData);
        }
        // Stores a built snapshot; the returned builder can still be edited and stored again
        // later.
        if (storeCurationInfo) {
            storeCurationInfo(curationInfoBuilder.build());
        }
        return curationInfoBuilder;
    }

    /**
     * Store using the config store and index it
     *  @param curationInfo
     */
    public void storeCurationInfo(final CurationInfo curationInfo) throws Exception {
        // Indexing is on by default.
        storeCurationInfo(curationInfo, true);
    }

    public void storeCurationInfo(final CurationInfo curationInfo, boolean index) throws Exception {
        ModelKey curationInfoMk = new ModelKey(curationInfo.getModelKey());
        // The store call runs before indexing, and an exception from it propagates, so indexing is
        // skipped when the write fails.
        ConfigStoreUtils.storeDenormObject(configStore, new ModelKey(curationInfo.getModelKey()), curationInfo, BaseCoreEntity.PropertyName._denorm.name(), 0, true);
        if (index) {
            // The index result is only logged; a false status does not fail the method.
            boolean indexStatus = indexOpsHelper.indexObject(curationInfoMk, BaseCoreEntity.PropertyName._denorm, 0, Long.MAX_VALUE);
            logger.info("Curation Info index status: {}", indexStatus);
        }
    }

    /**
     * Fetches the curation info builder of the curated app, optionally creating a new one if missing
     *
     * @param curatedAppMk
     * @param createIfMissing
     * @param storeCurationInfo
     *
     * @return
     * @throws Exception
     */
    public CurationInfo.Builder getOrCreateCurationInfoBuilder(String curatedAppMk, boolean createIfMissing, final boolean storeCurationInfo) throws Exception {
        // The customer id comes from the curated app's own model key.
        final int customerId = ModelKey.create(curatedAppMk).getCustomerId();

        // Get the curation info properties : Model key and the name
        Pair<ModelKey, String> curationInfoProps = getCurationInfoModelKey(curatedAppMk, customerId);
        ModelKey curationInfoMk = curationInfoProps.getKey();
        String curationInfoName = curationInfoProps.getRight();

        // A null here is the only case that can create a new record.
        CurationInfo curationInfo = fetchCurationInfo(curationInfoMk);
        CurationInfo.Builder curationInfoBuilder = null;

        if (curationInfo == null) {
            if (createIfMissing) {
                // The new builder holds only the name and model key and is not stored here; the
                // caller must add data and store it.
                curationInfoBuilder = CurationInfo.newBuilder().setName(curationInfoName)
                        .setModelKey(curationInfoMk.getKey());

                if (storeCurationInfo) {
                    // update the CurationInfo in the discovered app
                    final boolean updateApplication = updateCurationInfoReferenceInArkinGroup(curatedAppMk, curationInfoMk);
                    if (!updateApplication) {
                        // Returns null when the ArkinGroup is missing, even though an object id
                        // for the GUID was already obtained above.
                        logger.error("The specified curation application does not exist. Not creating curation info object. Curated App MK: {}", curatedAppMk);
                        return null;
                    }
                }
            }
        } else {
            // An existing record is returned as a builder regardless of the two flags.
            curationInfoBuilder = curationInfo.toBuilder();
        }
        return curationInfoBuilder;
    }


    /**
     * Adds the group curation info data to the curationInfoBuilder object
     *
     * @param curatedEntityRef
     * @param isSubGroup
     * @param status
     * @param source
     * @param curationInfoBuilder
     */
    public void addUpdateCurationInfoData(final ReferenceDO curatedEntityRef, final boolean isSubGroup, final CurationInfoSource.STATUS status, final CurationInfoSource source, CurationInfo.Builder curationInfoBuilder) {
        // Wraps the single source in a list and delegates.
        addUpdateCurationInfoData(curatedEntityRef, isSubGroup, status, ImmutableList.of(source), curationInfoBuilder);
    }

    /**
     * @param curatedEntityRef
     * @param isSubGroup
     * @param status
     * @param sources
     * @param curationInfoBuilder
     */
    public void addUpdateCurationInfoData(final ReferenceDO curatedEntityRef, final boolean isSubGroup, final CurationInfoSource.STATUS status, final Collection<CurationInfoSource> sources, CurationInfo.Builder curationInfoBuilder) {
        CurationInfoData.Builder curationDataBuilder = CurationInfoData.newBuilder();
        // The set removes duplicate sources by protobuf value equality before they are added.
        Set<CurationInfoSource> currentSources = new HashSet<>(sources);

        // Group data is merged with what is already stored; subgroup data always starts from an
        // empty builder.
        if (!isSubGroup) {
            CurationInfoData currentInfoData = curationInfoBuilder.getGroupData();
            if (currentInfoData != null) {
                // Starting from the existing group data keeps its other fields, such as any set
                // before this call.
                curationDataBuilder = currentInfoData.toBuilder();
                if (NullOrEmpty.isFalse(currentInfoData.getSourcesList())) {
                    // Old sources survive only when no new ones are given: existing {S1} with new
                    // {} gives {S1}, while new {S2} gives {S2}.
                    if (NullOrEmpty.isTrue(currentSources)) {
                        currentSources.addAll(currentInfoData.getSourcesList());
                    }
                    // Cleared because addAllSources appends, which would otherwise duplicate kept
                    // sources.
                    curationDataBuilder.clearSources();
                }
            }
        }

        // The curated entity and status are always overwritten with the arguments.
        CurationInfoData curationInfoData = curationDataBuilder.setCuratedEntity(curatedEntityRef)
                .addAllSources(currentSources)
                .setStatus(status).build();

        if (isSubGroup) {
            // Appends a new entry even when one for the same curated entity already exists.
            curationInfoBuilder.addSubGroupData(curationInfoData);
        } else {
            curationInfoBuilder.setGroupData(curationInfoData);
        }
    }


    /**
     * Get GUID of the curation info associated with this app and updates the curation info reference in the arkin group object
     *
     * @param curatedAppMkString
     * @param curationInfoMk
     * @throws Exception
     */
    public boolean updateCurationInfoReferenceInArkinGroup(final String curatedAppMkString, final ModelKey curationInfoMk) throws Exception {
        ModelKey curatedAppMk = new ModelKey(curatedAppMkString);
        ArkinGroup arkinGroup = fetchArkinGroup(curatedAppMk);
        // Returns false and writes nothing when the group object is missing.
        if(arkinGroup == null){
            return false;
        }
        ArkinGroup.Builder arkinGroupBuilder = arkinGroup.toBuilder();
        // A null key unlinks the group from its curation info.
        if (curationInfoMk == null) {
            arkinGroupBuilder.clearCurationInfo();
        } else {
            arkinGroupBuilder.setCurationInfo(ArkinGroupUtils.createDenormReference(curationInfoMk.getKey()));
        }
        // Writes the whole group object back, not just the reference field.
        ConfigStoreUtils.storeDenormObject(configStore, curatedAppMk, arkinGroupBuilder.build(), BaseCoreEntity.PropertyName._denorm.name(), 0, true);
        return true;
    }


    /**
     * Create a {@link CurationInfoSource} from the manager reference and the discovered entity reference
     *
     * @param managerReference
     * @param discoveredEntityRef
     * @param status
     * @param sourceType
     * @return
     */
    public CurationInfoSource createCurationInfoSource(final ReferenceDO managerReference, ReferenceDO discoveredEntityRef, final CurationInfoSource.STATUS status, DiscoverySource.Type sourceType) {
        // Wraps the manager reference and type in a DiscoverySource, then adds the discovered
        // entity and status.
        DiscoverySource discoverySource = createDiscoverySource(managerReference, sourceType);
        CurationInfoSource curationInfoSource = CurationInfoSource.newBuilder()
                .setSource(discoverySource)
                .setSourceEntity(discoveredEntityRef)
                .setStatus(status).build();
        return curationInfoSource;
    }

    /**
     * Create a list of {@link CurationInfoSource} from the discovered prb parameters
     *
     * @param prbParameters
     * @param sourceType
     * @return
     */
    public static List<CurationInfoSource> createCurationInfoSources(final List<Set<String>> prbParameters, DiscoverySource.Type sourceType) {
        List<CurationInfoSource> curationInfoSources = new ArrayList<>();
        DiscoverySource discoverySource;
        for (Set<String> prbParameter : prbParameters) {
            discoverySource = createDiscoverySource(null, sourceType);
            CurationInfoSource.Builder curationInfoSourceBuilder = CurationInfoSource.newBuilder().setSource(discoverySource)
                    .addAllPrbParams(prbParameter);
            // The sorted form gives sets with the same members the same string regardless of
            // iteration order.
            String sortedPrbParams = createConcatenatedPrbParams(prbParameter);
            if (sortedPrbParams != null) {
                curationInfoSourceBuilder.setConcatenatedPrbParams(sortedPrbParams);
            }
            curationInfoSources.add(curationInfoSourceBuilder.build());
        }
        return curationInfoSources;
    }

    public static String createConcatenatedPrbParams(final Collection<String> prbParameter) {
        // An empty set has no concatenated form, so the field is left unset by the caller.
        if (prbParameter.isEmpty()) {
            return null;
        }
        List<String> prbParamsList = new ArrayList<>(prbParameter);
        Collections.sort(prbParamsList);
        return String.join(PRB_PARAM_SEPARATOR, prbParamsList);
    }

    /**
     * Create {@link DiscoverySource} for the discovery type
     *
     * @param managerRef
     * @param sourceType
     * @return
     */
    public static DiscoverySource createDiscoverySource(final ReferenceDO managerRef, DiscoverySource.Type sourceType) {
        DiscoverySource.Builder discoverySourceBuilder = DiscoverySource.newBuilder().setType(sourceType);
        if (managerRef != null) // for workers while adding prb discovery type, we don't have manager
        {
            discoverySourceBuilder.setSource(managerRef);
        }
        return discoverySourceBuilder.build();
    }

    /**
     * For the discovered app model key, retrieve the {@link ArkinGroup} where we can retrieve the {@link CurationInfo}
     *
     * @param curatedAppMk
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public ArkinGroup fetchArkinGroup(ModelKey curatedAppMk) throws ExecutionException, InterruptedException {
        // Blocks until the group object is read; null means the group does not exist.
        ListenableFuture<ArkinGroup> arkinGroupFuture = ConfigStoreUtils.retrieveDenormObjectAsync(configStore, curatedAppMk, ArkinGroup.newBuilder(), 0L);
        return arkinGroupFuture.get();
    }


    /**
     * Get discovery type for each app in the list
     *
     * @param appMks
     * @param customerId
     * @return
     */
    public Map<String, String> getDiscoverySourceTypeForApps(List<ModelKey> appMks, int customerId) {
        // Concurrent map because the batch tasks write to it from executor threads.
        Map<String, String> discoverySourceTypeMap = new ConcurrentHashMap<>();

        // Executor is looked up by name, so other users of that name share its threads.
        ListeningExecutorService configStoreExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("discovered-apps-fetcher-exec");
        BatchOperation batchOperation = new BatchOperation(configStoreExecutor, logger);

        for (ModelKey appMk : appMks) {
            // Each app's record is fetched in its own task.
            batchOperation.submit(() -> {
                CurationInfo curationInfo = fetchCurationInfoOfApp(appMk.getKey(), customerId);
                // Uses the type of the first group source only; apps without a record or sources
                // map to an empty string, so every requested key is present.
                if (curationInfo != null && curationInfo.getGroupData() != null &&
                        !curationInfo.getGroupData().getSourcesList().isEmpty())
                    discoverySourceTypeMap.put(appMk.getKey(), curationInfo.getGroupData().getSources(0).getSource().getType().name());
                else
                    discoverySourceTypeMap.put(appMk.getKey(), "");
            });
        }
        // The map is returned after complete(); its entries are those written by tasks finished by
        // then.
        batchOperation.complete();
        return discoverySourceTypeMap;
    }


    /**
     * Get discovery source type for a subgroup (Tiers) only. Logs a warning if the specified subgroup does not have exactly 1 source
     *
     * @param appMk
     * @param customerId
     */
    public String getDiscoverySourceTypeForTier(final String appMk, final String tierMk, final int customerId) throws ExecutionException, InterruptedException {
        // Delegates with a one-element list; the app status in the pair is ignored.
        Pair<UpdateStatus, Map<String, String>> appTierStatus = getDiscoverySourceTypeForTiers(appMk, ImmutableList.of(tierMk), customerId);

        Map<String, String> discoverySourceTypes = appTierStatus.getRight();
        // Returns null when the tier has no record entry or was skipped for not having exactly one
        // source.
        if (!NullOrEmpty.isTrue(discoverySourceTypes) && discoverySourceTypes.containsKey(tierMk)) {
            return discoverySourceTypes.get(tierMk);
        }
        return null;
    }

    public Pair<UpdateStatus, Map<String, String>> getDiscoverySourceTypeForTiers(final String appMk, final List<String> tierMks, final int customerId) throws ExecutionException, InterruptedException {
        // NO_CHANGE is reported whenever no record or no subgroup data is found.
        UpdateStatus appStatus = UpdateStatus.NO_CHANGE;
        Map<String, String> discoverySourceTypes = new HashMap<>();
        if (NullOrEmpty.isTrue(appMk)) {
            return Pair.of(appStatus, discoverySourceTypes);
        }

        CurationInfo curationInfo = fetchCurationInfoOfApp(appMk, customerId);
        // A record without subgroups reports NO_CHANGE even if its group data has another status.
        if (curationInfo == null || NullOrEmpty.isTrue(curationInfo.getSubGroupDataList())) {
            return Pair.of(appStatus, discoverySourceTypes);
        }

        // Maps by enum name; valueOf throws IllegalArgumentException if the status name has no
        // UpdateStatus counterpart.
        appStatus = UpdateStatus.valueOf(curationInfo.getGroupData().getStatus().name());
        // An empty tier list still returns the app's status with an empty map.
        if (NullOrEmpty.isTrue(tierMks)) {
            return Pair.of(appStatus, discoverySourceTypes);
        }

        Set<String> tierMksSet = new HashSet<>(tierMks);
        for (CurationInfoData curationInfoData : curationInfo.getSubGroupDataList()) {
            if (curationInfoData.hasCuratedEntity() && tierMksSet.contains(curationInfoData.getCuratedEntity().getModelKey())) {
                // Only a single source is unambiguous: zero or two sources log a warning and leave
                // the tier out.
                if (curationInfoData.getSourcesCount() != 1) {
                    logger.warn("{} sources are present on the tier's ({}) curation info data object. Not populating the tier discovery type", curationInfoData.getSourcesCount(), curationInfoData.getCuratedEntity().getModelKey());
                    continue;
                }
                String curatedEntityMk = curationInfoData.getCuratedEntity().getModelKey();
                String discoverySourceType = curationInfoData.getSources(0).getSource().getType().name();
                // Empty keys or type names are not put in the map, so absent and unnamed are
                // treated alike.
                if (StringUtils.isNotEmpty(curatedEntityMk) && StringUtils.isNotEmpty(discoverySourceType)) {
                    discoverySourceTypes.put(curatedEntityMk, discoverySourceType);
                }
            }
        }
        return Pair.of(appStatus, discoverySourceTypes);
    }


    /**
     * Resets status and sources of the listed subgroups and refreshes names of any subgroup found
     * in the name map; other subgroups are kept unchanged.
     */
    public CurationInfo.Builder resetSubGroupCurationInfo(String groupMk, final Map<String, String> tierMkToNameMap, CurationInfo.Builder curationInfoBuilder, List<String> subGroupMks, final Boolean storeCurationInfo) throws Exception {
        if (NullOrEmpty.isTrue(subGroupMks) || NullOrEmpty.isTrue(groupMk)) {
            logger.error("Group or Subgroup model keys are empty");
            return null;
        }
        if (curationInfoBuilder == null) {
            curationInfoBuilder = getOrCreateCurationInfoBuilder(groupMk, false, storeCurationInfo);
        }
        if (curationInfoBuilder == null) {
            logger.warn("Unable to find curation info object for the specified saved application {}", groupMk);
            return null;
        }

        List<CurationInfoData> subGroupList = new ArrayList<>();
        // The nested builders are edited in place before each is built into the new list.
        for (CurationInfoData.Builder subGroupData : curationInfoBuilder.getSubGroupDataBuilderList()) {
            if (subGroupMks.contains(subGroupData.getCuratedEntity().getModelKey())) {
                resetCurationInfoData(subGroupData);
            }

            final String tierMk = subGroupData.getCuratedEntity().getModelKey();
            if (NullOrEmpty.isFalse(tierMkToNameMap) && tierMkToNameMap.containsKey(tierMk)) {
                final String currentTierName = tierMkToNameMap.get(tierMk);
                // Renamed only when the new name is non-empty and differs from the stored one.
                if (StringUtils.isNotEmpty(currentTierName) && !subGroupData.getCuratedEntity().getName().equals(currentTierName)) {
                    // The replacement reference carries only the model key and name, so other
                    // fields of the old reference are not kept.
                    ReferenceDO updatedTierReference = ReferenceDO.newBuilder().setModelKey(tierMk).setName(currentTierName).build();
                    subGroupData.setCuratedEntity(updatedTierReference);
                }
            }

            // Every subgroup is kept, reset or not.
            subGroupList.add(subGroupData.build());
        }

        // Rebuilt from the list so the stored subgroup data matches the edited builders.
        curationInfoBuilder.clearSubGroupData();
        if (NullOrEmpty.isFalse(subGroupList)) {
            curationInfoBuilder.addAllSubGroupData(subGroupList);
        }

        if (storeCurationInfo) {
            storeCurationInfo(curationInfoBuilder.build());
        }

        return curationInfoBuilder;
    }

    public CurationInfo.Builder resetGroupCurationInfo(String groupMk, CurationInfo.Builder curationInfoBuilder, final Boolean storeCurationInfo) throws Exception {
        // Needs at least a group key or a builder to work on.
        if (NullOrEmpty.isTrue(groupMk) && curationInfoBuilder == null) {
            logger.error("Both curated Group and curationInfoBuilder are null");
            return null;
        }

        if (curationInfoBuilder == null) {
            curationInfoBuilder = getOrCreateCurationInfoBuilder(groupMk, false, storeCurationInfo);
        }
        if (curationInfoBuilder == null) {
            logger.warn("Unable to find curation info object for the specified saved application {}", groupMk);
            return null;
        }

        // The nested builder is reset and set back so the group data reflects the reset.
        CurationInfoData.Builder curationData = curationInfoBuilder.getGroupDataBuilder();
        resetCurationInfoData(curationData);
        curationInfoBuilder.setGroupData(curationData);

        if (storeCurationInfo) {
            storeCurationInfo(curationInfoBuilder.build());
        }
        return curationInfoBuilder;
    }


    /**
     * Drops subgroup entries whose curated entity has no model key; unlike the reset methods it
     * returns the null builder when no record is found.
     */
    public CurationInfo.Builder cleanUpSubGroupCurationInfo(String groupMk, CurationInfo.Builder curationInfoBuilder, Boolean storeCurationInfo) throws Exception {
        if (curationInfoBuilder == null) {
            curationInfoBuilder = getOrCreateCurationInfoBuilder(groupMk, false, storeCurationInfo);
        }
        if (curationInfoBuilder == null) {
            logger.warn("Unable to find curation info object for the specified saved application {}", groupMk);
            return curationInfoBuilder;
        }

        List<CurationInfoData> subGroupList = new ArrayList<>();
        for (CurationInfoData.Builder subGroupData : curationInfoBuilder.getSubGroupDataBuilderList()) {
            // Entries kept pass through unchanged apart from being rebuilt.
            if (subGroupData.getCuratedEntity() != null && !NullOrEmpty.isTrue(subGroupData.getCuratedEntity().getModelKey())) {
                subGroupList.add(subGroupData.build());
            }
        }

        curationInfoBuilder.clearSubGroupData();
        if (NullOrEmpty.isFalse(subGroupList)) {
            curationInfoBuilder.addAllSubGroupData(subGroupList);
        }

        if (storeCurationInfo) {
            storeCurationInfo(curationInfoBuilder.build());
        }

        return curationInfoBuilder;
    }

    /**
     * Sets the data status and each source's status to NO_CHANGE and clears each source's child
     * diff, keeping the sources themselves.
     */
    private void resetCurationInfoData(CurationInfoData.Builder curationInfoData) {
        curationInfoData.setStatus(CurationInfoSource.STATUS.NO_CHANGE);
        List<CurationInfoSource> groupSources = curationInfoData.getSourcesBuilderList().stream().map(source -> {
            source.setStatus(CurationInfoSource.STATUS.NO_CHANGE);
            source.clearChildDiff();
            return source.build();
        }).collect(Collectors.toList());
        // The rebuilt sources replace the old list rather than being appended to it.
        curationInfoData.clearSources();
        curationInfoData.addAllSources(groupSources);
    }

}
