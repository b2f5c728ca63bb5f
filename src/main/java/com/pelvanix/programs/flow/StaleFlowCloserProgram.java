/*
 * Looks for flow objects that have had no traffic for a long time and emits "stale" trigger
 * messages for them. A scheduled run fixes one check time and walks the customers. For each
 * customer, batches of open flows are filtered by version age and then by recent byte metrics. The
 * remaining flows are resolved to endpoint IP pairs and packed into output messages keyed by those
 * IPs. One trigger counter is shared across all customers and batches and caps the total output at
 * maxOutTriggers. When it reaches the cap, the run stops and the rest of the flows are left for a
 * later run.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.koloboke.collect.LongIterator;
import com.koloboke.collect.map.hash.HashLongLongMap;
import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.Clock;
import com.pelvanix.common.flow.FlowDistKey;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DemoConfiguration;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.flow.base.Trigger;
import com.pelvanix.model.flow.base.TriggerType;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Program to look for FlowInfos that have not been seen for some period of time.
 *
 */
public class StaleFlowCloserProgram extends BaseSDMProcessor {
    /**
     * Belongs to this instance, so each program carries its own pid and partitionid tags.
     */
    private final Map<String, String> tagsMap = new HashMap<>();

    /**
     * Class property naming the trigger cap; doStart defaults it to 100,000.
     */
    private static final String MAX_TRIGGERS = "MAX_TRIGGERS";
    private static final int MAX_DOC_PER_BATCH = 2*1000*1000;

    /**
     * 172,800,000 ms, or two days; a flow qualifies only if its last version time is older than
     * this at check time.
     */
    private static final long MIN_AGE_FOR_MARKING_STALE = 2 * 24 * 60 * 60 * 1000L;

    @VisibleForTesting
    static final String OUTSTREAM = "com.pelvanix.model.vmware.vds.inactiveflow.config";

    /**
     * Largest number of FlowInfo entries packed into one output message.
     */
    private static final int BATCH_SIZE = 100;
    private long checkTime;
    private SearchUtils searchUtils;

    // {resolution in seconds, duration in hours}
    private final int[][] durations = {{120 * 60, 8}, {480 * 60, 40}};
    private int maxOutTriggers;

    @Override
    protected boolean doStart() {
        // The program does not run on a demo system: this returns false even when the parent start
        // succeeded.
        boolean retVal = super.doStart();
        if (retVal && !DemoConfiguration.getInstance(this.policyManager).isDemoSystem()) {
            this.maxOutTriggers = this.classProperties.getInt(MAX_TRIGGERS, 100000);
            this.searchUtils =
                new SearchUtils(this.dataModel, this.schema, this.configStore, this.metricStore, this.esClient, false);
            // These tags identify the program and partition on the threshold-exceeded metric.
            tagsMap.put("pid", this.sdmProcessorConfig.getUID());
            tagsMap.put("partitionid", String.valueOf(this.partitionId));
            return retVal;
        }

        logger.info("Stopping StaleFlowCloserProgram.");
        return false;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        logger.info("starting StaleFlowCloserProgram - cur partition={}", this.partitionId);
        try {
            AtomicInteger outTriggerCount = new AtomicInteger(0);
            // One timestamp for the whole run; ages, metric windows and output message timestamps
            // all use this value.
            this.checkTime = Clock.instance().getCurrentTimeMillis();

            List<SelfDescribingMessageDO> outSdms = new ArrayList<>();

            for (int cid : this.configStore.getCustomerStore().listCustomers().get()) {
                // Checked before each customer, so once the cap is hit no later customer is
                // processed in this run.
                if (outTriggerCount.get() >= this.maxOutTriggers) {
                    ProgramUtils.logWFCountMetric(ProgramUtils.MAX_TRIGGER_THRESHOLD_EXCEED, tagsMap, 1);
                    logger.info("incomplete run due to threshold breach on maxTriggers. generated={} >= max={}",
                            outTriggerCount.get(), maxOutTriggers);
                    break;
                }

                Iterables.addAll(outSdms, process(cid, outTriggerCount));
            }

            logger.info("total_close_sdms={}", outSdms.size());

            return Optional.of(ImmutableList.copyOf(outSdms));
        } catch (Exception e) {
            logger.error("error while processing flow inventory proto", e);
            throw Throwables.propagate(e);
        }
    }

    private Iterable<SelfDescribingMessageDO> process(final int cid, AtomicInteger outTriggerCount) throws Exception {
        logger.info("Processing cid={} check_time={}", cid, this.checkTime);
        long now = Clock.instance().getCurrentTimeMillis();
        List<List<SelfDescribingMessageDO>> sdmLists = new ArrayList<>();
        FlowProviderViaQuery provider = new FlowProviderViaQuery(this.searchUtils);

        // The callback gets a flat array of alternating oid and version time, so length/2 is the
        // flow count. Its boolean result tells the provider whether to keep sending batches.
        provider.processFlows(cid, this.checkTime, 0, true, flowArray -> {
            logger.info("open_flows={} cumulative_triggers={}", flowArray.length / 2, outTriggerCount.get());

            HashLongLongMap flows = Koloboke.Mutable.longLongMap(-1L);

            for (int i = 0, len = flowArray.length; i < len; i += 2) {
                long oid = flowArray[i];
                long versionTime = flowArray[i + 1];
                long age = this.checkTime - versionTime;

                // Example: a flow versioned three days before checkTime has an age of 259,200,000
                // ms, above the two-day minimum, so it is kept as a candidate.
                if (age > MIN_AGE_FOR_MARKING_STALE) {
                    flows.put(oid, versionTime);
                }
            }

            logger.info("aged_flows={}", flows.size());

            //remove any flows that have *any activity*
            removeActiveFlows(cid, flows);

            logger.info("inactive_flows={}", flows.size());

            sdmLists.add(generateSDMs(cid, flows, outTriggerCount));

            logger.info("cumulative_triggers={}", outTriggerCount.get());

            // Returning false stops further batches for this customer once the shared counter
            // reaches the cap.
            boolean shouldProcessMore = outTriggerCount.get() < maxOutTriggers;

            if (!shouldProcessMore) {
                logger.info("incomplete run due to threshold breach on maxTriggers. generated={} >= max={}",
                        outTriggerCount.get(), maxOutTriggers);
            }

            return shouldProcessMore;
        }, MAX_DOC_PER_BATCH);

        CommonUtils.perfLog(logger, "time taken to generate SDMs", now);
        logger.info("Completed processing for cid {}", cid);
        // Batch results are concatenated lazily rather than copied, and the caller then adds them
        // to its own list.
        return Iterables.concat(sdmLists);
    }

    /**
     * Removes from agedFlows every oid that has a flow_totalBytes row in either window. Exceptions
     * are logged and swallowed, and agedFlows is cleared after a failure so no flow is treated as stale.
     */
    private void removeActiveFlows(int cid, HashLongLongMap agedFlows) {
        try {
            long t = Clock.instance().getCurrentTimeMillis();
            // The windows run in order. The second, wider one queries only the flows that the
            // first did not already show to be active.
            for (int[] resAndDuration : durations) {
                final int res = resAndDuration[0];
                long duration = (long) resAndDuration[1];

                if (agedFlows.size() > 0) {
                    long t1 = Clock.instance().getCurrentTimeMillis();
                    long preSize = (long) agedFlows.size();
                    // For the 8-hour window this is checkTime minus 28,800,000 ms; for the 40-hour
                    // window it is checkTime minus 144,000,000 ms.
                    final long metricStart = this.checkTime - duration * 60 * 60 * 1000L;

                    HashLongSet oids = Koloboke.Mutable.longSet(agedFlows.size());
                    oids.addAll(agedFlows.keySet());

                    this.metricStore.processAggRows(cid, ObjectType.FLOW_INFO_VALUE, oids,
                            MetricRegistry.toStr(MetricName.flow_totalBytes_delta_summation_bytes),
                            res, new TimeSeriesFilter(MetricCommonUtils.lowerAlign(metricStart, res),
                                    MetricCommonUtils.lowerAlign(this.checkTime, res) + 1L), false,
                                    (cell) -> {
                                        // The lock serialises removals from the shared map across
                                        // callback invocations.
                                        synchronized (StaleFlowCloserProgram.class) {
                                            for (int i = 0; i < cell.numOids; ++i) {
                                                agedFlows.remove(cell.oids[i]);
                                            }
                                        }
                                    }).get();

                    long fetchTime = Clock.instance().getCurrentTimeMillis() - t1;

                    logger.info("res={} duration_hrs={}, [pre_size]={} [post_size]={} time_taken={}", res,
                            resAndDuration[1], preSize, agedFlows.size(), fetchTime);
                }
            }
            logger.info("total time take to fetch flow activity = {} for cid={}",
                    Clock.instance().getCurrentTimeMillis() - t, cid);
        } catch (Exception e) {
            logger.error("exception while fetching flow metrics cid={}", cid, e);
            // Clearing the map means this batch produces no triggers instead of treating flows
            // whose activity is unknown as stale.
            agedFlows.clear();
        }
    }

    private List<SelfDescribingMessageDO> generateSDMs(final int cid, HashLongLongMap staleFlows, AtomicInteger outTriggerCount) {
        if (staleFlows.size() == 0) {
            return Collections.emptyList();
        }

        logger.info("total_stale_flows={}", staleFlows.size());
        HashLongSet candOids = Koloboke.Mutable.longSet(staleFlows.size());

        // Taken once as the baseline; the counter itself is only incremented later, for flows that
        // actually get a trigger.
        int generatedTriggers = outTriggerCount.get();

        LongIterator iterator = staleFlows.keySet().iterator();
        while (iterator.hasNext()) {
            long oid = iterator.next();

            candOids.add(oid);

            // Example: with the cap at 100,000 and 99,990 triggers already issued, the loop stops
            // after adding the tenth oid. Flows with no endpoint IPs are skipped later, so the
            // real count can be lower.
            if ((generatedTriggers + candOids.size()) >= maxOutTriggers) {
                logger.info("incomplete run due to threshold breach on maxTriggers. (prev={} + generated={}) >= max={}",
                        outTriggerCount.get(), candOids.size(), maxOutTriggers);
                break;
            }
        }

        logger.info("partition_stale_flows={}", candOids.size());
        // An oid missing from this map (no guids, no preferred guid, no regex match or a failed
        // lookup) is skipped below with a warning.
        Map<Long, Pair<Integer, Integer>> flowEndpointIps = getEndpointIps(cid, this.checkTime, candOids);

        logger.info("total_flowEnpointIps={}", flowEndpointIps.size());
        ArrayListMultimap<String, FlowInfo> byDistKey = ArrayListMultimap.create();

        int triggerCount = 0;
        for (long oid : candOids) {
            Pair<Integer, Integer> endpointIps = flowEndpointIps.get(oid);
            if (endpointIps == null) {
                logger.warn("could not get flow endpoint ips information for cid={} oid={}", cid, oid);
                continue;
            }

            ModelKeyProto flowMk = ModelKeyProto.newBuilder()
                    .setCustomerId(cid)
                    .setObjectType(ObjectType.FLOW_INFO)
                    .setObjectId(oid)
                    .build();

            // Flows are grouped by a key derived from their two endpoint IPs, and the same key
            // becomes the output message's hash key.
            byDistKey.put(FlowDistKey.of(endpointIps.getLeft(), endpointIps.getRight()),
                    FlowInfo.newBuilder()
                            .setTrigger(Trigger.newBuilder().setType(TriggerType.STALE).setTs(staleFlows.get(oid)))
                            .setFlowMk(flowMk)
                            .build());

            ++triggerCount;
            outTriggerCount.incrementAndGet();
        }

        // Clears the caller's map and the candidate set once they have been used.
        staleFlows.clear();
        candOids.clear();
        logger.info("generating sdms for {} triggers", byDistKey.size());

        List<SelfDescribingMessageDO> outSDMs = new ArrayList<>();
        Iterator<String> it = byDistKey.keySet().iterator();
        while (it.hasNext()) {
            String batchKey = it.next();

            List<FlowInfo> flows = byDistKey.get(batchKey);
            // Example: 250 flows under one key produce three messages of 100, 100 and 50 flows.
            for (List<FlowInfo> flowInfoBatch : Lists.partition(flows, BATCH_SIZE)) {
                final SelfDescribingMessageDO.Builder out =
                        SelfDescribingMessageDO.newBuilder()
                                .setType(OUTSTREAM)
                                .setSourceId(StaleFlowCloserProgram.class.getSimpleName())
                                .setCustomerId(cid)
                                .setTimestamp(this.checkTime);

                out.setHashKey(batchKey);
                out.addPayloads(Flows.newBuilder().addAllFlows(flowInfoBatch).build().toByteString());
                outSDMs.add(out.build());
            }

            // The key is removed after its messages are built, so the multimap empties as output
            // grows.
            it.remove();
        }

        logger.info("generated {} stale triggers in {} batches", triggerCount, outSDMs.size());
        return outSDMs;
    }

    private Map<Long, Pair<Integer, Integer>> getEndpointIps(final int cid, final long ts, Set<Long> oids) {
        // A concurrent map is needed because the transform callbacks run on the executor and write
        // to it at the same time.
        Map<Long, Pair<Integer, Integer>> flowEndpointIps = Maps.newConcurrentMap();

        List<ListenableFuture<Void>> flowInfoTasks = Lists.newArrayList();
        for (long oid : oids) {
            flowInfoTasks.add(
                    Futures.transform(
                            configStore.getObjectGUIDForId(cid, oid),
                            (List<String> guids) -> {
                                if (guids == null) {
                                    logger.info("No guids found for dangling flow - cid:{}, oid:{}", cid, oid);
                                    return null;
                                }

                                Pair<Integer, Integer> endpoints = getFlowEndpointIpsFromGuid(cid, guids);
                                if (endpoints != null) {
                                    flowEndpointIps.put(oid, endpoints);
                                } else {
                                    logger.info("No flow endpoint ips found for dangling flow - cid:{}, oid:{}", cid, oid);
                                }

                                return null;
                            },
                            executor
                    )
            );
        }

        try {
            // successfulAsList does not fail when a single lookup fails; that oid is simply absent
            // from the result.
            Futures.successfulAsList(flowInfoTasks).get();
            return flowEndpointIps;
        } catch (Exception e) {
            throw com.google.common.base.Throwables.propagate(e);
        }
    }

    @SuppressWarnings("Duplicates")
    private Pair<Integer, Integer> getFlowEndpointIpsFromGuid(int cid, List<String> guids) {
        GuidUtils.FlowGuidWithVersion preferredFlowGuid = GuidUtils.getPreferredFlowGuid(guids);
        if (preferredFlowGuid == null) {
            logger.warn("No preferred flow Guid found for cid={}, guids={}",
                    cid, Iterables.toString(guids));
            return null;
        }

        Matcher m = GuidUtils.FLOW_GUID_REGEX.matcher(preferredFlowGuid.guid);
        if (!m.matches()) {
            logger.warn("Preferred flow guid does not match FLOW_GUID_REGEX for cid={}, guid={}",
                    cid, preferredFlowGuid.guid);
            return null;
        }

        // The first and second capture groups of the preferred guid are parsed as IP addresses and
        // become the left and right ints of the pair.
        return Pair.of(IpAddressUtils.ipToInt(m.group(1)), IpAddressUtils.ipToInt(m.group(2)));
    }
}
