package com.pelvanix.storage.flowstore;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The store of flows, read in batches by flow requests (see FlowProviderViaQuery): the flow
 * objects (object type FLOW_INFO) of the config store, each at the time its request names.
 */
public class FlowStore {

    /** How many flows one process() call gets. */
    public static final int BATCH_SIZE = 1000;
    /** How many batches make a wave, whose results endWave() gets together. */
    public static final int WAVE_SIZE = 4;

    private static final ConcurrentMap<String, FlowStore> instances = new ConcurrentHashMap<>();

    private final ConfigStore configStore;
    private final Config config;
    private final ConcurrentMap<Integer, FlowStoreCache> caches = new ConcurrentHashMap<>();

    public FlowStore(ConfigStore configStore) {
        this(configStore, getDefaultConfig());
    }

    public FlowStore(ConfigStore configStore, Config config) {
        this.configStore = configStore;
        this.config = config;
    }

    /**
     * @param flowProvider where the users of the store get their flow requests from; the store
     *                     reads each flow by its request, so it runs no query of its own
     * @param name         the user the store is kept for
     * @return the one store of the name; the store and config of the name's first call hold
     */
    public static FlowStore instance(ConfigStore configStore, com.pelvanix.query.FlowProviderViaQuery flowProvider,
                                     Config config, String name) {
        return instances.computeIfAbsent(name, n -> new FlowStore(configStore, config));
    }

    /** @return the config of a store nobody configured: the sizes of the endpoint IP cache */
    public static Config getDefaultConfig() {
        return new Config(TimeUnit.MINUTES.toMillis(10), 100_000);
    }

    /** @return the customer's cache of what the flow enrichment reads from the config store */
    public FlowStoreCache getCache(int customerId) {
        return caches.computeIfAbsent(customerId, cid -> new FlowStoreCache(cid, configStore, config));
    }

    /**
     * @param requests flow requests: the flow object's id, then the time of the version, per flow
     * @return the customer's flows of the requests, in request order; flows the store does not hold
     * at their time are left out
     */
    public ListenableFuture<Iterable<MinFlowInfo>> getFlows(int customerId, long[] requests) {
        List<MinFlowInfo> flows = new ArrayList<>();
        for (int i = 0; i + 1 < requests.length; i += 2) {
            MinFlowInfo flow = getFlow(customerId, requests[i], requests[i + 1]);
            if (flow != null) {
                flows.add(flow);
            }
        }
        return Futures.immediateFuture(flows);
    }

    private MinFlowInfo getFlow(int customerId, long oid, long ts) {
        ModelKey flowMk = new ModelKey(customerId, ObjectType.FLOW_INFO.getNumber(), oid);
        // the flow program stores a flow as its denormalized form
        FlowInfoDO flow = Futures.getUnchecked(ConfigStoreUtils.<FlowInfoDO>retrieveDenormObjectAsync(configStore, flowMk,
                FlowInfoDO.newBuilder(), ts));
        return flow == null ? null : MinFlowInfo.of(customerId, oid, ts, new FlowDocument(flowMk, flow));
    }

    /**
     * Runs the processor over the customer's flows of the requests (see getFlows) that pass the
     * filter (all with a null filter), at most maxFlows of them (all when negative): BATCH_SIZE
     * flows a process() call, and endWave() after every WAVE_SIZE batches and after the last.
     */
    public <T> RequestSummary processFlows(int customerId, long[] requests, ConcurrentProcessor<T> processor,
                                           Predicate<MinFlowInfo> filter, long maxFlows) {
        long start = System.currentTimeMillis();
        long processingMs = 0;
        long count = 0;
        List<MinFlowInfo> batch = new ArrayList<>();
        List<T> wave = new ArrayList<>();
        for (int i = 0; i + 1 < requests.length && (maxFlows < 0 || count < maxFlows); i += 2) {
            MinFlowInfo flow = getFlow(customerId, requests[i], requests[i + 1]);
            if (flow == null || (filter != null && !filter.test(flow))) {
                continue;
            }
            batch.add(flow);
            count++;
            if (batch.size() == BATCH_SIZE) {
                long t = System.currentTimeMillis();
                wave.add(processor.process(batch));
                batch = new ArrayList<>();
                if (wave.size() == WAVE_SIZE) {
                    processor.endWave(wave);
                    wave = new ArrayList<>();
                }
                processingMs += System.currentTimeMillis() - t;
            }
        }
        long t = System.currentTimeMillis();
        if (!batch.isEmpty()) {
            wave.add(processor.process(batch));
        }
        if (!wave.isEmpty()) {
            processor.endWave(wave);
        }
        processingMs += System.currentTimeMillis() - t;
        return new RequestSummary(count, System.currentTimeMillis() - start, processingMs);
    }

    /**
     * As {@link #processFlows(int, long[], ConcurrentProcessor, Predicate, long)}, for a task whose
     * progress its caller reports under the request id (this store reports none of its own). The
     * flows carry every property of the flow objects, so the object types whose properties the
     * processor reads need no loading of their own.
     */
    public <T> RequestSummary processFlows(int customerId, long[] requests, ConcurrentProcessor<T> processor,
                                           Predicate<MinFlowInfo> filter, long maxFlows,
                                           Set<ObjectType> objectsForFlowProps, String progressRequestId) {
        return processFlows(customerId, requests, processor, filter, maxFlows);
    }

    /**
     * As {@link #processFlows(int, long[], ConcurrentProcessor, Predicate, long)}, populating only
     * the given fields of the flows; the flows of this store carry all their fields.
     */
    public <T> RequestSummary processFlows(int customerId, long[] requests, ConcurrentProcessor<T> processor,
                                           Predicate<MinFlowInfo> filter,
                                           Set<com.pelvanix.programs.flow.store.FlowStoreField> fieldsToPopulate,
                                           long maxFlows) {
        return processFlows(customerId, requests, processor, filter, maxFlows);
    }

    /**
     * Works on the flows of a request in batches: process() may run for several batches at once,
     * then endWave() gets the results of the batches of one wave, one wave at a time.
     *
     * @param <T> the result of one batch
     */
    public interface ConcurrentProcessor<T> {

        T process(List<MinFlowInfo> flows);

        void endWave(Collection<T> batchResults);
    }

    /** How many flows a request went through and how long it took, in ms. */
    public static class RequestSummary {
        private final long flowCount;
        private final long totalTimeMs;
        private final long processingTimeMs;
        private long cacheHits;
        private long cacheMisses;
        private int cacheEntries = -1;

        public RequestSummary(long flowCount, long totalTimeMs, long processingTimeMs) {
            this.flowCount = flowCount;
            this.totalTimeMs = totalTimeMs;
            this.processingTimeMs = processingTimeMs;
        }

        public long getFlowCount() {
            return flowCount;
        }

        public long getTotalTimeMs() {
            return totalTimeMs;
        }

        public long getProcessingTimeMs() {
            return processingTimeMs;
        }

        /** Records how a cache the request read through did: hits, misses and the entries it holds. */
        public void setCacheStats(long hits, long misses, int entries) {
            this.cacheHits = hits;
            this.cacheMisses = misses;
            this.cacheEntries = entries;
        }

        @Override
        public String toString() {
            return "RequestSummary{flows=" + flowCount + ", totalMs=" + totalTimeMs + ", processingMs="
                    + processingTimeMs + (cacheEntries < 0 ? "" : ", cacheHits=" + cacheHits + ", cacheMisses="
                    + cacheMisses + ", cacheEntries=" + cacheEntries) + "}";
        }
    }

    /**
     * How the store's caches are kept: an entry is read again from the config store once it is
     * older than entryTtlMs, and a cache holds at most maxEntries entries after compacting.
     */
    public static class Config {
        public final long entryTtlMs;
        public final int maxEntries;

        public Config(long entryTtlMs, int maxEntries) {
            this.entryTtlMs = entryTtlMs;
            this.maxEntries = maxEntries;
        }
    }

    /** The flow cache of this node has not been loaded yet, so flows cannot be read. */
    public static class FlowStoreCacheNotInitialisedException extends RuntimeException {
        public FlowStoreCacheNotInitialisedException(String message) {
            super(message);
        }
    }
}
