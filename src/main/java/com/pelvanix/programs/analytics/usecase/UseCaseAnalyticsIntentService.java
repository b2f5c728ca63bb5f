/*
 * Turns an intent record stored in the config store into analytics configuration through
 * UseCaseAnalyticsClient, made of a parent configuration plus per-entity buckets.
 * createOrUpdateConfiguration picks create or update depending on whether a parent configuration
 * already exists, then records the outcome as the intent's processing state. Both paths read the
 * intent at the given timestamp and ask a handler from UseCaseHandlerFactory for bucket entries
 * grouped by scope (parent, exception, exclude), then apply each group. Deletion removes the
 * parent configuration and the intent's impacted-entities record, and
 * getImpactedEntitiesForIntents batch-loads those records.
 */
package com.pelvanix.programs.analytics.usecase;

import avro.shaded.com.google.common.base.Throwables;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.analytics.api.BucketEntry;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.ImpactedEntities;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.IntentProcessingState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.analytics.convertor.AnalyticsConfig;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticConfigConvertor;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;
import com.pelvanix.programs.analytics.evaluator.intent.IntentScopeEvaluator;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class UseCaseAnalyticsIntentService {
    private final ConfigStore configStore;
    private final Logger logger;
    private final IntentAnalyticsConfigHelper intentAnalyticsConfigHelper;
    private final UseCaseAnalyticsClient useCaseAnalyticsClient;
    private final SearchUtils searchUtils;
    /**
     * Handed to the use-case handler when it collects bucket entries.
     */
    private final ListeningExecutorService executor;

    public UseCaseAnalyticsIntentService(ConfigStore configStore, UseCaseAnalyticsClient useCaseAnalyticsClient, Logger logger,
                                         ListeningExecutorService executor, SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper) {
        this.configStore = configStore;
        this.useCaseAnalyticsClient = useCaseAnalyticsClient;
        this.logger = logger;
        this.executor = executor;
        this.searchUtils = searchUtils;
        this.intentAnalyticsConfigHelper = intentAnalyticsConfigHelper;
    }


    /**
     * Blocks on the async intent read. When no intent exists it returns without touching any
     * state. Otherwise parentConfigExists chooses update or create; both re-read the intent
     * through their own read session at the same timestamp.
     */
    public void createOrUpdateConfiguration(ModelKey intentMk, long ts) throws Exception {
        checkNotNull(intentMk, "Intent modelKey should not be null");
        logger.info("CreateOrUpdateConfiguration intentMk: {} at ts: {}", intentMk, ts);
        IntentDO intentDO = ConfigStoreUtils.<IntentDO>retrieveDenormObjectAsync(configStore, intentMk, IntentDO.newBuilder(), ts).get();
        if (null == intentDO) {
            logger.info("No intent exist for mk: {} at ts: {}", intentMk, ts);
            return;
        }
        try {
            if (useCaseAnalyticsClient.parentConfigExists(intentMk)) {
                updateConfiguration(intentMk, ts);
            } else {
                createConfiguration(intentMk, ts);
            }
            // Only reached when create or update returned normally, including their early returns
            // when there are no buckets.
            setIntentState(IntentProcessingState.VERIFICATION_COMPLETED, intentMk, intentDO);
        } catch (Exception e) {
            logger.error("Failed to process intent: {} at ts: {}.Setting intent state to: {} error:", intentMk, ts, IntentProcessingState.VERIFICATION_EXCEPTION, e);
            setIntentState(IntentProcessingState.VERIFICATION_EXCEPTION, intentMk, intentDO);
            // The failure state is stored before rethrowing, so the intent shows the exception
            // even though the caller also gets it; the checked exception leaves wrapped as an
            // unchecked one.
            Throwables.propagate(new Exception(e));
        }
    }

    /**
     * Skips the write when the intent is already in the requested state. Otherwise it stores the
     * whole intent with only the state changed. Store failures are logged and swallowed, so a
     * failed state write never replaces the outcome of processing.
     */
    private void setIntentState(IntentProcessingState verificationState, ModelKey intentMk, IntentDO intent) {
        if (intent.getProcessingState() == verificationState) {
            return;
        }
        IntentDO.Builder intentBuilder = intent.toBuilder().setProcessingState(verificationState);
        try {
            ConfigStoreUtils.storeDenormObject(configStore, intentMk, intentBuilder.build(), BaseCoreEntity.PropertyName._denorm.name(), 0, true);
        } catch (Exception e) {
            logger.error("Failure while updating intent state for intent {} to {}", intentMk, verificationState, e);
        }
    }

    /**
     * Re-applies the intent to an existing configuration. Each non-empty scope group is applied in
     * list order, then the intent's enabled flag turns the configuration on or off. If the handler
     * returns no groups at all, the method returns before the enable or disable step.
     */
    public void updateConfiguration(ModelKey intentMk, long ts) throws Exception {
        checkNotNull(intentMk, "Intent modelKey should not be null");
        logger.info("Update configuration intentMk: {} at ts: {}", intentMk, ts);
        // Set session to the DB and Session utils

        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts);
        SessionUtils sessionUtils = new SessionUtils(session);

        IntentDO intentDO = sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());
        if (null == intentDO) {
            logger.info("No intent exist for mk: {} at ts: {}", intentMk, ts);
            return;
        }

        String intentType = intentDO.getIntentTypeId();

        IUseCaseHandler useCaseHandler = UseCaseHandlerFactory.getUseCaseHandler(intentMk.getCustomerId(), session, intentType, logger, searchUtils);

        List<IUseCaseHandler.BucketEntriesByScope> bucketsWithProperties = useCaseHandler.getAnalyticsPropertiesWithBuckets(intentDO, executor,
                IntentScopeEvaluator.getInstance(searchUtils, intentAnalyticsConfigHelper));

        if (NullOrEmpty.isTrue(bucketsWithProperties)) {
            logger.info("No properties found and buckets are empty for intent: {}.", intentMk);
            return;
        }
        for (IUseCaseHandler.BucketEntriesByScope bucketEntriesByScope : bucketsWithProperties) {
            // Groups with no buckets are skipped, even if they carry properties.
            if (NullOrEmpty.isTrue(bucketEntriesByScope.getBuckets())) {
                continue;
            }
            switch (bucketEntriesByScope.getScope()) {
                // Converts the intent again to get the breach count and severity from its
                // condition tree. The group's properties go onto the parent configuration, and its
                // buckets are then updated with an empty property set.
                case SCOPE_PARENT:
                    IntentAnalyticConfigConvertor configConvertor = new IntentAnalyticConfigConvertor(intentAnalyticsConfigHelper, logger);
                    AnalyticsConfig analyticsConfig = configConvertor.convert(intentDO);
                    if ((null == analyticsConfig) || (null == analyticsConfig.getConditionTree())) {
                        logger.error("Null analytics config or condition tree for for intent: {}, skipping edit parent config", intentMk);
                        // Skips only this group; other groups and the enable or disable step still
                        // run.
                        continue;
                    }

                    useCaseAnalyticsClient.editParentConfiguration(intentMk, bucketEntriesByScope.getProperties(), analyticsConfig.getConditionTree().getBreachCount(), analyticsConfig.getConditionTree().getEventSeverity());
                    updateBuckets(intentMk, bucketEntriesByScope.getBuckets(), Collections.emptySet(), bucketEntriesByScope.getScope());
                    break;

                case SCOPE_EXCEPTION:
                // Both scopes go through updateBuckets, which deletes for exclude and edits or
                // creates for exception.
                case SCOPE_EXCLUDE:
                    updateBuckets(intentMk, bucketEntriesByScope.getBuckets(), bucketEntriesByScope.getProperties(), bucketEntriesByScope.getScope());
                    break;

                default:
                    // Only reached for a scope value added to the enum but not handled here; it
                    // aborts the whole update before enable or disable.
                    throw new IllegalArgumentException(String.format("Un supported scope :%s", bucketEntriesByScope.getScope()));
            }

        }
        // Runs on every update that gets past the bucket loop, so the flag is re-applied even when
        // nothing else changed.
        if (intentDO.getEnabled()) {
            logger.info("Enabling intent: {} at ts: {}", intentMk, ts);
            useCaseAnalyticsClient.enableConfiguration(intentMk);
        } else {
            logger.info("Disabling intent: {} at ts: {}", intentMk, ts);
            useCaseAnalyticsClient.disableConfiguration(intentMk);
        }
    }

    /**
     * For exclude, it deletes buckets by entity key and logs requested against deleted counts;
     * algoProperties is unused there. Otherwise each bucket is checked one by one: existing ones
     * are edited with their event-related entities and the given properties, and missing ones are
     * created in a single batch call. For example, with 3 buckets of which 1 exists, it makes 1
     * edit and 1 create call for 2 buckets.
     */
    private void updateBuckets(ModelKey intentMk, Set<BucketEntry> buckets, Set<AnaAlgoProperties> algoProperties, IScopeEvaluator.ConditionScope.Scope scope) {
        if (scope == IScopeEvaluator.ConditionScope.Scope.SCOPE_EXCLUDE) {
            Set<ModelKey> deletedBuckets =
                    useCaseAnalyticsClient.deleteBucketConfigurations(intentMk, buckets.stream()
                            .map(BucketEntry::getEntityMk).collect(Collectors.toSet()));
            logger.info("IntentMk: {}, bucket size: {}, bucket deleted: {}", intentMk, buckets.size(), deletedBuckets.size());
            return;
        }

        Set<BucketEntry> createBuckets = new HashSet<>();
        for (BucketEntry bucket : buckets) {
            if (useCaseAnalyticsClient.bucketExists(intentMk, bucket.getEntityMk())) {
                useCaseAnalyticsClient.editBucketConfiguration(intentMk, bucket.getEntityMk(),
                        bucket.getEventRelatedEntities(), algoProperties);
            } else {
                createBuckets.add(bucket);
            }
        }
        // Skips the batch call when every bucket already existed.
        if (NullOrEmpty.isFalse(createBuckets)) {
            useCaseAnalyticsClient.createOrUpdateBucket(createBuckets, intentMk, algoProperties);
        }

    }

    /**
     * Creates the parent configuration first from the converted AnalyticsConfig, then the buckets
     * of each scope group. A null conversion throws, which createOrUpdateConfiguration turns into
     * the exception state. If the bucket step fails after that, the parent configuration already
     * exists, so a retry through createOrUpdateConfiguration takes the update path.
     */
    public void createConfiguration(ModelKey intentMk, long ts) throws Exception {
        checkNotNull(intentMk, "Intent modelKey should not be null");
        logger.info("Create configuration intentMk: {} at ts: {}", intentMk, ts);

        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts);
        SessionUtils sessionUtils = new SessionUtils(session);
        IntentDO intentDO = sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());
        if (null == intentDO) {
            logger.info("No intent exist for mk: {} at ts: {}", intentMk, ts);
            return;
        }

        IntentAnalyticConfigConvertor configConvertor = new IntentAnalyticConfigConvertor(intentAnalyticsConfigHelper, logger);
        String intentType = intentDO.getIntentTypeId();
        AnalyticsConfig analyticsConfig = configConvertor.convert(intentDO);
        if (null == analyticsConfig) {
            logger.error("Null analytics config for intent: {}", intentMk);
            throw new RuntimeException(String.format("Null analytics config for intent: %s", intentMk));
        }
        useCaseAnalyticsClient.createParentConfiguration(intentMk.getCustomerId(), intentDO.getName(), analyticsConfig.getMetricAggregations(),
                analyticsConfig.getConditionTree(), analyticsConfig.getBasicInfo(), intentMk);

        IUseCaseHandler useCaseHandler = UseCaseHandlerFactory.getUseCaseHandler(intentMk.getCustomerId(), session, intentType, logger, searchUtils);
        List<IUseCaseHandler.BucketEntriesByScope> bucketsWithProperties = useCaseHandler.getAnalyticsPropertiesWithBuckets(intentDO, executor,
                IntentScopeEvaluator.getInstance(searchUtils, intentAnalyticsConfigHelper));

        if (NullOrEmpty.isTrue(bucketsWithProperties)) {
            logger.info("No properties found and buckets are empty for intent: {}.", intentMk);
            return;
        }
        for (IUseCaseHandler.BucketEntriesByScope bucketEntriesByScope : bucketsWithProperties) {
            if (NullOrEmpty.isTrue(bucketEntriesByScope.getBuckets())) {
                continue;
            }
            switch (bucketEntriesByScope.getScope()) {
                case SCOPE_PARENT:
                    // Parent-scope buckets are sent without a property set.
                    useCaseAnalyticsClient.createOrReplaceBuckets(bucketEntriesByScope.getBuckets(), intentMk);
                    break;

                case SCOPE_EXCEPTION:
                    // Exception-scope buckets carry the group's own properties.
                    useCaseAnalyticsClient.createOrUpdateBucket(bucketEntriesByScope.getBuckets(), intentMk,
                            bucketEntriesByScope.getProperties());
                    break;

                case SCOPE_EXCLUDE:
                    // On a fresh configuration nothing exists to delete, so excluded buckets are
                    // only counted in the log.
                    logger.info("Excluded buckets: {} for intentMk: {}, at ts: {}", bucketEntriesByScope.getBuckets().size(), intentMk, ts);
                    break;

                default:
                    throw new IllegalArgumentException(String.format("Un supported scope :%s", bucketEntriesByScope.getScope()));
            }
        }
        // The logged size is the number of scope groups, not the number of buckets.
        logger.info("Created configuration for Intent:{} bucketSize: {} at ts: {}", intentDO.getModelKey(),
                bucketsWithProperties.size(), ts);
    }

    /**
     * Deletes the parent configuration only when it exists, but always attempts to delete the
     * impacted-entities record. It returns true unless an exception is thrown.
     */
    public boolean deleteConfiguration(ModelKey intentMk, long ts) throws Exception {
        checkNotNull(intentMk, "Intent modelKey cannot be null");
        if (useCaseAnalyticsClient.parentConfigExists(intentMk)) {
            logger.info("Delete threshold config for intent: {}, ts: {}", intentMk, ts);
            useCaseAnalyticsClient.deleteConfiguration(intentMk);
        }
        deleteImpactedEntities(intentMk, ts);
        return true;
    }

    /**
     * Derives the impacted-entities GUID from the intent key and resolves it to an object id. A
     * null id means no record exists, and nothing is deleted.
     */
    private void deleteImpactedEntities(ModelKey intentMk, long ts) throws Exception {
        String impactedEntityGuid = GuidUtils.getImpactedEntitiesGuid(intentMk);
        Long objId = configStore.getObjectId(intentMk.getCustomerId(), impactedEntityGuid, false).get();
        if (null == objId) {
            logger.info("No impacted entity found for intent: {}. returning", intentMk);
            return;
        }

        // The key combines the intent's customer id, the impacted-entities object type and the
        // resolved id.
        ModelKey impactedEntitiesMk = ModelKey.create(intentMk.getCustomerId(),
                ObjectType.ANA_INTENT_IMPACTED_ENTITIES.getNumber(),
                objId);

        logger.info("Deleting impacted entity: {} for intent: {}", impactedEntitiesMk, intentMk);
        ConfigStoreUtils.delete(intentMk.getCustomerId(), configStore,
                impactedEntitiesMk, BaseCoreEntity.PropertyName._denorm.name(), ts, false);
    }

    /**
     * Always returns true; whether a configuration exists is not checked here.
     */
    public boolean disableConfiguration(ModelKey intentMk) {
        checkNotNull(intentMk, "Intent modelKey cannot be null");
        logger.info("Disable configuration: {}", intentMk);
        useCaseAnalyticsClient.disableConfiguration(intentMk);
        return true;
    }

    /**
     * Always returns true; whether a configuration exists is not checked here.
     */
    public boolean enableConfiguration(ModelKey intentMk) {
        checkNotNull(intentMk, "Intent modelKey cannot be null");
        logger.info("Enable configuration: {}", intentMk);
        useCaseAnalyticsClient.enableConfiguration(intentMk);
        return true;
    }

    /**
     * Requires a non-empty set of keys. It resolves every GUID in one batched lookup, starts one
     * async read per resolved id and waits for all of them. Intents without a record are skipped,
     * and a failed read yields null under successfulAsList and is then filtered out. For example,
     * 3 intents where one has no id and one read fails give a list of 1. Results are not tagged
     * with their intent.
     */
    public List<ImpactedEntities> getImpactedEntitiesForIntents(int cid, Set<ModelKey> intentMks, long time) throws Exception {
        checkArgument(NullOrEmpty.isFalse(intentMks), "Intent modelkeys cannot be null or empty");
        final List<String> intentGuids = intentMks.stream()
                .map(GuidUtils::getImpactedEntitiesGuid).collect(Collectors.toList());
        final Map<String, Long> guid2OidMap = configStore.getObjectIdBatched(cid, intentGuids, false).get();
        final List<ListenableFuture<ImpactedEntities>> impactedEntitiesFutures = new ArrayList<>();
        for (final String intentGuid : intentGuids) {
            final Long oid = guid2OidMap.get(intentGuid);
            if (null == oid) {
                continue;
            }
            // The _VALUE constant is the same number that getNumber() returns in
            // deleteImpactedEntities.
            final ModelKey impactedEntitiesMk = new ModelKey(cid, ObjectType.ANA_INTENT_IMPACTED_ENTITIES_VALUE, oid);
            impactedEntitiesFutures.add(ConfigStoreUtils.retrieveDenormObjectAsync(configStore, impactedEntitiesMk,
                    ImpactedEntities.newBuilder(), time));
        }
        final List<ImpactedEntities> allList = Futures.successfulAsList(impactedEntitiesFutures).get();
        return allList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
