/*
 * Keeps a search index current by reading the config store's change log from saved bookmarks and
 * indexing the versions after them. The change log is split into 210 fixed shards, and each
 * container owns those whose number modulo the container count equals its id. On each pass a
 * container indexes from the oldest token among its own shards and, on success, moves all of them
 * to the one new token. doStart must run first: it reads the limits from policy, has container 0
 * seed missing bookmarks, and builds the ChangeLogIndexerHelper. Abort and lag health states are
 * sent to the health registry and infra events only when they change, as tracked in
 * lastHealthReport.
 */
package com.pelvanix.programs.index;

import com.codahale.metrics.CachedGauge;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.Indexer;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.events.NIInfraEventUtils;
import com.pelvanix.query.IndexSavedSearches;
import com.pelvanix.query.common.EsQueryIndex;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorTypes;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthRegistry;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.common.ConfigurationLoader;
import com.pelvanix.storage.config.ChangeLogESIndexer;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.utils.ChangeLogIndexerHelper;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.constraints.NotNull;

public class TimedConfigIndexerProgram extends BaseSDMProcessor {
    /**
     * Fixed shard count; changing it changes which shards each container owns and how many
     * bookmarks container 0 seeds.
     */
    private static final int NUM_SHARDS = 210;

    /**
     * Largest allowed gap between now and the newest indexed document before INDEXER_LAG is
     * raised; the default is 2*60*60*1000 = 7,200,000 ms.
     */
    private long errorLagThresholdMs;

    private ConfigStore uncachedConfigStore; // does not cache values. We want the data to be as up-to-date as possible.
    private ChangeLogIndexerHelper changeLogIndexerHelper;
    private ServiceHealthRegistry serviceHealthRegistry;

    // We check the last reported errors and only put in a new entry when the state changes. The key is the error
    // code and the value is whether the last status was "healthy"
    private final Map<ServiceErrorCode, Boolean> lastHealthReport = new HashMap<>();

    /**
     * Gauge registered by startLagGauge, tagged with this container's id.
     */
    private static final String LAG_METRIC = PelvanixMetrics.createMetricName("ConfigIndexerHelper", "lag");
    // Count of total number of documents indexed.
    private static final String COUNT_METRIC = PelvanixMetrics.createMetricName(TimedConfigIndexerProgram.class, "indexCount");
    /**
     * Incremented once for each pass whose indexing reports an abort.
     */
    private static final String ABORT_METRIC = PelvanixMetrics.createMetricName(TimedConfigIndexerProgram.class, "abortCount");
    /**
     * When true (the default), one scheduled call starts a repeating background loop; when false,
     * each scheduled call runs one pass itself.
     */
    private boolean runIndexerBackground;
    private int indexerIntervalSec;
    /**
     * Set once the background loop is scheduled, so later scheduled calls return without
     * scheduling it again.
     */
    private AtomicBoolean indexerStarted = new AtomicBoolean();

    /**
     * The shard numbers this container owns, kept in ascending order by the TreeSet.
     */
    private Set<Integer> shards;

    /**
     * In-memory copy of each owned shard's token, filled from the stored bookmark the first time a
     * shard is seen and replaced after each successful pass, so later passes skip the storage
     * read.
     */
    private Map<Integer, ChangeLogIndexerHelper.ChangeLogToken> changeLogTokenMap = new HashMap<>();


    @Override
    protected boolean doStart() {
        final boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        ESIndexerConfig esConfig = new ConfigurationLoader().getESConfig();
        // Uses the container id and container count from the base processor; see getShards for the
        // split.
        shards = getShards(containerId, containerCount);
        logger.info("NUM_SHARDS: {}, containerId: {}, maxInstances: {}, indexerThreads: {}, sdmProcessorInstanceId: {}, shards: {}",
                NUM_SHARDS, containerId, containerCount, esConfig.getIndexerThreads(), sdmProcessorInstanceId, shards);


        errorLagThresholdMs = getPolicyValue(IPolicyManager.PROPERTY.INDEXER_ERROR_LAG_THRESHOLD_MILLIS.value, 2 * 60 * 60 * 1000L);
        // The policy value is read as a long and narrowed to int.
        int maxVersionCount = (int) getPolicyValue(IPolicyManager.PROPERTY.INDEXER_MAX_VERSION_COUNT.value, 100000L);
        // The default is 25*1024*1024 = 26,214,400 bytes; the batch-bytes default below is
        // 10,485,760 bytes.
        long maxConfigLength = getPolicyValue(IPolicyManager.PROPERTY.INDEXER_MAX_VALUE_LENGTH.value, 25 * 1024 * 1024L);
        long batchThresholdBytes = getPolicyValue(IPolicyManager.PROPERTY.INDEXER_BATCH_THRESHOLD_BYTES.value, 10 * 1024 * 1024L);
        long batchThresholdCount = getPolicyValue(IPolicyManager.PROPERTY.INDEXER_BATCH_THRESHOLD_COUNT.value, 1000L);
        runIndexerBackground = getPolicyValue(IPolicyManager.PROPERTY.INDEXER_RUN_IN_BACKGROUND.value, true);
        indexerIntervalSec = (int) getPolicyValue(IPolicyManager.PROPERTY.INDEXER_INTERVAL_SEC.value, 10L);

        // Sized to the configured indexer thread count and handed to the helper for running
        // batches.
        final ListeningExecutorService batchExecutor = PelvanixExecutors.instance().newFixedSizeExecutor(esConfig.getIndexerThreads(),
                "indexer-batch-exec");

        logger.info("errorLagThresholdMs: {}", errorLagThresholdMs);
        logger.info("maxVersionCount: {}", maxVersionCount);
        logger.info("maxConfigLength: {}", maxConfigLength);

        final ChangeLogESIndexer changeLogIndexer = ConfigIndexerFactory.getOrCreateChangeLogIndexer(this.configStore);

        try {
            this.uncachedConfigStore = ConfigStoreFactory.getInstance().getOrCreateUncachedStore(this.configStoreType);
            this.serviceHealthRegistry = ServiceHealthRegistry.instance(this.uncachedConfigStore, ServiceHealthRegistry.getDefaultTypes());

            // Put in an initial bookmark before the indexer starts up.

            byte[] initialToken = this.configStore.getOldestChangeOffset().get();
            // The oldest offset still in the change log, so newly seeded shards start by indexing
            // the whole retained log.
            logger.info("Creating changeLog bookmark token: {}", ChangeLogIndexerHelper.bytesToHex(initialToken));

            // Only container 0 creates the initial bookmarks for all shards.
            if (this.containerId == 0) {
                // Shard 0's bookmark is the marker that seeding took place, and it is saved only
                // after all the other shards; if seeding stops partway, shard 0 is still missing
                // and the next start of container 0 seeds every shard again.
                Indexer.ChangeLogBookmark changeLogBookmark = ChangeLogIndexerHelper.getBookmark(uncachedConfigStore, 0);
                if (changeLogBookmark == null) {
                    for (int shardId = 1; shardId < NUM_SHARDS; shardId++) {
                        // Seeded bookmarks carry a createdAt of 0.
                        ChangeLogIndexerHelper.saveBookmark(uncachedConfigStore, shardId, initialToken, 0L);
                    }
                    ChangeLogIndexerHelper.saveBookmark(uncachedConfigStore, 0, initialToken, 0L);
                }
            }
        } catch (Exception e) {
            // Guava's propagate rethrows a runtime exception as is and wraps a checked one, so a
            // failure here fails startup instead of returning false.
            Throwables.propagate(e);
        }


        changeLogIndexerHelper = new ChangeLogIndexerHelper(dataModel, uncachedConfigStore, configStore, changeLogIndexer,
                batchExecutor, maxVersionCount, maxConfigLength, batchThresholdBytes, batchThresholdCount, esConfig.getIndexerThreads(), containerId,
                shards);

        // Initialize callback for saved search("pins")
        EsQueryIndex queryIndex = EsQueryIndex.instance(this.esClient);
        // The callback is registered under PIN's object-type number.
        changeLogIndexerHelper.addCallback(ObjectType.PIN.getNumber(), new IndexSavedSearches(queryIndex, esClient));

        return true;
    }


    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // Background mode is off, so this scheduled call runs one indexing pass and waits for it.
        if (!runIndexerBackground) {
            logger.info("Running indexer as samza program");
            return execute();
        }

        if (indexerStarted.get()) {
            return Optional.absent();
        }
        logger.info("Starting indexer in the background");

        // A single-thread executor with fixed delay keeps passes from overlapping and waits
        // indexerIntervalSec after each pass ends; catching inside the task matters because a
        // scheduled task that throws is not run again.
        PelvanixExecutors.instance().getScheduledExecutor(1, "indexer-background-exec-" + containerId).scheduleWithFixedDelay(
                () -> {
                    try {
                        execute();
                    } catch (Exception e) {
                        logger.error("Exception caught: ", e);
                    }
                }, 0, indexerIntervalSec, TimeUnit.SECONDS
        );
        indexerStarted.set(true);
        // The lag gauge is registered only here, so it exists only in background mode.
        startLagGauge();
        return Optional.absent();
    }

    /**
     * Assigns shard i to the node where i % maxInstances == nodeId; for example, with 3 instances
     * node 1 gets 1, 4, 7 … 208, which is 70 of the 210 shards. maxInstances must be positive,
     * because % by zero throws ArithmeticException.
     */
    private static Set<Integer> getShards(Integer nodeId, int maxInstances) {
            Set<Integer> result = new TreeSet<>();
            for (int i = 0; i < NUM_SHARDS; i++) {
                if (nodeId == (i % maxInstances)) {
                    result.add(i);
                }
            }
            return result;
    }

    public Optional<ImmutableList<SelfDescribingMessageDO>> execute() throws Exception {
        return executeChangeLogIndexer();
    }

    public Optional<ImmutableList<SelfDescribingMessageDO>> executeChangeLogIndexer() throws Exception {
        try {
            long now = Clock.instance().getCurrentTimeMillis();

            byte[] minToken = null;
            long minTokenCreatedAt = Long.MAX_VALUE;
            for (int shardId : shards) {
                ChangeLogIndexerHelper.ChangeLogToken changeLogToken;
                // A shard with no stored bookmark throws here, and the catch below reports the
                // pass as aborted.
                if (!changeLogTokenMap.containsKey(shardId)) {
                    Indexer.ChangeLogBookmark bookmarkObj = ChangeLogIndexerHelper.getBookmark(uncachedConfigStore, shardId);
                    if (bookmarkObj == null) {
                        throw new RuntimeException("Bookmark object is null");
                    }
                    long createdAt = bookmarkObj.getCreatedAt();
                    byte[] token = bookmarkObj.getToken().toByteArray();
                    changeLogTokenMap.put(shardId, new ChangeLogIndexerHelper.ChangeLogToken(token, createdAt));
                }
                changeLogToken = changeLogTokenMap.get(shardId);
                long createdAt = changeLogToken.createdAt;
                byte[] token = changeLogToken.token;
                // Skips a shard whose token is not older than the current minimum, so a tie keeps
                // the first shard found; this leaves minToken as the oldest position among the
                // owned shards.
                if (minToken != null && this.configStore.changeOffsetComparator().compare(minToken, token) <= 0) {
                    // we already found a minToken that is older than this shard
                    continue;
                }
                minToken = token;
                minTokenCreatedAt = createdAt;
            }

            // Seeded bookmarks have createdAt 0, so the first pass reports a lag equal to the
            // current epoch milliseconds.
            long lag = Clock.instance().getCurrentTimeMillis() - minTokenCreatedAt;
            // With no owned shards, minToken stays null and requireNonNull throws, which the catch
            // below reports as an abort.
            logger.info("Started indexing, containerId={}, bookmark={}, now={}, lag={}, minToken: {}",
                    containerId, minTokenCreatedAt, now, lag, ChangeLogIndexerHelper.bytesToHex(Objects.requireNonNull(minToken)));
            ChangeLogIndexerHelper.Result result = changeLogIndexerHelper.indexVersionsAfter(minToken, minTokenCreatedAt);
            // On abort, neither the stored bookmarks nor the cached tokens move, so the next pass
            // retries from the same token.
            if (result.aborted) {
                // don't update the bookmark and report a service error
                setServiceError(ServiceErrorCode.INDEXING_ABORTED, getIndexAbortDescription(result.abortMessage));
                PelvanixMetrics.getCounter(0, ABORT_METRIC).inc();
                logger.info("Aborted indexing, containerId={}, token={}, lag={}",
                        containerId,
                        ChangeLogIndexerHelper.bytesToHex(minToken),
                        (now - minTokenCreatedAt));
            } else {
                // advance the bookmark
                clearServiceError(ServiceErrorCode.INDEXING_ABORTED);
                ChangeLogIndexerHelper.ChangeLogToken changeLogToken = result.changeLogToken;
                PelvanixMetrics.counter(COUNT_METRIC, PelvanixMetrics.DD_REPORTER)
                        .inc(result.indexed);

                byte[] newToken = changeLogToken.token;
                long newTs = changeLogToken.createdAt;
                logger.info(
                        "Done indexing, containerId={}, indexed docs={}, old tokenCreatedAt={}, new tokenCreatedAt={}, old token={}, new token={}, advancedBy={}, lag={}, now={}",
                        containerId,
                        result.indexed,
                        minTokenCreatedAt,
                        newTs,
                        ChangeLogIndexerHelper.bytesToHex(minToken),
                        ChangeLogIndexerHelper.bytesToHex(newToken),
                        newTs - minTokenCreatedAt,
                        now - newTs,
                        now);
                // Every owned shard moves to the same token, because indexing from the oldest
                // position also covered the ranges of the shards that were further ahead.
                for (int shardId : shards) {
                    ChangeLogIndexerHelper.saveBookmark(uncachedConfigStore, shardId, newToken, newTs);
                    changeLogTokenMap.put(shardId, changeLogToken);
                }
            }

            // Only container 0 reports the indexer lag error.
            if (this.containerId == 0) {
                // Only container 0 checks lag, so the INDEXER_LAG state is reported once and not
                // once per container.
                updateLagError();
            }
        } catch (Exception e) {
            logger.error("Failed indexing, Setting indexer abort error", e);
            // Any failure in the pass, including a missing bookmark, is reported as an abort, and
            // the cached tokens stay as they were.
            setServiceError(ServiceErrorCode.INDEXING_ABORTED, getIndexAbortDescription(ChangeLogIndexerHelper.getIndexingAbortMessage(e)));
        }

        return Optional.absent();
    }

    /**
     * Compares now with the newest indexed document time from the cached store; for example, with
     * the 7,200,000 ms default, a document indexed three hours ago gives 10,800,000 ms and raises
     * the error.
     */
    private void updateLagError() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        long latestIndexedDocTs = IndexOpsHelper.getLatestIndexedDocTs(configStore);

        if (now - latestIndexedDocTs > errorLagThresholdMs) {
            logger.info("Setting indexer lag error, now={}, latestIndexedDocTs={}, lag={}, errorLagThresholdMs={}",
                    now, latestIndexedDocTs, now - latestIndexedDocTs, errorLagThresholdMs);
            setServiceError(ServiceErrorCode.INDEXER_LAG, null);
        } else {
            // if none of the errors are set, ensure that they are cleared.
            clearServiceError(ServiceErrorCode.INDEXER_LAG);
        }
    }

    /**
     * Takes the registered description for an INDEXING_ABORTED indexer error and adds the message
     * as its argKey argument for localization.
     */
    private String getIndexAbortDescription(String msg) {
        ServiceErrorTypes.ErrorType errorType = this.serviceHealthRegistry.getErrorType(ServiceType.INDEXER, ServiceErrorCode.INDEXING_ABORTED);
        return I18nUtil.getJsonKey(errorType.getDescription(), "argKey:" + msg);
    }

    /**
     * Writes to the registry and the infra events only on a change to failing, that is, with no
     * prior report or a healthy one; while the error stays set, later messages are not recorded.
     */
    private void setServiceError(ServiceErrorCode errorCode, String msg) throws Exception {
        if (!lastHealthReport.containsKey(errorCode) || lastHealthReport.get(errorCode)) {
            // we were in a good state before
            logger.info("Setting {} error", errorCode);
            serviceHealthRegistry.set(ServiceType.INDEXER, "", errorCode, 0, null,
                    msg, null
            );
            NIInfraEventUtils.setInfraEvent(0, errorCode, msg, "", null, null, this.configStore, ServiceType.INDEXER);
            lastHealthReport.put(errorCode, false);
        }
    }

    private void clearServiceError(@NotNull ServiceErrorCode errorCode) throws Exception {
        // An absent entry also counts as failing, so the first healthy pass after startup always
        // clears once and removes any error left behind by an earlier process.
        if (!lastHealthReport.containsKey(errorCode) || lastHealthReport.get(errorCode) == false) {
            // we were in a bad state before
            logger.info("Clearing {} error", errorCode);
            serviceHealthRegistry.clear(ServiceType.INDEXER, "", errorCode, 0, null
            );
            NIInfraEventUtils.clearInfraEvent(0, errorCode, null, null, this.configStore);
            lastHealthReport.put(errorCode, true);
        }
    }

    /**
     * Reads a system-level value (customer 0) from the POLICY namespace, passing the given default
     * to the policy manager.
     */
    public long getPolicyValue(String name, long defaultValue) {
        return policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.POLICY.value,
                name, defaultValue);
    }

    public boolean getPolicyValue(String name, boolean defaultValue) {
        return policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.POLICY.value,
                name, defaultValue);
    }

    /**
     * The gauge recomputes at most every five minutes, measuring lag over this container's shards
     * only; -1 means no timestamp, a zero timestamp, or a failed lookup.
     */
    public void startLagGauge() {
        PelvanixMetrics.gauge(LAG_METRIC, new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            protected Long loadValue() {
                try {
                    Long latestIndexedDocTs = ChangeLogIndexerHelper.getLatestIndexedDocTs(uncachedConfigStore, shards);
                    if (latestIndexedDocTs == null || latestIndexedDocTs == 0) {
                        return -1L;
                    }
                    return Clock.instance().getCurrentTimeMillis() - latestIndexedDocTs;
                } catch (Exception e) {
                    return -1L;
                }
            }
        }, PelvanixMetrics.DD_REPORTER, new String[]{"containerid", String.valueOf(containerId)});
    }

}
