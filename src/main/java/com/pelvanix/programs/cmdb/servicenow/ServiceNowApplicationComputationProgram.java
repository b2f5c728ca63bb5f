/*
 * Turns AppComputation messages into discovered-application updates and, when entity locks are
 * busy, into a retry message. Each payload is parsed and normalised into per-application compute
 * entities. For each one, the ServiceNow application and its manager are loaded, and the manager's
 * graph configuration is fetched from a versioned cache. Tier membership is then either traversed
 * or restored from an earlier attempt, and the tiers are handed to
 * ServiceNowApplicationCreationProgram. The caches built in doStart and the session field replaced
 * at the start of every execute call are shared state: the traversal and discovered-app helpers
 * read them, so doStart and execute must run first.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.codahale.metrics.Counter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimaps;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.model.cmdb.servicenow.ComputeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppComputeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.ServiceNowCMDBGraphConfigCache;
import com.pelvanix.model.vrni.datasource.ServiceNowDataSource;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.CMDBGraphTraversalResult;
import com.pelvanix.programs.cmdb.DiscoveredAppProgramConstants;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceNow application computation program processes AppComputation SDM messages.
 * A graph traversal algorithm is executed to calculate the members of each tier of a ServiceNow Application.
 * In this program we also create the Discovered Application entity for each ServiceNow Application.
 */
public class ServiceNowApplicationComputationProgram extends BaseSDMProcessor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private ISession session;
    /**
     * Property name passed to every session.get so entities are read through their canonical
     * property.
     */
    private static String CANONICAL_PROPERTY = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Maps a customer VC UUID to the value returned by ServiceNowProgramUtils.fetchVCGuid; it is
     * handed to every graph traversal so repeated lookups are served from memory.
     */
    private LoadingCache<String, Optional<String>> vcUUIDCache;
    /**
     * Keyed by getGraphCacheKey(customerId, managerGuid); each value is a base64 string that
     * fetchCMDBConfiguration decodes into a versioned ServiceNowCMDBGraphConfigCache.
     */
    private LoadingCache<String, Optional<String>> graphConfigCache;

    @Override
    protected boolean doStart() {
        // Entries expire a fixed number of minutes after being written, so a later lookup reloads
        // them. The loader opens its own init-time session at the current clock time rather than
        // using the per-message session field.
        vcUUIDCache = CacheBuilder.newBuilder()
                .maximumSize(DiscoveredAppProgramConstants.CACHE_SIZE)
                .expireAfterWrite(DiscoveredAppProgramConstants.CACHE_TIMEOUT, TimeUnit.MINUTES)
                .build(
                    new CacheLoader<String, Optional<String>>() {
                        @Override
                        public Optional<String> load(String custmerVcUuid) {
                            return ServiceNowProgramUtils.fetchVCGuid(
                                    custmerVcUuid,
                                    SessionFactory.getInstance().getInitTimeSession(
                                            configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue),
                                            logger);
                        }
                    }
        );

        // Bounded and time-expiring as well; fetchCMDBConfiguration can also force a reload when
        // the data source version moves ahead of the cached one.
        graphConfigCache = CacheBuilder.newBuilder()
                .maximumSize(DiscoveredAppProgramConstants.GRAPH_CONFIG_CACHE_SIZE)
                .expireAfterWrite(DiscoveredAppProgramConstants.GRAPH_CONFIG_CACHE_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Optional<String>>() {
                            @Override
                            public Optional<String> load(String customerManagerGuid) {
                                return ServiceNowProgramUtils.fetchGraphConfiguration(
                                        customerManagerGuid,
                                        configStore,
                                        logger);
                            }
                        }
                );
        new SearchUtils(this.dataModel, this.schema, this.configStore, this.metricStore, this.esClient, true, true);
        return true;
    }

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("ServiceNowApplicationComputationProgram Embedded Message Type {} source {}",
                inputSDM.getType(), inputSDM.getSourceId());
        // The session is built at the message's own timestamp, so every read during this call sees
        // state as of that time, and the traversal and creation helpers reuse this same session.
        long currentTime = inputSDM.getTimestamp();
        session = SessionFactory.getInstance().getInitTimeSession(
                configStore, dataModel, currentTime, changeEventQueue);
        int customerId = inputSDM.getCustomerId();
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // Collects "[key-name]" tags of applications deferred because of lock contention; it is
        // used only in the log message after the loop.
        String appsToRetry = "";
        int retryCount = DiscoveredApplicationUtils.getRetryCount(inputSDM);
        // The output builder keeps the input message's fields but none of its payloads. Payloads
        // are added back only for compute entities that must be retried, so the builder becomes
        // the retry message.
        SelfDescribingMessageDO.Builder outputSDMBuilder = inputSDM.toBuilder();
        outputSDMBuilder.clearPayloads();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            try {
                ServiceNowAppComputeEntity input = ServiceNowProgramUtils.parseAppComputationEntity(payload);
                // Legacy application keys are converted into compute entities, so the loop below
                // sees only compute entities.
                ServiceNowAppComputeEntity appComputeEntity = getAppComputeEntity(input);
                ServiceNowAppComputeEntity.Builder appComputeEntityOut = appComputeEntity.toBuilder();
                // Compute entities are re-added to this copy only when they fail with
                // CONCURRENT_ACCESS; the copy's other fields stay as they arrived.
                appComputeEntityOut.clearComputeEntity();
                for (ComputeEntity computeEntity : appComputeEntity.getComputeEntityList()) {
                    // Holds the SDMs produced by this entity's traversal, so they can be published
                    // or carried into a retry payload.
                    List<SelfDescribingMessageDO> computeEntitySdms = new ArrayList<>();
                    ModelKey appModelKey = ModelKey.create(computeEntity.getApplication());
                    ServiceNowEntity snowApplication = (ServiceNowEntity) this.session.get(appModelKey, CANONICAL_PROPERTY).get();
                    // A missing entry point aborts the whole payload; the outer catch rethrows, so
                    // no output from this call is returned.
                    if (snowApplication == null) {
                        throw new RuntimeException("Application entry point is not found " + appModelKey);
                    }
                    ServiceNowManager managerEntity = (ServiceNowManager) this.session.get(snowApplication.getManager().getModelKey(),
                            CANONICAL_PROPERTY).get();
                    logger.info("ServiceNowApplicationComputationProgram for {} - {}, Manager for entryPoint: {}, retry: {}",
                            appModelKey, snowApplication.getName(), managerEntity.getObjectGuid(), retryCount);
                    CMDBGraphConfiguration graphConfiguration = fetchCMDBConfiguration(customerId, managerEntity.getObjectGuid());
                    ServiceNowCMDBGraphTraversal cmdbGraphTraversal = getSMDBGraphTraversal(graphConfiguration, customerId);
                    // On retry reuse the tiers computed in the previous attempt, otherwise traverse the graph
                    ImmutableMap<String, Set<ModelKey>> computedTiers;
                    // Stored tiers are reused only on a retry (retryCount non-zero), which skips a
                    // second traversal whose result could differ from the one the failed save was
                    // based on.
                    if(computeEntity.getComputedTiersList() != null && retryCount != 0){
                        logger.info("Retrying app save for app {}-{}",
                                snowApplication.getModelKey(), snowApplication.getName());
                        // Rebuilds tier name to member keys from the stored protos; if two stored
                        // tiers share a name, the later one replaces the earlier.
                        Map copyTiers = new HashMap<String, Set<ModelKey>>();
                        computeEntity.getComputedTiersList().stream().forEach( tier -> {
                            Set<ModelKey> mks = tier.getMembersList().stream().map(mk -> ModelKey.create(mk)).collect(Collectors.toSet());
                            copyTiers.put(tier.getTierName(),mks);
                        });
                        computedTiers = ImmutableMap.copyOf(copyTiers);
                    }else{
                        // The traversal returns a tier multimap plus SDMs to publish;
                        // Multimaps.asMap exposes each tier's members as a set, which is copied
                        // into an immutable map.
                        CMDBGraphTraversalResult computedData = cmdbGraphTraversal.traverse(snowApplication);
                        computedTiers = ImmutableMap.copyOf(Multimaps.asMap(computedData.getComputedTierMap()));
                        computeEntitySdms.addAll(computedData.getSdmsToPublish());
                    }

                    try {
                        List<SelfDescribingMessageDO> appChangeSdms = createOrModifyDiscoveredApplication(snowApplication, computedTiers, managerEntity,
                                graphConfiguration);
                        sdms.addAll(appChangeSdms);
                        // SDMs carried in the compute entity (stored on an earlier retry) take
                        // precedence. On a retry that reuses tiers, computeEntitySdms is empty, so
                        // the stored list is the only source.
                        sdms.addAll(!computeEntity.getSmdsList().isEmpty() ? computeEntity.getSmdsList() : computeEntitySdms);
                    } catch (ArkinEntityException ex) {
                        // Only lock contention is retried: the tiers and SDMs are saved into the
                        // output payload. Any other error code propagates and fails the message.
                        if (ex.getErrorCode() == ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS) {
                            addComputeEntityToRetrySDM(computedTiers, computeEntity, computeEntitySdms, appComputeEntityOut);
                            appsToRetry += "[" + appModelKey.getKey() + "-" + snowApplication.getName() + "]";
                        } else  throw ex;
                    }
                }
                // A payload is re-emitted only if at least one of its compute entities was
                // deferred, serialised as JSON bytes of the rebuilt entity.
                if (!appComputeEntityOut.getComputeEntityList().isEmpty())
                    outputSDMBuilder.addPayloads(ByteString.copyFrom(JsonFormat.printToString(appComputeEntityOut.build()).getBytes()));
            } catch (Exception e) {
                // Any failure in one payload aborts the whole call, discarding SDMs already
                // gathered from earlier payloads.
                String msg = String.format("Error in ServiceNow App Computation: [%s] ", e);
                logger.error(msg);
                throw Throwables.propagate(e);
            }
        }
        try {
            // Non-empty payloads mean at least one application hit lock contention. The failure is
            // logged and counted for this retry number even when no retry follows.
            if (!outputSDMBuilder.getPayloadsList().isEmpty()) {
                boolean shouldRetry = DiscoveredApplicationUtils.shouldRetry(this.configStore, inputSDM, retryCount);
                logger.error(String.format("Failed to update CI for %s - %s due to unavailability of lock on retry %s, shouldRetry %s",
                        appsToRetry, "", retryCount, shouldRetry));
                Counter counter = DiscoveredApplicationUtils.getUpdateCIFailMetric(DiscoveredApplicationUtils.OperationSource.SERVICE_NOW,
                        AppUpdateUtils.Operation.UPDATE,retryCount);
                counter.inc();
                // When the retry limit is reached, the deferred applications are dropped from the
                // output and only the log and counter record them.
                if (shouldRetry) {
                    DiscoveredApplicationUtils.addRetryCountToSdm(retryCount, outputSDMBuilder);
                    sdms.add(outputSDMBuilder.build());
                }
            }
        } catch (Exception e) {
            String msg = String.format("Error in ServiceNow App Computation: [%s] ", e);
            logger.error(msg);
            throw Throwables.propagate(e);
        }
        // The output holds discovered-app change SDMs, the traversal SDMs, and at most one retry
        // message.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Reads the session field, so it is only valid after execute has set it. The traversal stack
     * length is looked up per customer in the config store.
     */
    public ServiceNowCMDBGraphTraversal getSMDBGraphTraversal(CMDBGraphConfiguration graphConfiguration, int customerId) throws Exception {
        return new ServiceNowCMDBGraphTraversal(this.session, graphConfiguration,
                ServiceNowProgramUtils.getCMDBGraphTraversalStackLength(this.configStore, customerId), vcUUIDCache);
    }

    /**
     * Packs a deferred compute entity into the retry payload so the next attempt can reuse this
     * attempt's work instead of traversing again.
     */
    private void addComputeEntityToRetrySDM(
            Map<String, Set<ModelKey>> computedTiers,
            ComputeEntity computeEntity,
            List<SelfDescribingMessageDO> computeEntitySdms,
            ServiceNowAppComputeEntity.Builder appComputeEntityOut){

        ComputeEntity.Builder newComputeEntity = computeEntity.toBuilder();
        // Tiers are written only when the entity has none yet, so an entity that is retried
        // several times keeps the tiers computed on its first attempt.
        if(computeEntity.getComputedTiersList() == null || computeEntity.getComputedTiersList().isEmpty()) {
            logger.info("computeEntity.getComputedTiersList() is empty");
            Set<ComputeEntity.ComputedTier> tiers = new HashSet<>();
            for (Map.Entry<String, Set<ModelKey>> entry : computedTiers.entrySet()) {
                Set<ModelKeyProto> mks = entry.getValue().stream().map(mk -> mk.toMkProto()).collect(Collectors.toSet());
                logger.info("mks : {} ", mks.size());
                tiers.add(ComputeEntity.ComputedTier.newBuilder()
                        .setTierName(entry.getKey())
                        .addAllMembers(mks)
                        .build());
            }
            newComputeEntity.addAllComputedTiers(tiers);
        }
        // SDMs are likewise attached only once; on later retries the list stored earlier is kept
        // and computeEntitySdms, which is then empty, is ignored.
        if(newComputeEntity.getSmdsList().isEmpty()){
            newComputeEntity.addAllSmds(computeEntitySdms);
        }
        appComputeEntityOut.addComputeEntity(newComputeEntity.build());
    }

    /**
     * Returns at most one SDM, which announces a new or changed link between the ServiceNow
     * application and its discovered application.
     */
    public @VisibleForTesting List<SelfDescribingMessageDO> createOrModifyDiscoveredApplication(ServiceNowEntity snowApplication,
                                                                                                ImmutableMap<String, Set<ModelKey>> computedTiers,
                                                                                                ServiceNowManager managerEntity,
                                                                                                CMDBGraphConfiguration graphConfiguration) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        ArkinGroup existingDiscoveredApp;
        try{
            logger.info("APP : {} - {}, computedTiers : {}",
                    snowApplication.getName(), snowApplication.getModelKey(), new ObjectMapper().writeValueAsString(computedTiers));
            // The existing discovered app is read as a denormalised ArkinGroup at the session's
            // init time, matching the time of the other reads in this call.
            Reference existingDiscoveredAppRef = snowApplication.getDiscoveredApplication();
            existingDiscoveredApp = null;
            if(existingDiscoveredAppRef != null) {
                // Fetch denorm
                existingDiscoveredApp = (ArkinGroup)
                        ConfigStoreUtils.retrieveDenormObjectAsync(configStore,
                                existingDiscoveredAppRef.getModelKey(),
                                ArkinGroup.newBuilder(),
                                session.getSessionInitTime()).get();

                // A failed denorm fetch is not fatal; the creation program is called with a null
                // existing app.
                if (existingDiscoveredApp == null) {
                    // log and continue
                    logger.warn("Couldn't fetch the discovered App data: {}", existingDiscoveredAppRef.getModelKey());
                }
            }
            // A creation program is built per call, because it is bound to this application, its
            // manager, the current session and the graph configuration.
            ServiceNowApplicationCreationProgram applicationCreationProgram =
                    new ServiceNowApplicationCreationProgram(snowApplication,
                            managerEntity,
                            session, graphConfiguration, policyManager);
            ArkinGroup computedDiscoveredApp = applicationCreationProgram.createOrModifyDiscoveredApplication(
                    existingDiscoveredApp,
                    snowApplication,
                    computedTiers);

            if (computedDiscoveredApp != null) {
                ModelKey computedSuggestedAppKey = ModelKey.create(computedDiscoveredApp.getModelKey());
                // The change SDM is emitted only if no app was linked before or the computed key
                // differs from the linked one. Example: linked key K and computed key K produce no
                // SDM; linked K and computed K2 produce one.
                if(existingDiscoveredAppRef == null ||
                        !existingDiscoveredAppRef.getModelKey().equals(computedSuggestedAppKey))
                    sdms.add(ServiceNowProgramUtils.generateDiscoveredAppChangeSDM(snowApplication, computedSuggestedAppKey, this.getClass().getCanonicalName()));
            }
        }catch (Exception e){
            // ArkinEntityException is unchecked (execute catches it from this method, which
            // declares nothing), and Throwables.propagate rethrows unchecked exceptions unchanged.
            // CONCURRENT_ACCESS therefore still reaches execute's retry branch.
            logger.error("Error in createOrModifyDiscoveredApplication", e);
            throw Throwables.propagate(e);
        }
        return sdms;
    }

    /**
     * Example: an input listing applications A and B with no compute entities returns two compute
     * entities, one for A and one for B, with only the application set. Any compute entities
     * already present stay ahead of the new ones.
     */
    public @VisibleForTesting ServiceNowAppComputeEntity getAppComputeEntity(ServiceNowAppComputeEntity appComputeEntity) {
        // With no legacy application keys the input is returned unchanged.
        if (appComputeEntity.getApplicationList().isEmpty()) {
            return appComputeEntity;
        }
        ServiceNowAppComputeEntity.Builder inputBuilder = appComputeEntity.toBuilder();
        for (ModelKeyProto mkProto : inputBuilder.getApplicationList()) {
            inputBuilder.addComputeEntity(ComputeEntity.newBuilder()
                    .setApplication(mkProto)
                    .build());
        }
        // Clearing the list prevents the same applications from being expanded again if the result
        // is normalised a second time.
        inputBuilder.clearApplication();
        return inputBuilder.build();
    }

    protected @VisibleForTesting CMDBGraphConfiguration fetchCMDBConfiguration(int customerId, String managerGuid) throws Exception {

        String cacheKey = ServiceNowProgramUtils.getGraphCacheKey(customerId, managerGuid);
        // The Guava Optional's get throws if the loader produced no configuration, so a missing
        // configuration fails the call.
        ServiceNowCMDBGraphConfigCache cachedValue = ServiceNowCMDBGraphConfigCache.parseFrom(
                BaseEncoding.base64().decode(graphConfigCache.get(cacheKey).get()));
        ConfigStore.ValueWithVersion<ServiceNowDataSource> dataSource = ServiceNowProgramUtils.
                getServiceNowDataSourceWithVersion(this.configStore, customerId, managerGuid);

        // With no data source there is no version to compare against, so whatever is cached is
        // used as is.
        if (dataSource == null || dataSource.value == null) {
            logger.warn("ServiceNow dataSource null for guid: {}. Using cached graph config", managerGuid);
            return cachedValue.getConfiguration();
        }

        // Example: cached version 3 and data source version 4 trigger a refresh, and the freshly
        // loaded value is decoded and returned. Equal or newer cached versions are used without
        // reloading.
        if (cachedValue.getVersion() < dataSource.version) {
            logger.info("Reloading cache due to ServiceNow data source update");
            // For a LoadingCache whose loader does not override reload, refresh loads the value
            // synchronously, so the following get sees the new entry.
            graphConfigCache.refresh(cacheKey);
            cachedValue = ServiceNowCMDBGraphConfigCache.parseFrom(
                    BaseEncoding.base64().decode(graphConfigCache.get(cacheKey).get()));
        }

        return cachedValue.getConfiguration();
    }
}
