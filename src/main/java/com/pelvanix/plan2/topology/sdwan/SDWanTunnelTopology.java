/*
 * Builds a tunnel topology graph around one VeloCloud edge or gateway and hands back the supplied
 * TopologyBuilder, running as a Callable. call() checks the builder and times createTopology,
 * which branches on the entity's object type. For an edge, the source node is added first. Then
 * one executor task per tunnel peer adds that peer and a link carrying query text and per-tunnel
 * QoE scores from the 24 hours before session init. Last, links are added from each connected edge
 * to peers found in that first pass. A gateway gets only the first pass, and both attach a
 * graph-level bag of QoE thresholds read from policy in the constructor.
 */
package com.pelvanix.plan2.topology.sdwan;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one model key and one builder, and the graph builder is written from
 * several executor tasks at once during the direct-peer pass.
 */
public class SDWanTunnelTopology implements Callable<TopologyBuilder> {

    private static final Logger logger = LoggerFactory.getLogger(SDWanTunnelTopology.class.getName());

    @VisibleForTesting
    static final String TUNNEL_QUERY = "tunnelQuery";
    @VisibleForTesting
    static final String TUNNEL_DATA_KEY = "tunnelData";

    @VisibleForTesting
    static final String QOE_RED_THRESHOLD = "QOE_RED_THRESHOLD";
    @VisibleForTesting
    static final String QOE_YELLOW_THRESHOLD = "QOE_YELLOW_THRESHOLD";
    @VisibleForTesting
    static final String QOE_GREEN_THRESHOLD = "QOE_GREEN_THRESHOLD";
    @VisibleForTesting
    static final String QOE_EVENT_THRESHOLD = "QOE_EVENT_THRESHOLD";

    private final IReadSession session;
    protected final SearchUtils searchUtils;
    private final SDWANTopologyService sdwanTopologyService;
    private final TopologyBuilder topologyBuilder;
    private final ModelKey entityMk;
    /**
     * Filled in the constructor with the same three score metrics for tunnels and edges and only
     * read afterwards, so concurrent tasks share it without writing to it.
     */
    private final Map<ObjectType, List<String>> metricNameByOt = new HashMap<>();
    private final IPolicyManager policyManager;
    private final PropertyBag graphPropertyBag;
    private final ListeningExecutorService executor;
    /**
     * Customer id taken from the entity's model key; it scopes every policy lookup in
     * getValueFromPolicy.
     */
    private final int cid;

    /**
     * Any failure here, including a policy value that does not parse as an integer, is logged and
     * rethrown as a RuntimeException, so a bad threshold setting stops construction rather than
     * call().
     */
    public SDWanTunnelTopology(final ModelKey mk, final IReadSession session,
                               final TopologyBuilder topologyBuilder, final ResourceManager rm,
                               final ListeningExecutorService executor, final SDWANTopologyService sdwanTopologyService) {

        try {
            this.session = session;
            this.topologyBuilder = topologyBuilder;

            this.searchUtils = new SearchUtils(rm.getDataModel(), rm.getSchema(), rm.getConfigStore(), rm.getMetricStore(),
                    rm.getEsClient(), false);
            this.entityMk = mk;
            this.cid = entityMk.getCustomerId();
            this.sdwanTopologyService = sdwanTopologyService;
            // policyManager and cid must both be assigned before getGraphPropertyBag runs below,
            // because it reads both fields; moving that call earlier would read unset fields.
            this.policyManager = PolicyManager.loadFromSystemProperties(rm.getConfigStore());

            metricNameByOt.put(ObjectType.VELOCLOUD_TUNNEL, Arrays.asList(
                    MetricRegistry.toStr(MetricName.velocloud_transScore_absolute_average_number),
                    MetricRegistry.toStr(MetricName.velocloud_voiceScore_absolute_average_number),
                    MetricRegistry.toStr(MetricName.velocloud_videoScore_absolute_average_number)));

            metricNameByOt.put(ObjectType.VELOCLOUD_EDGE, Arrays.asList(
                    MetricRegistry.toStr(MetricName.velocloud_transScore_absolute_average_number),
                    MetricRegistry.toStr(MetricName.velocloud_voiceScore_absolute_average_number),
                    MetricRegistry.toStr(MetricName.velocloud_videoScore_absolute_average_number)));

            //graph-level QoE threshold values
            this.graphPropertyBag = getGraphPropertyBag();

            this.executor = executor;
        } catch (Exception e) {
            logger.error("Failed to initialize SDWanTunnelTopology", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public TopologyBuilder call() throws Exception {
        // With no builder or no graph builder, nothing is computed and the builder is returned
        // unchanged, possibly null, with no timings attached.
        if (topologyBuilder == null || topologyBuilder.getTopologyGraphBuilder() == null) {
            logger.error("Received null topology builder value for srcMk: {}", entityMk);
            return topologyBuilder;
        }

        // The compute_topology interval encloses the nested intervals started inside the create
        // methods; the finished tracker is then attached to the builder.
        final TimeTracker tracker = new TimeTracker();
        tracker.start("compute_topology");

        // Exceptions thrown here leave call() directly, so the tracker is neither stopped nor
        // attached to the builder.
        createTopology(tracker);

        tracker.stop("compute_topology");
        logger.info("Time taken for tunnel topology for edge: {} is: {} ms", entityMk.getKey(), tracker.toString());

        topologyBuilder.setTimetracker(tracker);

        return topologyBuilder;
    }

    private void createTopology(final TimeTracker tracker) throws Exception {
        final GraphBuilder graphBuilder = topologyBuilder.getTopologyGraphBuilder();

        // Only edge and gateway types are handled; any other type throws IllegalArgumentException
        // before the threshold bag is set.
        switch (entityMk.getObjectType()) {
            case ObjectType.VELOCLOUD_EDGE_VALUE:
                createEdgeTunnelTopology(tracker, graphBuilder);
                break;
            case ObjectType.VELOCLOUD_GATEWAY_VALUE:
                createGatewayTunnelTopology(tracker, graphBuilder);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported object type: %d", entityMk.getObjectType()));
        }

        // Reached even when a create method returned early for a missing source node, so the
        // thresholds are attached to a graph that may hold no nodes.
        graphBuilder.setPropertyBag(graphPropertyBag);
    }

    /**
     * Runs two phases timed separately: direct tunnel peers, then edges one hop away through those
     * peers; an unnamed source entity ends the method after the first interval is stopped.
     */
    private void createEdgeTunnelTopology(final TimeTracker tracker, final GraphBuilder graphBuilder) throws Exception {
        logger.info("SDWan Edge Tunnel Topology for edge: {}", entityMk.getKey());
        tracker.start("directly_conneted_entity");

        final Node<DataContainer> srcNode = getNode(session, entityMk);

        if (srcNode == null) {
            logger.error("Unable to fetch srcNode: {}", entityMk);
            tracker.stop("directly_conneted_entity");
            return;
        }

        graphBuilder.addNode(srcNode);

        // Holds the string forms of peers that received a node; it is empty if the parallel pass
        // failed, which leaves the single-hop phase nothing to match.
        final Set<String> directConnectedEntityMks = parseDirectlyConnectedEntities(graphBuilder);

        tracker.stop("directly_conneted_entity");
        logger.info("Time taken to compute directly connected entity for edge: {} is: {} ms", entityMk.getKey(), tracker.toString());

        tracker.start("single_hop_connected_entity");

        // Connected edges are processed one after another on this thread, unlike the parallel
        // direct pass.
        final Set<ModelKey> connectedEdgeMks = sdwanTopologyService.getConnectedEdges(entityMk);
        for (ModelKey dstEdge : connectedEdgeMks) {
            parseSingleHopConnectedEntities(dstEdge, directConnectedEntityMks, graphBuilder);
        }
        tracker.stop("single_hop_connected_entity");
        logger.info("Time taken to compute single hop connected entity for edge: {} is: {} ms", entityMk.getKey(), tracker.toString());
    }

    /**
     * Only the direct pass runs for a gateway; the set of peer keys it returns is not used.
     */
    private void createGatewayTunnelTopology(final TimeTracker tracker, final GraphBuilder graphBuilder) throws Exception {
        logger.info("SDWan tunnel topology for gateway: {}", entityMk.getKey());
        tracker.start("directly_conneted_entity");


        final Node<DataContainer> srcNode = getNode(session, entityMk);
        if (srcNode == null) {
            logger.error("Unable to fetch srcNode: {}", entityMk);
            tracker.stop("directly_conneted_entity");
            return;
        }
        graphBuilder.addNode(srcNode);
        parseDirectlyConnectedEntities(graphBuilder);

        tracker.stop("directly_conneted_entity");
        logger.info("Time taken to compute directly connected edge for gateway: {} is: {} ms", entityMk.getKey(), tracker.toString());
    }

    /**
     * Defaults when the policy has no value: red 0, yellow 5, green 10, event 7.
     */
    private PropertyBag getGraphPropertyBag() {
        final PropertyBag propertyBag = new PropertyBag();


        propertyBag.setProperty(QOE_RED_THRESHOLD,
                getValueFromPolicy(IPolicyManager.PROPERTY.VELOCLOUD_QOE_RED_THRESHOLD.value, 0));
        propertyBag.setProperty(QOE_YELLOW_THRESHOLD,
                getValueFromPolicy(IPolicyManager.PROPERTY.VELOCLOUD_QOE_YELLOW_THRESHOLD.value, 5));
        propertyBag.setProperty(QOE_GREEN_THRESHOLD,
                getValueFromPolicy(IPolicyManager.PROPERTY.VELOCLOUD_QOE_GREEN_THRESHOLD.value, 10));
        propertyBag.setProperty(QOE_EVENT_THRESHOLD,
                getValueFromPolicy(IPolicyManager.PROPERTY.VELOCLOUD_QOE_EVENT_THRESHOLD.value, 7));

        return propertyBag;
    }

    /**
     * Submits one task per tunnel peer and merges each task's result into a synchronized set,
     * since tasks add to it concurrently. If submitting or completing the batch throws, an empty
     * set is returned, but nodes and links that tasks already added stay in the graph.
     */
    private Set<String> parseDirectlyConnectedEntities(final GraphBuilder graphBuilder) {
        logger.info("Parsing directly connected entities");
        final List<LiteReference> peerEntityRefs = sdwanTopologyService.getPeersConnectedByTunnel(entityMk);

        final Set<String> directConnectedEntityMks = Collections.synchronizedSet(new HashSet<>());

        final BatchOperation batchOperation = new BatchOperation(executor, logger);
        try {
            for (LiteReference peerEntityRef : peerEntityRefs) {
                batchOperation.submit(() -> directConnectedEntityMks.addAll(addDirectlyConnectedNode(graphBuilder,
                        peerEntityRef)));
            }

            batchOperation.complete();
        } catch (Exception e) {
            logger.error("Failed to get direct connected entities for srcEdge: {}", entityMk, e);
            return Collections.emptySet();
        }

        return directConnectedEntityMks;
    }

    /**
     * Handles one peer: orients the pair, fetches the tunnels between them and aggregates their
     * scores. Only when at least one tunnel exists are a node and a link added, so the returned
     * set holds zero or one key.
     */
    private Set<String> addDirectlyConnectedNode(final GraphBuilder graphBuilder, final LiteReference peerEntityRef) throws Exception {
        final Set<String> directConnectedEntityMks = new HashSet<>();

        ModelKey peerEntityMk = ModelKey.create(peerEntityRef.modelKey);
        final TunnelSrcDstEntityData srcDstEntityData = getTunnelSrcDstEntity(entityMk, peerEntityMk);

        final List<LiteReference> tunnelRefs = sdwanTopologyService.getTunnels(srcDstEntityData.srcEdgeMk, srcDstEntityData.dstEntityMk);

        // last 24 hours
        final long endTs = session.getSessionInitTime();
        // Window of 24 hours ending at the session's init time; for example, an endTs of
        // 1,000,000,000 gives a startTs of 913,600,000.
        final long startTs = endTs - 86400000L;

        final List<String> mks = tunnelRefs.stream()
                .map(LiteReference::getModelKey)
                .collect(Collectors.toList());

        final SDWANTopologyService.MetricAggResp resp = sdwanTopologyService.getMetricAggregateByMk(
                mks,
                metricNameByOt.get(ObjectType.VELOCLOUD_TUNNEL),
                1282,
                startTs,
                endTs);

        if (!tunnelRefs.isEmpty()) {
            // The peer node is built from the reference's own name without a session lookup, so
            // there is no null case here; an edge peer still gets its score bag in getNode.
            final Node<DataContainer> dstNode = getNode(peerEntityMk, peerEntityRef.name);
            graphBuilder.addNode(dstNode);
            // The string form of the ModelKey is recorded, and this set is later passed to
            // getTunnels in the single-hop phase.
            directConnectedEntityMks.add(peerEntityMk.toString());
            final PropertyBag propertyBag = new PropertyBag();
            // The query uses the oriented pair, so for a gateway the peer edge fills the srcEdge
            // slot and the gateway fills dstEntity.
            propertyBag.setProperty(TUNNEL_QUERY, String.format("velocloud tunnel where srcEdge.modelKey='%s' and dstEntity.modelKey='%s'",
                    srcDstEntityData.srcEdgeMk.getKey(), srcDstEntityData.dstEntityMk.getKey()));

            propertyBag.setProperty(TUNNEL_DATA_KEY, getTunnelData(tunnelRefs, resp));

            // The link always runs from the topology entity to the peer, whichever side the tunnel
            // orientation put them on.
            graphBuilder.addUndirectedEdge(entityMk.getKey(), peerEntityMk.getKey(), propertyBag);
        }

        return directConnectedEntityMks;
    }

    /**
     * For a gateway G and peer edge E the result is (src E, dst G); for any other entity type the
     * entity itself is the source edge and the peer is the destination.
     */
    private static TunnelSrcDstEntityData getTunnelSrcDstEntity(final ModelKey entityMk, final ModelKey peerEntityMk) {
        final ModelKey srcEdgeMk;
        final ModelKey dstEntityMk;
        // for a gateway the peer is the source edge
        if (entityMk.getObjectType() == ObjectType.VELOCLOUD_GATEWAY_VALUE) {
            srcEdgeMk = peerEntityMk;
            dstEntityMk = entityMk;
        } else {
            srcEdgeMk = entityMk;
            dstEntityMk = peerEntityMk;
        }
        return new TunnelSrcDstEntityData(srcEdgeMk, dstEntityMk);
    }

    /**
     * Pairs the source edge and destination entity after orientation, so the tunnel lookup and
     * query text use one agreed order.
     */
    public static class TunnelSrcDstEntityData {
        final ModelKey srcEdgeMk;
        final ModelKey dstEntityMk;

        public TunnelSrcDstEntityData(final ModelKey srcEdgeMk, final ModelKey dstEntityMk) {
            this.srcEdgeMk = srcEdgeMk;
            this.dstEntityMk = dstEntityMk;
        }
    }


    /**
     * Asks the service for tunnels from this edge toward the direct peers, grouped by the via key.
     * A null or empty map adds nothing, and a dst edge with no name is logged and skipped without
     * links.
     */
    private void parseSingleHopConnectedEntities(ModelKey dstEdgeMk, final Set<String> directConnectedEntityMks,
                                                 final GraphBuilder graphBuilder) throws Exception {
        logger.info("Parsing single hop connected entities");
        final Map<String, List<LiteReference>> tunnelRefsByViaMk = sdwanTopologyService.getTunnels(dstEdgeMk, directConnectedEntityMks);

        if (NullOrEmpty.isFalse(tunnelRefsByViaMk)) {
            final Node<DataContainer> dstNode = getNode(session, dstEdgeMk);
            if (dstNode == null) {
                logger.error("Unable to fetch Node: {}", dstEdgeMk);
                return;
            }

            graphBuilder.addNode(dstNode);

            // Each map key becomes the other end of the link and the dstEntity in the query text,
            // and gets its own score aggregation.
            for (Map.Entry<String, List<LiteReference>> entry : tunnelRefsByViaMk.entrySet()) {
                final PropertyBag propertyBag = new PropertyBag();
                propertyBag.setProperty(TUNNEL_QUERY, String.format("velocloud tunnel where srcEdge.modelKey='%s' and dstEntity.modelKey='%s'",
                        dstEdgeMk.getKey(), entry.getKey()));

                final List<String> mks = entry.getValue().stream()
                        .map(LiteReference::getModelKey)
                        .collect(Collectors.toList());

                // Recomputed for each entry from the same session init time, so every entry shares
                // one window.
                final long endTs = session.getSessionInitTime();
                final long startTs = endTs - 86400000L;

                final SDWANTopologyService.MetricAggResp resp = sdwanTopologyService.getMetricAggregateByMk(
                        mks,
                        metricNameByOt.get(ObjectType.VELOCLOUD_TUNNEL),
                        1282,
                        startTs,
                        endTs);

                propertyBag.setProperty(TUNNEL_DATA_KEY, getTunnelData(entry.getValue(), resp));

                graphBuilder.addUndirectedEdge(dstEdgeMk.getKey(), entry.getKey(), propertyBag);
            }
        }

    }

    /**
     * Yields one TunnelData per reference in input order. A metric missing for a tunnel is
     * skipped, so each entry holds zero to three values; for example, trans 8, voice absent and
     * video 9 give [(trans, "8"), (video, "9")].
     */
    private List<TunnelData> getTunnelData(final List<LiteReference> tunnelRefs, final SDWANTopologyService.MetricAggResp metricAgg) {
        if (NullOrEmpty.isTrue(tunnelRefs) || metricAgg == null) {
            logger.info("Received empty tunnelRefs or metric aggregation");
            return Collections.emptyList();
        }

        final List<TunnelData> ret = new ArrayList<>();
        for (LiteReference ref : tunnelRefs) {
            final TunnelData tunnelData = new TunnelData(ref);

            final List<String> metricNames = metricNameByOt.get(ObjectType.VELOCLOUD_TUNNEL);
            for (String metricName : metricNames) {
                final Map<String, Long> metricValByMk = metricAgg.metricValByMkByMetricName.get(metricName);
                if (metricValByMk == null || metricValByMk.get(ref.modelKey) == null) {
                    logger.info("Received empty metric data for tunnel: {} and metric name : {}", ref, metricName);
                    continue;
                }

                // The aggregated Long is stored as its decimal string.
                tunnelData.qoeValues.add(new TunnelData.PropValue(metricName, metricValByMk.get(ref.modelKey).toString()));
            }
            ret.add(tunnelData);
        }
        return ret;
    }


    /**
     * Reads the entity's _name through the session; a null or empty name returns null, which
     * callers treat as the node being unavailable.
     */
    @Nullable
    private Node<DataContainer> getNode(final IReadSession session, final ModelKey nodeMk) throws Exception {
        final String nodeName = (String) session.retrieve(nodeMk, BaseCoreEntity.PropertyName._name.name()).get();

        if (NullOrEmpty.isTrue(nodeName)) {
            logger.warn("Entity name not found for modelKey {}", nodeMk);
            return null;
        }

        return getNode(nodeMk, nodeName);
    }

    /**
     * The node id and container both use the model key string. Only edge nodes get a bag of score
     * metrics, and a failure while fetching them is logged and swallowed, so the node is returned
     * without a bag.
     */
    private Node<DataContainer> getNode(final ModelKey nodeMk, final String nodeName) {

        final Node<DataContainer> node = new Node<>();
        final String nodeMkStr = nodeMk.getKey();

        final DataContainer container = getDataContainer(nodeMk, nodeName);

        node.setId(nodeMk.getKey());
        node.setData(container);

        try {
            if (nodeMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE) {
                final long endTs = session.getSessionInitTime();
                final long startTs = endTs - 86400000L;
                final SDWANTopologyService.MetricAggResp resp = sdwanTopologyService.getMetricAggregateByMk(
                        Collections.singletonList(nodeMk.getKey()),
                        metricNameByOt.get(ObjectType.VELOCLOUD_EDGE),
                        ObjectType.VELOCLOUD_EDGE_VALUE,
                        startTs,
                        endTs);

                final List<String> metricNames = metricNameByOt.get(ObjectType.VELOCLOUD_EDGE);

                final PropertyBag propertyBag = new PropertyBag();

                for (String metricName : metricNames) {
                    Map<String, Long> metricValByMk = resp.metricValByMkByMetricName.get(metricName);
                    // A metric with no value for this edge is left out of the bag instead of being
                    // stored as empty.
                    if (metricValByMk == null || metricValByMk.get(nodeMkStr) == null) {
                        logger.info("Received empty metric data for edge: {} and metric name : {}", nodeMk, metricName);
                        continue;
                    }

                    propertyBag.setProperty(metricName, metricValByMk.get(nodeMkStr).toString());
                }

                node.setPropertyBag(propertyBag);
            }
        } catch (Exception e) {
            logger.error("Failed to get QoE value for edge: {}", nodeMk, e);
        }

        return node;
    }

    /**
     * Always a single, non-group node carrying the key, object type and name.
     */
    private static DataContainer getDataContainer(final ModelKey nodeMk, final String nodeName) {
        final DataContainer container = new DataContainer();

        container.setGroupNode(false);
        container.setModelKey(nodeMk.getKey());
        container.setObjectType(nodeMk.getObjectType());
        container.setName(nodeName);

        return container;
    }

    /**
     * Returns PolicyManager system value
     *
     * @param key the property key type
     * @param defaultValue the value used when the policy has none
     * @return the value
     */
    private int getValueFromPolicy(String key, int defaultValue) {

        // The policy value comes back as an Object, and its string form is parsed, so a
        // non-integer setting throws NumberFormatException.
        return Integer.parseInt(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VELOCLOUD.value, key, defaultValue).toString());

    }

    /**
     * Link payload: the tunnel reference plus the QoE name/value pairs found for it, in the order
     * of the tunnel metric list.
     */
    public static class TunnelData {
        public LiteReference liteRef;
        public final List<PropValue> qoeValues = new ArrayList<>();

        public TunnelData() {
        }

        public TunnelData(LiteReference ref) {
            this.liteRef = ref;
        }

        /**
         * One metric name and its value, both kept as strings.
         */
        public static class PropValue {
            public final String propertyName;
            public final String propertyValue;

            public PropValue(final String propertyName, final String propertyValue) {
                this.propertyName = propertyName;
                this.propertyValue = propertyValue;
            }
        }
    }
}
