/*
 * Static async helpers for layer-2 metric computation. getL2TimeSeries reads the timestamped
 * canonical versions of a layer-2 network in a time range and turns each version into the set of
 * its numbered interface keys. That list of (timestamp, key set) pairs is the input shape
 * getEntityTSForL2TS takes. getEntityTSForL2TS maps each instant to its participating entities:
 * the VNIC keys themselves, or the powered-on VMs found by walking the model graph from the
 * network. getMetrics fetches one named metric series per key and merges the results into a map.
 * readBookmarks and saveBookmarks keep per-metric timestamps as protobuf text in a key-value
 * store, under a key that both build the same way.
 */
package com.pelvanix.programs.layer2.metrics;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.Bookmark;
import com.pelvanix.programs.ObjectBookmark;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

import scala.concurrent.ExecutionContextExecutor;
import scala.concurrent.Future;

/**
 * Package-private and stateless; every method is static, and the futures it returns carry all
 * results.
 */
class Layer2MetricComputerHelper {
    /*
        Get the timeseries entity id of a Layer2 type and fetches the network interfaces for that time instant
    */
    static ListenableFuture<List<Pair<Long, Set<ModelKey>>>> getL2TimeSeries(ModelKey modelKey,
                                                                             long low, long high, ConfigStore configStore) throws Exception {
        // The retrieval runs asynchronously over the canonical property between low and high. The
        // function below converts the versions once that future completes, so the caller gets a
        // future list rather than values.
        return Futures.transform(ConfigStoreUtils.retrieveTimeStampedTimeSeriesAsync(configStore, modelKey,
                BaseCoreEntity.PropertyName._canonical.name(), low, high), new Function<Iterable<ConfigStore.ValueWithVersion<String>>,
                List<Pair<Long, Set<ModelKey>>>>() {
            @Nullable
            @Override
            public List<Pair<Long, Set<ModelKey>>> apply(@Nullable Iterable<ConfigStore.ValueWithVersion<String>> input) {
                List<Pair<Long, Set<ModelKey>>> result = Lists.newArrayList();
                // A null iterable yields an empty list rather than a failed future.
                if (input != null) {
                    for (ConfigStore.ValueWithVersion<String> tsv : input) {
                        final String l2Object = tsv.value;
                        // Versions whose value is null are skipped, so the list can hold fewer
                        // entries than versions were returned.
                        if (l2Object != null) {
                            // The cast assumes the JSON parses to an ILayer2Network; any other
                            // type throws inside the transform and fails the returned future.
                            final ILayer2Network o = (ILayer2Network) CommonUtils.parseObjectFromJson(l2Object);
                            result.add(Pair.of(tsv.timestamp, Reference.toModelKeys(o.getNumberedNetworkInterfaces())));
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * One asynchronous series request is made per key, and all requests are merged into a single
     * map of key to (time instant to point). An empty key set yields an empty map.
     */
    static ListenableFuture<Map<ModelKey, Map<Long, MetricStore.MetricPoint>>> getMetrics(String metricName, Set<ModelKey> modelKeys,
                                                                                          TimeSeriesFilter timeFilter, MetricStore metricStore,
                                                                                          Logger logger) {
        List<ListenableFuture<Pair<ModelKey, Map<Long, MetricStore.MetricPoint>>>>
                modelKeyMetricTSFutures = Lists.newArrayList();
        // traverse each object and get the metrics
        for (final ModelKey mk : modelKeys) {
            // The ConfigKey is built from the model key's three parts and turned back into a
            // ModelKey at the end of the transform, so the map key matches the requested key.
            final ConfigKey ckey = new ConfigKey(mk.getCustomerId(), mk.getObjectType(), mk.getObjectId());
            modelKeyMetricTSFutures.add(
                    Futures.transform(metricStore.getMetricTimeSeries(ckey, metricName,
                            300, timeFilter),
                            new Function<Iterable<MetricStore.MetricPoint>, Pair<ModelKey, Map<Long, MetricStore.MetricPoint>>>() {
                                @Nullable
                                @Override
                                public Pair<ModelKey, Map<Long, MetricStore.MetricPoint>> apply(@Nullable Iterable<MetricStore.MetricPoint> input) {
                                    Map<Long, MetricStore.MetricPoint> metrics = Maps.newHashMap();
                                    // A null series is logged and becomes a null pair, which the
                                    // merge step drops, so that key is missing from the result.
                                    if (input == null) {
                                        logger.warn("could not get metric for key={} metric={} time={}", mk, metricName, timeFilter);
                                        return null;
                                    }

                                    for (MetricStore.MetricPoint m : input) {
                                        // Points are indexed by timeInstant; if two points share
                                        // an instant, the later one in the iteration wins.
                                        metrics.put(m.timeInstant, m);
                                    }
                                    return Pair.of(new ModelKey(ckey.customerId, ckey.objectType, ckey.objectId), metrics);
                                }
                            })
            );
        }
        // successfulAsList turns a failed per-key future into a null entry instead of failing
        // everything. For example, with keys a and b where b's fetch fails, the result holds only
        // a.
        return Futures.transform(Futures.successfulAsList(modelKeyMetricTSFutures),
                new Function<List<Pair<ModelKey, Map<Long, MetricStore.MetricPoint>>>, Map<ModelKey, Map<Long, MetricStore.MetricPoint>>>() {
                    @Nullable
                    @Override
                    public Map<ModelKey, Map<Long, MetricStore.MetricPoint>> apply(@Nullable List<Pair<ModelKey, Map<Long, MetricStore.MetricPoint>>> metricList) {
                        Map<ModelKey, Map<Long, MetricStore.MetricPoint>> modelKeyMetricsMap = Maps.newHashMap();
                        if (metricList != null) {
                            for (Pair<ModelKey, Map<Long, MetricStore.MetricPoint>> metricSeries : metricList) {
                                if (metricSeries != null) {
                                    modelKeyMetricsMap.put(metricSeries.getKey(), metricSeries.getValue());
                                }
                            }
                        }
                        return modelKeyMetricsMap;
                    }
                });
    }

    /**
     * For each (timestamp, interface set) pair, computes the entities taking part at that instant.
     * It returns them sorted by timestamp, leaving out instants with no entities.
     */
    static ListenableFuture<NavigableMap<Long, Iterable<ModelKey>>>
    getEntityTSForL2TS(final List<Pair<Long, Set<ModelKey>>> l2InterfacesTS, final ModelKey l2MK,
                       ObjectType oType, ConfigStore configStore) throws Exception {

        List<ListenableFuture<Iterable<ModelKey>>> participatingEntityTSFutures = Lists.newArrayList();
        for (Pair<Long, Set<ModelKey>> l2Instance : l2InterfacesTS) {
            final Long l2TimeInstant = l2Instance.getKey();
            // The read session is pinned to this instant's timestamp, so the VM traversal sees the
            // model as it was at that time.
            final IReadSession session = SessionFactory.getInstance().getReadSession(configStore, l2TimeInstant);
            switch (oType) {
                // VNIC entities are the interface keys themselves, so they are wrapped in an
                // already-completed future.
                case VNIC: // already in a NIC form, so just add them to the list
                {
                    Iterable<ModelKey> l2NumberedNetInterfaces = l2Instance.getValue();
                    participatingEntityTSFutures.add(Futures.<Iterable<ModelKey>>immediateFuture(l2NumberedNetInterfaces));
                    break;
                }
                case VM: {
                    // Callbacks registered with this executor run on whichever thread completes
                    // the future, with no hand-off.
                    ExecutionContextExecutor e = ExecutionContexts.fromExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run(); // running on the same thread
                        }
                    });
                    final PathProcessorBuilder pathProcessor = new PathProcessorBuilder(new ModelGraph(session, StoreProgramLibrary.schema));
                    // The future body runs on a direct executor service, so the graph walk
                    // executes inside this call, one instant after another, before the loop moves
                    // on.
                    Future<Iterable<ModelKey>> vmOIDs = akka.dispatch.Futures.future(() -> {
                        Set<ModelKey> retVms = Sets.newHashSet();
                        Processor<Vertex, Vertex> processor =
                                pathProcessor.start(l2MK.getKey()).rel("vnics.virtualMachine").uniq().build();
                        while (processor.hasNext()) {
                            Vertex v = processor.next();
                            IEntity ve = (IEntity) v.getRawElement();
                            // Vertices with no raw element are skipped rather than failing the
                            // walk.
                            if (ve == null) {
                                continue;
                            }
                            VirtualMachineData vm = (VirtualMachineData) ve;
                            // VMs without runtime data or not powered on are left out of the set.
                            if (vm.getRuntime() != null && vm.getRuntime().isPoweredOn()) {
                                retVms.add(vm.getModelKey());
                            }
                        }
                        return retVms;
                    }, ExecutionContexts.fromExecutor(MoreExecutors.newDirectExecutorService()));
                    // The callbacks bridge the Scala future into a Guava SettableFuture, so that
                    // allAsList below can combine it with the other futures.
                    SettableFuture<Iterable<ModelKey>> future = SettableFuture.create();
                    vmOIDs.onSuccess(new OnSuccess<Iterable<ModelKey>>() {
                        @Override
                        public void onSuccess(Iterable<ModelKey> modelKeys) throws Throwable {
                            future.set(modelKeys);
                        }
                    }, e);
                    vmOIDs.onFailure(new OnFailure() {
                        @Override
                        public void onFailure(Throwable throwable) throws Throwable {
                            future.setException(throwable);
                        }
                    }, e);
                    participatingEntityTSFutures.add(future);
                    break;
                }
                // Any other object type throws right away, before any future is returned.
                default: {
                    throw new RuntimeException("Not yet supported: " + oType);
                }
            }
        }
        // allAsList fails the whole result if any one instant fails. Exactly one future is added
        // per instant, in order, so index i of input matches entry i of l2InterfacesTS.
        return Futures.transform(Futures.allAsList(participatingEntityTSFutures), new Function<List<Iterable<ModelKey>>, NavigableMap<Long, Iterable<ModelKey>>>() {
            @Nullable
            @Override
            public NavigableMap<Long, Iterable<ModelKey>> apply(@Nullable List<Iterable<ModelKey>> input) {
                NavigableMap<Long, Iterable<ModelKey>> modelKeySetTS = new TreeMap<>();
                for (int i = 0; i < l2InterfacesTS.size(); i++) {
                    Iterable<ModelKey> entities = input.get(i);
                    // For example, instants 100 with {a,b} and 200 with {} produce {100 -> {a,b}};
                    // a repeated timestamp keeps the later entry.
                    if (Iterables.size(entities) > 0) {
                        modelKeySetTS.put(l2InterfacesTS.get(i).getKey(), entities);
                    }
                }
                return modelKeySetTS;
            }
        });
    }

    /**
     * Returns metric name to bookmark timestamp. Any failure, including a text-format parse error,
     * is logged, and the map built so far is returned, which is empty unless the loop had started.
     */
    static Map<String, Long> readBookmarks(ModelKey modelKey, ConfigStore.KeyValueStore kvStore, Logger logger) throws Exception {
        Map<String, Long> bookmarks = new ConcurrentHashMap<>();
        try {

            final String key = getBookmarkKey(modelKey, kvStore);
            String bookmarkStr = kvStore.get(modelKey.getCustomerId(), key).get();
            // A missing or blank stored value means no bookmarks yet, and an empty map is
            // returned.
            if (StringUtils.isBlank(bookmarkStr)) {
                return bookmarks;
            }

            final ObjectBookmark.Builder builder = ObjectBookmark.newBuilder();
            // The stored string is protobuf text format, the same format saveBookmarks writes with
            // printToString.
            TextFormat.merge(bookmarkStr, builder);
            for (final Bookmark bookmark : builder.getBookmarksList()) {
                bookmarks.put(bookmark.getMetricName(), bookmark.getTs());
            }
        } catch (Exception e) {
            logger.warn("Got exception while reading bookmarks, returning empty bookmarks.", e);
        }

        return bookmarks;
    }

    /**
     * Writes the whole bookmark map, replacing the previous value under this object's key. A null
     * map writes nothing, and an empty map writes a record holding only the object id.
     */
    static void saveBookmarks(final ModelKey modelKey, Map<String, Long> bookmarks,
                              ConfigStore.KeyValueStore kvStore, Logger logger) {

        if (bookmarks == null) {
            return;
        }
        final ObjectBookmark.Builder bookmarkBuilder = ObjectBookmark.newBuilder();
        bookmarkBuilder.setObjectId(modelKey.getObjectId());
        for (final String metName : bookmarks.keySet()) {
            bookmarkBuilder.addBookmarksBuilder().setMetricName(metName).setTs(bookmarks.get(metName));
        }

        final String key = getBookmarkKey(modelKey, kvStore);
        try {
            // The write blocks until it completes. A failure is logged and rethrown unchecked, so
            // the caller sees it, unlike in readBookmarks.
            kvStore.set(modelKey.getCustomerId(), key, TextFormat.printToString(bookmarkBuilder), Long.MAX_VALUE).get();
        } catch (Exception e) {
            logger.error("Exception while setting bookmark", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * The key combines the customer id, the Layer2MetricComputer class and the object id. Read and
     * save must build it identically to find the same record.
     */
    private static String getBookmarkKey(ModelKey modelKey, ConfigStore.KeyValueStore kvStore) {
        return kvStore.makeKey(modelKey.getCustomerId(), Layer2MetricComputer.class, String.valueOf(modelKey.getObjectId()));
    }
}
