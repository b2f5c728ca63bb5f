/*
 * Answers SD-WAN topology questions for one customer by formatting query strings and running them
 * through the search utility against the read session's start time. It then turns the resulting
 * doc ids or group-by entries into model keys or lite references. Each lookup blocks on its
 * future, logs any exception and falls back to a neutral value (an empty collection, null, true or
 * false) instead of throwing; only the metric aggregation method lets exceptions propagate. The
 * customer id, session, search utility and metrics helper are fixed at construction and shared by
 * every call. No method depends on another having run first.
 */
package com.pelvanix.plan2.topology.sdwan;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudCluster;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIdUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.session.IReadSession;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDWANTopologyService {

    private static final Logger logger = LoggerFactory.getLogger(SDWANTopologyService.class.getName());

    // Query format strings
    private static final String EDGE_CLUSTER_QUERY = "Velocloud Edge Cluster where edges.modelKey = '%s'";
    /**
     * The placeholder takes a comma-separated list of already-quoted keys, as built in
     * getVMsForL2s, so the query reads in ('k1','k2').
     */
    private static final String L2_VM_QUERY = "vm where vnic in (vnic where virtualNicParent.layer2Network.modelKey in (%s))";
    private static final String EDGE_VM_QUERY = "list(srcVM) of flow where srcSdwanEdge.modelKey = '%s' and srcVM is set";
    private static final String VM_HOST_QUERY = "host where vm.modelKey in (%s)";
    private static final String PROBLEM_QUERY = "open problems where relatedEntities.modelKey.key = '%s' and archived = false";
    private static final String EDGE_CLIENTIP_QUERY = "list(srcIpEntity) of flow where srcSdwanEdge.modelKey = '%s' and srcNic is not set";
    /**
     * Grouping by both source and destination edge makes each entry value an array of the two edge
     * references; getConnectedEdges relies on that shape.
     */
    private static final String EDGE_EDGE_QUERY = "flows where sdwanedge.modelKey = '%s' group by srcsdwanedge,dstsdwanedge";
    /**
     * The same edge key fills both placeholders, so flows count whether the edge is the source
     * toward the internet or the destination from it.
     */
    private static final String EDGE_INTERNET_QUERY = "flows where (srcsdwanedge.modelKey = '%s' and typeTag = 'TAG_DST_IP_INTERNET') or (dstsdwanedge.modelKey = '%s' and typeTag = 'TAG_SRC_IP_INTERNET')";
    private static final String TUNNEL_GROUP_BY_DESTINATION_QUERY = "velocloud tunnel where srcEdge.modelKey = '%s' group by dstEntity";
    private static final String TUNNEL_GROUP_BY_SOURCE_QUERY = "VeloCloud Tunnel where dstEntity.modelKey = '%s' group by srcEdge";
    static final String TUNNEL_QUERY = "velocloud tunnel where srcEdge.modelKey='%s' and dstEntity.modelKey='%s'";
    /**
     * The second placeholder already sits inside quotes, so callers pass keys joined with "','" to
     * form a quoted list.
     */
    static final String EDGE_TUNNEL_MULTIPLE_DESTINATION_QUERY = "dstEntity.modelkey of velocloud tunnel where srcEdge.modelKey='%s' and dstEntity.modelkey in ('%s')";
    /**
     * The field read from each matching tunnel doc to group tunnels by destination in the
     * set-based getTunnels.
     */
    public final static String DST_ENTITY_MODEL_KEY = "dstEntity.modelKey";

    private final SearchUtils searchUtils;
    private final IReadSession session;
    private final int cid;
    private final MetricsHelper metricsHelper;

    /**
     * All four collaborators are stored as given and used by every query method; the customer id
     * scopes every search and every metric lookup.
     */
    public SDWANTopologyService(final int customerId, final IReadSession session, final SearchUtils searchUtils, final MetricsHelper metricsHelper) {
        this.cid = customerId;
        this.session = session;
        this.searchUtils = searchUtils;
        this.metricsHelper = metricsHelper;
    }

    /**
     * Treats an entity as healthy when no open, unarchived problem lists it as related. A failed
     * search also reports healthy, so callers never see an error here.
     */
    boolean isEntityHealthy(final ModelKey linkMk) {
        final QueryContext context = searchUtils.createContext(true, session.getSessionInitTime());
        try {
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(PROBLEM_QUERY, linkMk.getKey()), null, context).get();
            return DocIds.isNullOrEmpty(searchResult.getDocIds());
        } catch (final Exception e) {
            logger.error("Could not find problems for entity {}, returning true", linkMk, e);
        }
        return true;
    }

    @Nullable
    ModelKey getSDWANCluster(final ModelKey edgeMk) {
        try {
            final QueryContext context = searchUtils.createContext(true, session.getSessionInitTime());
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(EDGE_CLUSTER_QUERY, edgeMk.getKey()), null, context).get();
            final DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return null;
            }
            // Only the first matching cluster is returned, even when several clusters list the
            // edge.
            return DocIdUtils.getFirstDocMk(docIds);
        } catch (final Exception e) {
            logger.error("Could not fetch cluster for edge {}", edgeMk, e);
            return null;
        }
    }

    Set<ModelKey> getConnectedEdges(final ModelKey edgeMk) {
        try {
            final QueryContext context = searchUtils.createContext(false, session.getSessionInitTime());
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(EDGE_EDGE_QUERY, edgeMk.getKey()), null, context).get();
            final QueryNode.GroupByResult groupByResult = searchResult.groupByResult;
            // An empty or missing grouping means the edge has no edge-to-edge flows, which is
            // reported as an empty set rather than null.
            if (groupByResult == null || NullOrEmpty.isTrue(groupByResult.entries)) {
                logger.info("Got empty result for connected edges");
                return Collections.emptySet();
            }
            final Set<ModelKey> ret = new HashSet<>();
            for (final QueryNode.GroupByResult.Entry entry : groupByResult.entries) {
                // Each entry value is cast to an array of the grouped fields, and every reference
                // whose key differs from the queried edge is kept. Example: an entry [E1, E2]
                // queried for E1 adds only E2, and an entry [E1, E1] adds nothing. A value of any
                // other shape throws and lands in the catch, yielding an empty set.
                Arrays.stream((Object[]) entry.value).forEach(v -> {
                    if ((v instanceof LiteReference) && !(((LiteReference) v).modelKey.equals(edgeMk.getKey())))
                        ret.add(ModelKey.create(((LiteReference) v).modelKey));
                });
            }
            return ret;
        } catch (final Exception e) {
            logger.error("Error while fetching connected edges from Edge Flows for Edge {}", edgeMk, e);
        }
        return Collections.emptySet();
    }

    boolean hasInternetFlows(final ModelKey edgeMk) {
        try {
            final QueryContext context = searchUtils.createContext(false, session.getSessionInitTime());
            // Any matching flow doc is enough to answer true; failures answer false.
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(EDGE_INTERNET_QUERY, edgeMk.getKey(), edgeMk.getKey()), null, context).get();
            return !DocIds.isNullOrEmpty(searchResult.getDocIds());
        } catch (final Exception e) {
            logger.error("Error while fetching internet flows for edge {}", edgeMk, e);
        }
        return false;
    }

    Set<Reference> getClusterEdges(final ModelKey clusterMk) {
        try {
            // Loads only the canonical property of the cluster entity and blocks on the future; a
            // wrong entity type fails the cast and is caught below.
            final VeloCloudCluster veloCloudCluster = (VeloCloudCluster) session.get(clusterMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (veloCloudCluster == null) {
                logger.error("Could not fetch VeloCLoud edge cluster {}", clusterMk);
                return Collections.emptySet();
            }
            // Returns the set exactly as the cluster object exposes it.
            return veloCloudCluster.getEdges();
        } catch (final Exception e) {
            logger.error("Could not fetch cluster {}", clusterMk, e);
        }
        return Collections.emptySet();
    }

    Set<ModelKey> getSrcClientIPsByEdgeFlows(final ModelKey edgeMk) {
        try {
            final QueryContext context = searchUtils.createContext(false, session.getSessionInitTime());
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(EDGE_CLIENTIP_QUERY, edgeMk.getKey()), null, context).get();
            final DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return Collections.emptySet();
            }
            // Flows that share a source IP collapse into one model key because the result is a
            // set.
            return DocIds.toMksSet(docIds);
        } catch (final Exception e) {
            logger.error("Error while fetching srcClientIPs from Edge Flows for Edge {}", edgeMk, e);
        }
        return Collections.emptySet();
    }

    Set<ModelKey> getSrcVMsByEdgeFlows(final ModelKey edgeMk) {
        try {
            final QueryContext context = searchUtils.createContext(true, session.getSessionInitTime());
            // The query lists srcVM across flows from this edge, and the condition on srcVM skips
            // flows without a resolved VM.
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(EDGE_VM_QUERY, edgeMk.getKey()), null, context).get();
            final DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return Collections.emptySet();
            }
            return DocIds.toMksSet(docIds);
        } catch (final Exception e) {
            logger.error("Error while fetching srcVMs from Edge Flows for Edge {}", edgeMk, e);
        }
        return Collections.emptySet();
    }

    Set<ModelKey> getVMsForL2s(final Set<ModelKey> l2Mks) {
        // An empty or null input short-circuits, so no query is ever built with an empty in-list.
        if (NullOrEmpty.isTrue(l2Mks)) {
            return Collections.emptySet();
        }
        try {
            final QueryContext context = searchUtils.createContext(true, session.getSessionInitTime());
            // Example: keys L2a and L2b become 'L2a','L2b', which fill the in clause of
            // L2_VM_QUERY.
            final String l2s = l2Mks.stream().map(l2 -> "'" + l2.getKey() + "'").collect(Collectors.joining(","));
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(L2_VM_QUERY, l2s), null, context).get();
            final DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return Collections.emptySet();
            }
            return DocIds.toMksSet(docIds);
        } catch (final Exception e) {
            logger.error("Exception while getting VMs for L2s {}", Arrays.toString(l2Mks.toArray()), e);
        }
        return Collections.emptySet();
    }

    Set<ModelKey> getHostsForVMs(final Set<ModelKey> vmMks) {
        if (NullOrEmpty.isTrue(vmMks)) {
            return Collections.emptySet();
        }
        try {
            final QueryContext context = searchUtils.createContext(true, session.getSessionInitTime());
            // Each VM key is single-quoted and comma-joined, exactly as for L2s, before being
            // placed into VM_HOST_QUERY.
            final String vms = vmMks.stream().map(vm -> "'" + vm.getKey() + "'").collect(Collectors.joining(","));
            final SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, String.format(VM_HOST_QUERY, vms), null, context).get();
            final DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return Collections.emptySet();
            }
            return DocIds.toMksSet(docIds);
        } catch (final Exception e) {
            logger.error("Exception while getting VMs for L2s {}", Arrays.toString(vmMks.toArray()), e);
        }
        return Collections.emptySet();
    }

    List<LiteReference> getPeersConnectedByTunnel(final ModelKey entityMk) {
        try {
            String query;
            // The object type is the numeric protobuf value. Edges are looked up as tunnel sources
            // and grouped by destination, while gateways are looked up as destinations and grouped
            // by source edge.
            switch (entityMk.getObjectType()) {
                case ObjectType.VELOCLOUD_EDGE_VALUE: // entity is the tunnel source edge
                    query = String.format(TUNNEL_GROUP_BY_DESTINATION_QUERY, entityMk.getKey());
                    break;
                case ObjectType.VELOCLOUD_GATEWAY_VALUE: // entity is a tunnel destination
                    query = String.format(TUNNEL_GROUP_BY_SOURCE_QUERY, entityMk.getKey());
                    break;
                default:
                    // The thrown exception is caught by the surrounding catch, so an unsupported
                    // type yields an empty list plus an error log, not an exception to the caller.
                    throw new IllegalArgumentException(String.format("Unsupported object type: %d", entityMk.getObjectType()));
            }
            final SearchUtils.QueryResult grpByQueryResult = searchUtils.runSearch(cid, query, Collections.emptySet(),
                    searchUtils.createContext(true, session.getSessionInitTime())).get();
            if (grpByQueryResult.groupByResult == null || NullOrEmpty.isTrue(grpByQueryResult.groupByResult.entries)) {
                return Collections.emptyList();
            }
            final List<LiteReference> entityRefs = new ArrayList<>();
            for (final QueryNode.GroupByResult.Entry entry : grpByQueryResult.groupByResult.entries) {
                // Null entries and groups with no tunnels are skipped; values that are not lite
                // references are dropped silently.
                if (entry == null || entry.count == 0) {
                    continue;
                }
                if (entry.value instanceof LiteReference) {
                    entityRefs.add((LiteReference) entry.value);
                }
            }
            return entityRefs;
        } catch (final Exception e) {
            logger.error("Error while fetching tunnels for edge: {}", entityMk, e);
            return Collections.emptyList();
        }
    }

    /**
     * Maps each destination key to the tunnels from the source that end there. Example: dstMks {A,
     * B} forms in ('A','B'), and a result of two tunnels to A gives {A: [t1, t2]} with B absent.
     */
    Map<String, List<LiteReference>> getTunnels(final ModelKey srcMk, Set<String> dstMks) {
        try {
            final SearchUtils.QueryResult tunnelsResult = searchUtils.runSearch(cid,
                    String.format(EDGE_TUNNEL_MULTIPLE_DESTINATION_QUERY, srcMk.getKey(), String.join("','", dstMks)),
                    Collections.emptySet(), searchUtils.createContext(false, session.getSessionInitTime())).get();
            if (DocIds.isNullOrEmpty(tunnelsResult.getDocIds())) {
                return Collections.emptyMap();
            }
            final Map<String, List<LiteReference>> tunnelRefsByDstMk = new HashMap<>();
            final DocIds candidates = tunnelsResult.getDocIds();
            // Inside this callback, cid is the lambda's own parameter for the doc's customer id,
            // which shadows the field of the same name.
            candidates.docIdFieldsIter(ImmutableList.of(DST_ENTITY_MODEL_KEY),
                    (idx, cid, ot, oid, timestamp, name, values) -> {
                        final Set<Object> vals = values[0];
                        // Only the first value of the destination field is used; a doc with no
                        // value is not added to any group.
                        String val = NullOrEmpty.isFalse(vals) ? (String) vals.iterator().next() : null;
                        if (val != null) {
                            // Lists are created lazily per destination, and each tunnel reference
                            // is rebuilt from the doc's customer id, object type, object id and
                            // name.
                            final List<LiteReference> lrs = tunnelRefsByDstMk.computeIfAbsent(val, (k) -> new ArrayList<>());
                            lrs.add(new LiteReference(ModelKey.create(cid, ot, oid).getKey(), name));
                        }
                        return true;
                    });
            return tunnelRefsByDstMk;
        } catch (final Exception e) {
            logger.error("Error while fetching tunnels between sdwanEntities: {} and {}", srcMk, dstMks, e);
        }
        return Collections.emptyMap();
    }

    List<LiteReference> getTunnels(final ModelKey srcMk, final ModelKey dstMk) {
        try {
            final SearchUtils.QueryResult tunnelsResult = searchUtils
                    .runSearch(cid, String.format(TUNNEL_QUERY, srcMk.getKey(), dstMk.getKey()), Collections.emptySet(), searchUtils.createContext(false, session.getSessionInitTime()))
                    .get();
            if (DocIds.isNullOrEmpty(tunnelsResult.getDocIds())) {
                return Collections.emptyList();
            }
            final List<LiteReference> lrs = new ArrayList<>();
            final DocIds candidates = tunnelsResult.getDocIds();
            // Every tunnel between the exact source and destination pair becomes one lite
            // reference in result order.
            candidates.docIdNameIter((idx, cid, ot, oid, timestamp, name) -> {
                lrs.add(new LiteReference(ModelKey.create(cid, ot, oid).getKey(), name));
                return true;
            });
            return lrs;
        } catch (final Exception e) {
            logger.error("Error while fetching tunnels between sdwanEntities: {} and {}", srcMk, dstMk, e);
        }
        return Collections.emptyList();
    }

    @Nullable
    MetricAggResp getMetricAggregateByMk(final List<String> modelKeys, final List<String> metricNames, final int objectType, final long startTs, final long endTs) throws Exception {
        if (NullOrEmpty.isTrue(modelKeys) || NullOrEmpty.isTrue(metricNames)) {
            logger.info("Received empty metric names or empty modelKeys");
            return null;
        }
        // Only object ids go into the filter, and the object type comes from the parameter.
        // Example: keys for edges 7 and 9 give the filter {7, 9}, queried with the edge object
        // type.
        final HashLongSet filters = Koloboke.Mutable.longSet();
        for (String mk : modelKeys) {
            filters.add(ModelKey.create(mk).getObjectId());
        }
        final ListenableFuture<List<Long2DoubleMap>> allMetRes = metricsHelper.getGlobalTop(cid, objectType, metricNames, null, null, new TimeSeriesFilter(startTs, endTs), filters);
        final MetricAggResp aggResp = new MetricAggResp(startTs, endTs);
        final List<Long2DoubleMap> allMetrics = allMetRes.get();
        logger.debug("got response={}", allMetrics);
        // Results are matched to metric names by position, so index i belongs to
        // metricNames.get(i); a null result leaves that metric out of the response map.
        for (int i = 0; i < allMetrics.size(); i++) {
            final Long2DoubleMap metric = allMetrics.get(i);
            if (metric == null) {
                continue;
            }
            final String metricName = metricNames.get(i);
            final Map<String, Long> metricByMk = new HashMap<>();
            for (Long2DoubleMap.Entry e : metric.long2DoubleEntrySet()) {
                // Keys are rebuilt from this customer, the given object type and the id, and
                // values are rounded to the nearest long, so 99.6 becomes 100.
                metricByMk.put(ModelKey.createKey(cid, objectType, e.getLongKey()), Math.round(e.getDoubleValue()));
            }
            aggResp.metricValByMkByMetricName.put(metricName, metricByMk);
        }
        return aggResp;
    }

    /**
     * A mutable holder that echoes the requested time window next to the per-metric values.
     */
    public static final class MetricAggResp {
        public long startTime;
        public long endTime;
        /**
         * Outer key is the metric name and inner key is the model key string, holding the rounded
         * value for that entity.
         */
        public Map<String, Map<String, Long>> metricValByMkByMetricName = new HashMap<>(); // {"throughput": {"Edge1150": 100}}

        public MetricAggResp(final long startTime, final long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
