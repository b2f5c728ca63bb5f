/*
 * Resolves each incoming performance metric batch to a ConfigKey (customer id, object type number,
 * object id). It does this by building an entity guid in the way the batch's manager type
 * requires, then looking up that guid's object id in the config store. Flow batches take a
 * two-phase path: prefetchFlowOids parses every payload of a message, derives flow guids and
 * fetches their object ids in one batch into flowGuidInfoMap. getCK later reads those ids back
 * through getPreComputedFlowOid. The map is per-instance state that each prefetch clears, so getCK
 * sees only the flows of the most recent prefetch.
 */
package com.pelvanix.programs.metrics;

import com.codahale.metrics.Counter;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.FlowRawStats;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.programs.flow.lookup.FlowAttributeBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.FlowDomainBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.FlowStatsEntityGuidFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainService;
import com.pelvanix.programs.store.cisco.aci.BaseACIStoreConfigProgram;
import com.pelvanix.programs.store.genericdevice.DeviceInterfaceServiceUtils;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;
import com.pelvanix.programs.store.vmware.nsxt.NSXTTNInterfaceModelKeyFinder;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.programs.utils.VCenterMetricGuidHelper;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigKeyHelper {
    private static Logger logger = LoggerFactory.getLogger(ConfigKeyHelper.class);

    private final ConfigStore configStore;
    private final DataModel dataModel;
    private final VCenterMetricGuidHelper vCenterMetricGuidHelper;
    private final NetopaGuidFinder netopaGuidFinder;
    private final SDWanFlowHelperCache sdWanFlowHelper;
    private final NSXTTNInterfaceModelKeyFinder nsxtInterfaceHelper;
    private final FlowStatsEntityGuidFinder statsEntityGuidFinder;

    private final Layer3DomainHelper l3DomainHelper;
    private final LookupDomainFinder lookupDomainService;

    /**
     * Key is the mor value plus the source and destination lookup domains of a flow batch; the
     * value pair is (flow guid, object id), where the id stays null until prefetchFlowOids joins
     * the batched lookup, and remains null if the store returned nothing for that guid.
     */
    private final Map<FlowGuidInfo, MutablePair<String, Long>> flowGuidInfoMap = new HashMap<>();

    private static final String FLOW_GUID_TIME = PelvanixMetrics.createMetricName(MetricStoreProgram.class, "flow_guid_time");
    /**
     * Accumulates elapsed nanoseconds from prefetchFlowOids, so it holds a running total of time
     * rather than a call count; its name is built against MetricStoreProgram's class.
     */
    private final Counter flowGuidTime = PelvanixMetrics.counter(FLOW_GUID_TIME, PelvanixMetrics.DD_REPORTER);

    /**
     * Only the three arguments are per-instance; every other helper comes from a getInstance
     * factory fed the same configStore, and l3DomainHelper is set first because the lookup-domain
     * service, stats finder, Netopa finder and SD-WAN cache all take it.
     */
    public ConfigKeyHelper(ConfigStore configStore,
                           DataModel dataModel,
                           VCenterMetricGuidHelper vCenterMetricGuidHelper) {
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.vCenterMetricGuidHelper = vCenterMetricGuidHelper;

        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        lookupDomainService = LookupDomainService.getInstance(l3DomainHelper,
                new FlowAttributeBasedLookupDomainFinder(l3DomainHelper),
                new FlowDomainBasedLookupDomainFinder(configStore, l3DomainHelper));
        statsEntityGuidFinder = FlowStatsEntityGuidFinder.getInstance(configStore, l3DomainHelper,
                ReporterCache.getInstance(configStore));
        netopaGuidFinder = NetopaGuidFinder.getInstance(configStore, l3DomainHelper, ReporterCache.getInstance(configStore), statsEntityGuidFinder);
        sdWanFlowHelper = SDWanFlowHelperCache.getInstance(configStore, ReporterCache.getInstance(configStore), l3DomainHelper);
        nsxtInterfaceHelper = NSXTTNInterfaceModelKeyFinder.getInstance();
    }

    /**
     * Must run for a message before getCK is asked about that message's FLOW_INFO batches, since
     * getCK only reads the map and returns null for a flow it does not find there; parse,
     * regex-group or store failures propagate to the caller.
     */
    public void prefetchFlowOids(SelfDescribingMessageDO inputSDM, int cid) throws Exception {
        long startTime = System.nanoTime();
        // Dropping the previous message's entries keeps getCK from matching a flow key left over
        // from an earlier prefetch.
        flowGuidInfoMap.clear();

        Set<String> guidsToFetch = new HashSet<>();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            PerformanceMetricBatch batch = PerformanceMetricBatch.parseFrom(payload.toByteArray());


            Pair<FlowGuidInfo, String> p = getFlowGuidInfo(batch, cid, inputSDM.getTimestamp());
            if (p != null) {
                String g = p.getRight();
                // A repeated key overwrites the earlier entry, and the set collapses repeated
                // guids, so each guid is requested once.
                flowGuidInfoMap.put(p.getLeft(), MutablePair.of(g, null));
                guidsToFetch.add(g);
            }
        }

        // One blocking batched lookup for all guids of the message, instead of one store call per
        // flow.
        Map<String, Long> oids = configStore.getObjectIdBatched(cid, guidsToFetch, true).get();
        // join the oids to flowGuidInfoMap
        for (MutablePair<String, Long> v : flowGuidInfoMap.values()) {
            // A guid absent from the result leaves the id null; getCK then falls back to
            // getOrCreateObjectIdWithStatus for that flow.
            v.right = oids.get(v.left);
        }
        long guidTime = System.nanoTime() - startTime;
        flowGuidTime.inc(guidTime);
    }

    /**
     * Returns null for batches that are not FLOW_INFO or whose mor value does not fully match
     * FLOW_KEY_REGEX; otherwise it pairs the map key with the flow guid built from the regex
     * groups and the resolved lookup domains.
     */
    private Pair<FlowGuidInfo, String> getFlowGuidInfo(PerformanceMetricBatch batch, int cid, long sdmTs) throws Exception {
        String type = batch.getMor().getType();
        if (!type.equals(ObjectType.FLOW_INFO.name())) {
            return null;
        }

        FlowGuidInfo flowGuidInfo = new FlowGuidInfo(
                batch.getMor().getVal(),
                batch.getSrcLookupDomain(),
                batch.getDstLookupDomain()
        );

        Matcher guidMatcher = MetricStoreProgram.FLOW_KEY_REGEX.matcher(batch.getMor().getVal());
        if (!guidMatcher.matches()) {
            return null;
        }

        char flowDomainId;
        ModelKey flowDomain;
        // An empty group 7 means no IP domain in the key, so the flow uses the customer's default
        // L3 domain with identity 1; for example, "5" instead resolves identity 5 at the message
        // timestamp.
        if (NullOrEmpty.isTrue(guidMatcher.group(7))) {
            flowDomainId = 1;
            flowDomain = l3DomainHelper.getDefaultDomain(cid);
        } else {
            // The identity is held as a char, so only the low 16 bits of the parsed number are
            // kept; the same char goes into the FlowKeyTuple below.
            flowDomainId = (char) Integer.parseInt(guidMatcher.group(7));
            flowDomain = l3DomainHelper.getL3ForUniqueIdentity(cid, sdmTs, flowDomainId);
        }

        WorkloadDomain workloadDomain;
        // Workload domains are passed on only when both are present and nonzero; a zero or missing
        // side leaves the lookup service to decide from the flow domain and the two IPs alone.
        if (batch.hasSrcLookupDomain() &&
                batch.hasDstLookupDomain() &&
                (batch.getSrcLookupDomain() != 0) &&
                (batch.getDstLookupDomain() != 0)
        ) {
            workloadDomain = WorkloadDomain.newBuilder()
                    .setSrcWorkloadDomain(batch.getSrcLookupDomain())
                    .setDstWorkloadDomain(batch.getDstLookupDomain())
                    .build();
        } else {
            workloadDomain = null;
        }

        // Groups 1 and 2 are the source and destination IP texts, turned into ints for both the
        // lookup context and the key tuple.
        int srcIp = IpAddressUtils.ipToInt(guidMatcher.group(1));
        int dstIp = IpAddressUtils.ipToInt(guidMatcher.group(2));

        LookupDomainFinder.FlowContextData contextData = new LookupDomainFinder.FlowContextData(workloadDomain, flowDomain, srcIp, dstIp);
        LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain = lookupDomainService.getLookupDomain(cid, sdmTs, contextData);

        // Groups 3 and 4 give the destination port range and group 5 a Protocol name; a
        // non-numeric port or unknown protocol name throws and aborts the whole prefetch.
        FlowKeyTuple kt = FlowKeyTuple.newBuilder()
                .setSrcIP(srcIp)
                .setDstIP(dstIp)
                .setDstPortStart(Integer.parseInt(guidMatcher.group(3)))
                .setDstPortEnd(Integer.parseInt(guidMatcher.group(4)))
                .setProtocol(Protocol.valueOf(guidMatcher.group(5)))
                .setIpDomain(flowDomainId).build();

        // The guid combines the 5-tuple and IP domain with the source and destination lookup
        // domain type and id, so the same 5-tuple seen under different lookup domains maps to
        // different flow objects.
        String flowGuid = GuidUtils.getFlowGuid(kt, ObjectType.valueOf(workloadLookupDomain.srcLookupDomain.getObjectType()),
                workloadLookupDomain.srcLookupDomain.getObjectId(),
                ObjectType.valueOf(workloadLookupDomain.dstLookupDomain.getObjectType()),
                workloadLookupDomain.dstLookupDomain.getObjectId());

        return Pair.of(flowGuidInfo, flowGuid);
    }

    /**
     * Dispatches on manager type to build a guid and resolve it; every path ends in a ConfigKey or
     * null, and any exception inside is logged and also turned into null, so callers only need to
     * check for null.
     */
    public ConfigKey getCK(PerformanceMetricBatch batch, int cid, PerformanceMetric metric, String collectorIID, long sdmTs) {
        try {
            String managerType = batch.getManagerType();
            // A missing or empty manager type is handled as a vCenter batch.
            if (NullOrEmpty.isTrue(managerType, true)) {
                managerType = "VCManager";
            }

            Pair<ObjectType, String> otAndGuid;
            ObjectType objectType = null;
            String guid = null, objectTypeStr;
            ManagedObjectReferenceDO mor = batch.getMor();

            switch (managerType) {
                case "VCManager":
                    long t1 = System.nanoTime();
                    // The metric's group from the data model is passed in, along with the instance
                    // name and mor, so the vCenter helper can choose the entity; a null pair means
                    // no mapping and the metric is dropped.
                    otAndGuid = vCenterMetricGuidHelper.getVCenterGuid(cid, batch.getManagerId(),
                            metric.getInstanceName(), mor, dataModel.getMetricInfo(metric.getMetricName()).getMetricDetails().getGroup());
                    if (otAndGuid == null) {
                        return null;
                    }

                    return _ck(cid, otAndGuid.getLeft(), otAndGuid.getRight());
                case "CISCOCATALYST4500":
                case "CISCON5K":
                case "CISCOUCS":
                case "FORCE10":
                case "ARISTA":
                case "JUNIPER":
                case "BROCADE_SWITCH":
                case "GENERIC_DEVICE":
                    // A mor value of "host" in any letter case means the device itself, so the
                    // guid is built from the hostname extracted from the manager id rather than
                    // from the mor value.
                    if (mor.getVal().toLowerCase().equals("host")) {
                        guid = CiscoUtils.getObjectGuid(batch.getManagerId(), CommonUtils.extractHostname(batch.getManagerId()));
                    } else {
                        guid = CiscoUtils.getObjectGuid(batch.getManagerId(), mor.getVal());
                    }
                    // The canonical-type table is keyed by the batch's own manager type and mor
                    // type; ObjectType.valueOf throws for an unmapped name, which the catch below
                    // turns into null.
                    objectTypeStr = ModelConstants.ciscoTypeToCanonicalType.get(Pair.of(batch.getManagerType(), mor.getType()));
                    objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(objectTypeStr));
                    logger.debug("mgr={} guid={} oTypeStr={} oType={} morType={} morVal={}", batch.getManagerId(), guid, objectTypeStr, objectType, mor.getType(), mor.getVal());
                    return _ck(cid, objectType, guid);

                case "CISCOACI":
                    objectTypeStr = ModelConstants.ciscoTypeToCanonicalType.get(Pair.of(batch.getManagerType(), mor.getType()));
                    objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(objectTypeStr));

                    // Switch ports and port channels use an id taken from the mor value, while any
                    // other ACI type uses the raw mor value.
                    if (ObjectType.SWITCH_PORT.equals(objectType)) {
                        guid = CiscoUtils.getObjectGuid(batch.getManagerId(), BaseACIStoreConfigProgram.getSwitchPortId(mor.getVal()));
                    } else if (ObjectType.PORT_CHANNEL.equals(objectType)) {
                        guid = CiscoUtils.getObjectGuid(batch.getManagerId(), BaseACIStoreConfigProgram.getPortChannelId(mor.getVal()));
                    } else {
                        guid = CiscoUtils.getObjectGuid(batch.getManagerId(), mor.getVal());
                    }
                    return _ck(cid, objectType, guid);

                case "NSXTManager":
                    // These three NSX-T cases need a metric with a non-empty instance name;
                    // without one, the mor type falls through to the generic table lookup below.
                    if ("TransportNode".equals(mor.getType()) && metric != null && NullOrEmpty.isFalse(metric.getInstanceName())) {
                        String modelKey = nsxtInterfaceHelper.getObjectMK(mor.getVal(), metric.getInstanceName(), batch.getManagerId(), cid, configStore, sdmTs);
                        if (modelKey != null) {
                            ModelKey mk = ModelKey.create(modelKey);
                            // The helper already returns a full model key, so the ConfigKey is
                            // built from it directly, with no object-id lookup.
                            return new ConfigKey(cid, mk.getObjectType(), mk.getObjectId());
                        } else {
                            logger.warn("MetricStoreProgram - getCK: {} {} ", mor.getVal(), metric.getInstanceName());
                            return null;
                        }
                    } else if ("LogicalRouter".equals(mor.getType()) && metric != null && NullOrEmpty.isFalse(metric.getInstanceName())) {
                        String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(batch.getManagerId(), mor.getVal(), "default");
                        // The instance name is the NAT rule number, so a non-numeric name throws
                        // and yields null; the router guid always uses the "default" VRF.
                        String ruleGuid = GuidUtils.getNatRuleGuid(vrfGuid, Integer.parseInt(metric.getInstanceName()));
                        return _ck(cid, ObjectType.NSXT_EDGE_NAT_RULE, ruleGuid);
                    } else if ("ClusterNode".equals(mor.getType()) && metric != null && NullOrEmpty.isFalse(metric.getInstanceName())) {
                        String nicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(mor.getVal(), metric.getInstanceName());
                        return _ck(cid, ObjectType.GENERIC_NETWORK_INTERFACE, nicGuid);
                    }

                    objectTypeStr = ModelConstants.nsxtTypeToCanonicalType.get(mor.getType());
                    objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(objectTypeStr));
                    guid = NSXTGuidCreator.createGuid(objectType, mor.getVal(), batch.getManagerId());
                    // For FirewallRule and FileSystem, the guid from the instance name replaces
                    // the one built from the mor value just above.
                    if(("FirewallRule".equals(mor.getType()) ||
                            "FileSystem".equals(mor.getType()))
                            && metric != null) {
                        guid = NSXTGuidCreator.createGuid(objectType, metric.getInstanceName(), batch.getManagerId());
                    }
                    return _ck(cid, objectType, guid);

                case "NSXManager":
                    if ("com.pelvanix.model.vmware.nsx.FileSystem.metric".equals(mor.getType())) {
                        // For this mor type, the mor value already is the object id, so the key is
                        // built with a fixed type number and no store lookup.
                        return new ConfigKey(cid, 401, Long.parseLong(mor.getVal()));
                    }

                    // NSX-V metrics other than file system ones get their type and guid from the
                    // load-balancer helper.
                    otAndGuid = NSXVLBMetricHelper.getOTAndGuidForNSXVLBMetric(metric, batch);
                    return _ck(cid, otAndGuid.getLeft(), otAndGuid.getRight());

                case "NSXALBManager":
                    objectTypeStr = ModelConstants.nsxalbTypeToCanonicalType.get(mor.getType());
                    objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(objectTypeStr));
                    guid = NSXTGuidCreator.createGuid(objectType, mor.getVal(), batch.getManagerId());
                    return _ck(cid, objectType, guid);

                case "IPFIX":
                case "AWSManager":
                case "AzureManager": {
                    // The mor type must name an ObjectType exactly; otherwise valueOf throws and
                    // the result is null.
                    ObjectType ot = ObjectType.valueOf(batch.getMor().getType());
                    switch (ot) {
                        case FLOW_INFO:
                            // Unlike the other branches, a flow with no known id gets one created
                            // on demand, so flow objects are registered as their metrics arrive.
                            Pair<String, Long> p = getPreComputedFlowOid(batch);
                            if (p == null) {
                                return null;
                            }
                            Long oid = p.getRight();
                            if (oid == null) {
                                oid = configStore.getOrCreateObjectIdWithStatus(cid, p.getLeft()).get().getKey();
                            }
                            return new ConfigKey(cid, ObjectType.FLOW_INFO_VALUE, oid);
                        case VELOCLOUD_EDGE_DESTINATION_SERVICE:
                            // Both the edge observation id and the destination service id are
                            // parsed from the mor value; either being unparseable drops the
                            // metric.
                            Integer edgeId = VeloCloudUtils.getEdgeObsId(mor.getVal());
                            if (edgeId == null) {
                                return null;
                            }
                            Integer dstServiceId = VeloCloudUtils.getDestinationServiceId(mor.getVal());
                            if (dstServiceId == null) {
                                return null;
                            }
                            ModelKey destinationService = sdWanFlowHelper.getDestinationService(cid, edgeId, dstServiceId);
                            if (destinationService == null) {
                                return null;
                            }
                            // The key takes its customer id from the resolved model key, not from
                            // the cid argument.
                            return new ConfigKey(
                                    destinationService.getCustomerId(),
                                    destinationService.getObjectType(),
                                    destinationService.getObjectId()
                            );

                        case VELOCLOUD_EDGE:
                            // The mor value is the numeric edge id; a non-numeric value throws and
                            // yields null.
                            ModelKey edge = sdWanFlowHelper.getEdge(cid, Integer.parseInt(mor.getVal()));
                            if (edge == null) {
                                return null;
                            }
                            return new ConfigKey(
                                    edge.getCustomerId(),
                                    edge.getObjectType(),
                                    edge.getObjectId()
                            );

                        case VELOCLOUD_LINK:
                            VeloCloudUtils.EdgeLinkData edgeLinkData = VeloCloudUtils.getEdgeLinkData(mor.getVal());
                            if (edgeLinkData == null) {
                                return null;
                            }
                            // Link resolution also depends on the collector instance id, along
                            // with the edge observation domain id and link UUID parsed from the
                            // mor value.
                            ModelKey link = sdWanFlowHelper.getLink(cid, collectorIID, edgeLinkData.getEdgeObservationDomainId(), edgeLinkData.getLinkUUID());
                            if (link == null) {
                                return null;
                            }

                            return new ConfigKey(
                                    link.getCustomerId(),
                                    link.getObjectType(),
                                    link.getObjectId()
                            );
                        case VELOCLOUD_TUNNEL:
                        case VELOCLOUD_LINK_APPLICATION:
                            // For tunnels and link applications, the mor value is used directly as
                            // the guid.
                            return _ck(cid, ot, batch.getMor().getVal());

                    }
                    // Any other object type reported by these managers resolves to null.
                    return null;
                }

                case "FLOW_STATS":
                    // The mor type names a reporter entity type; an entity type with no mapped
                    // object type, or an empty guid, gives null.
                    FlowRawStats.Reporter.EntityType entityType = FlowRawStats.Reporter.EntityType.valueOf(batch.getMor().getType());
                    ObjectType ot = statsEntityGuidFinder.getObjectType(entityType);
                    if (ot != null) {
                        String statEntityGuid = statsEntityGuidFinder.getGuid(cid, entityType, mor.getVal(), batch.getManagerId()).orNull();
                        if (NullOrEmpty.isFalse(statEntityGuid)) {
                            return _ck(cid, ot, statEntityGuid);
                        }
                    }
                    return null;

                case "NETOPA_LATENCY":
                    // A null object type means the mor type is not a Netopa entity this finder
                    // handles.
                    ObjectType netopaEntityOT = netopaGuidFinder.getOTForNetopaEntity(batch.getMor().getType());
                    if (null != netopaEntityOT) {
                        String netopaEntityGuid = netopaGuidFinder.getNetopaEntityGuid(cid, batch.getManagerId(),
                                netopaEntityOT, batch.getMor().getVal());
                        if (NullOrEmpty.isFalse(netopaEntityGuid)) {
                            return _ck(cid, netopaEntityOT, netopaEntityGuid);
                        }
                    }
                    return null;

                case "VeloCloudManager": {

                    String metricType = batch.getMor().getType();
                    // The mor type maps straight to an ObjectType through the VeloCloud table, and
                    // the guid combines the mor value and manager id for that type.
                    ObjectType veloOt = ModelConstants.veloCloudTypeToCanonicalType.get(metricType);
                    String entityGuid = GuidUtils.getVeloCloudEntityGuid(batch.getMor().getVal(), batch.getManagerId(), veloOt);
                    return _ck(cid, veloOt, entityGuid);
                }

                case "DEVICE_INF_SERVICE_MANAGER_TYPE": {
                    // The mor value encodes the device interface service; an unparseable value
                    // gives an empty guid and therefore null.
                    String deviceInfGuid = getDeviceInterfaceGuid(cid, sdmTs, batch.getMor().getVal());
                    if (NullOrEmpty.isFalse(deviceInfGuid)) {
                        return _ck(cid, ObjectType.valueOf(batch.getMor().getType()), deviceInfGuid);
                    } else {
                        return null;
                    }
                }
                case "PolicyManager": {
                    String policyManagerMetricType = batch.getMor().getType();
                    ObjectType policyOt = ModelConstants.policyManagerTypeToCanonicalType.get(policyManagerMetricType);
                    PolicyManagerGuidCreator policyManagerGuidCreator = new PolicyManagerGuidCreator();
                    // A new creator is built on every call; note that the argument order is the
                    // manager id first, then the mor value.
                    String policyManagerEntityGuid = policyManagerGuidCreator.createGuid(policyOt, batch.getManagerId(), batch.getMor().getVal());
                    return _ck(cid, policyOt, policyManagerEntityGuid);
                }
            }

            // Reached only when no case matched; a matched case always returns before this point.
            logger.warn("unsupported manager type: " + managerType);
            return null;
        } catch (Exception e) {
            // The mor text is flattened to one line for the log, and metric fields are logged as
            // empty when the metric is null.
            logger.error("exception getting guid/type managerType={} managerId={} mor={} metric={} instance={}",
                    batch.getManagerType(),
                    batch.getManagerId(),
                    StringUtils.removeNewLines(batch.getMor().toString()),
                    (metric != null) ? metric.getMetricName() : "",
                    (metric != null) ? metric.getInstanceName() : "",
                    e);
            return null;
        }
    }

    /**
     * Resolves a guid to its object id with a blocking store call; when the store has no id for
     * the guid, the metric is dropped as belonging to an unknown entity, so this path never
     * creates objects.
     */
    private ConfigKey _ck(int cid, ObjectType ot, String guid) throws Exception {
        Long objectId = null;
        ConfigKey ck;
        long t1 = System.nanoTime();

        objectId = configStore.getObjectId(cid, guid, true).get();
        if (objectId == null) {
            logger.debug("got metric for an unknown customerId={} GUID={}, ot = {}. ignoring it..", cid, guid, ot);
            ck = null;
        } else {
            ck = new ConfigKey(cid, ot.getNumber(), objectId);
        }
        return ck;
    }

    /**
     * Parses the mor value into device and service fields, resolves the L3 domain for its short
     * domain id at the message time, then builds the service endpoint guid and nests it in the
     * device interface guid; returns null only when parsing fails.
     */
    private String getDeviceInterfaceGuid(int cid, long sdmTs, String deviceInfMorValue) {
        DeviceInterfaceServiceUtils.DeviceInterfaceServiceMorVal disMorVal = DeviceInterfaceServiceUtils.getDeviceInterfaceMorVal(deviceInfMorValue);
        if (disMorVal == null) {
            return null;
        }
        ModelKey l3DomainMk = l3DomainHelper.getL3ForUniqueIdentity(cid, sdmTs, disMorVal.getShortDomain());
        // The endpoint guid uses the L3 domain's object id, the service IP, the port range and the
        // protocol; a different domain for the same IP gives a different endpoint.
        String sepGuid = GuidUtils.getServiceEpGuid(disMorVal.getServiceIp(), l3DomainMk.getObjectId(), Pair.of(disMorVal.getPortStart(), disMorVal.getPortEnd()), disMorVal.getProtocol());
        return GuidUtils.getDeviceInterfaceServiceGuid(disMorVal.getDeviceIp(), String.valueOf(disMorVal.getInterfaceIndex()), sepGuid);
    }

    /**
     * Rebuilds the same three-field key as getFlowGuidInfo, so a lookup hits only for a batch
     * whose mor value and both lookup domains equal those seen in the last prefetch.
     */
    private Pair<String, Long> getPreComputedFlowOid(PerformanceMetricBatch batch) {
        String type = batch.getMor().getType();
        if (!type.equals(ObjectType.FLOW_INFO.name())) {
            return null;
        }

        return flowGuidInfoMap.get(
                new FlowGuidInfo(
                        batch.getMor().getVal(),
                        batch.getSrcLookupDomain(),
                        batch.getDstLookupDomain()
                )
        );
    }

    /**
     * Value key for flowGuidInfoMap; equality covers all three fields, so a fresh instance built
     * from a batch finds the entry stored for an equal one.
     */
    private static class FlowGuidInfo {
        final String mor;
        final int srcDomain;
        final int dstDomain;

        private FlowGuidInfo(String mor, int srcDomain, int dstDomain) {
            this.mor = mor;
            this.srcDomain = srcDomain;
            this.dstDomain = dstDomain;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FlowGuidInfo that = (FlowGuidInfo) o;
            return srcDomain == that.srcDomain &&
                    dstDomain == that.dstDomain &&
                    Objects.equals(mor, that.mor);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, which keeps HashMap lookups consistent with
            // equality.
            return Objects.hash(mor, srcDomain, dstDomain);
        }
    }
}
