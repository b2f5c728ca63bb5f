/*
 * Consumes batches of flow triggers and keeps one denormalized flow record per flow in the config
 * store. It also emits service-endpoint and endpoint-IP messages. doMap hands a Flows message to
 * processFlows, which filters triggers, spreads them over four lists by key-tuple hash and runs
 * processBatch on each list in a shared pool. processBatch prefetches domains and object ids, then
 * routes each trigger by type. ACTIVE and HEARTBEAT go through denormAndStore and denormFlowInfo
 * with their enrich helpers, while INACTIVE and STALE trim or close the stored flow.
 * Service-endpoint data collects in a per-customer cache that is flushed into messages on a timer
 * or size limit, and doStart must run first because it builds the helpers all of this uses.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.common.utils.Tracer;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.cloud.azure.core.AzureNetworkSecurityGroup;
import com.pelvanix.model.cloud.azure.core.AzureVirtualNetwork;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.FQDN;
import com.pelvanix.model.core.FlowsData;
import com.pelvanix.model.core.IpMembership;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VrfNatInfo;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.diff.ProtoMessageDiffer;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.FirewallAction;
import com.pelvanix.model.denormalized.FlowAttribute;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowInfoDOOrBuilder;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.K8sFlowEpInfo;
import com.pelvanix.model.denormalized.KubernetesNodeDO;
import com.pelvanix.model.denormalized.L7Info;
import com.pelvanix.model.denormalized.LoadBalancerInfo;
import com.pelvanix.model.denormalized.ProtectionStatus;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.Reporter;
import com.pelvanix.model.denormalized.SDWanEntity;
import com.pelvanix.model.denormalized.SDWanInfo;
import com.pelvanix.model.denormalized.SepSdmPayload;
import com.pelvanix.model.denormalized.ServiceEndpointDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.flow.FlowsCoreEntity;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.FlowInfoTag;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.flow.base.TriggerType;
import com.pelvanix.model.protobufs.DnsDetails;
import com.pelvanix.model.protobufs.FlowSubtype;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.IpDetails;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.velocloud.VeloCloudAdminDomain;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXEdgeAppliance;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FeatureControlFlags;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.programs.flow.lookup.FlowAttributeBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.FlowDomainBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainService;
import com.pelvanix.programs.flow.sdwan.SDWanInfoHelper;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.servicemgmt.dnsrequest.DnsRequestStore;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.RetentionManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.FlowStoreUtils;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import static java.util.Comparator.comparing;

/**
 * Per-collector merging is the rule throughout. Each list kept on a stored flow (attributes,
 * active collector ids, reporters, load balancer, L7 and SD-WAN entries) is tagged with the
 * collector that reported it. A new trigger therefore replaces only its own collector's entries
 * and leaves the others untouched. Instance fields hold helpers created in doStart plus feature
 * flags reloaded on each doMap, and the batch tasks read them concurrently.
 */
public class FlowStoreProgram extends BaseStoreConfigProgram<FlowsCoreEntity, FlowsData> {
    /**
     * Key under which a flow's NAT tags are placed in the per-flow context map that denormFlowInfo
     * passes to the FlowStoreProgramUtils denorm and tag helpers.
     */
    final static String FLOW_NAT_CAT = "FLOW_NAT_CAT";
    /**
     * Number of lists processFlows splits one Flows message into, and so the most batch tasks it
     * submits to the pool for one message.
     */
    private static final int CONCURRENCY = 4;
    /**
     * One below Long.MAX_VALUE. It is passed as the read time to the retrieve calls that fetch the
     * newest stored flow or rule, independent of the trigger's own timestamp.
     */
    private static final long LATEST = 0X7FFFFFFFFFFFFFFEL;
    /**
     * Heartbeats older than this many whole hours are dropped in processFlows; the age example
     * there shows the cut-off.
     */
    private static final int HEARTBEAT_STALE_MAX_HOURS = 8;
    /**
     * Label passed to the flow-name builder for the source side when the trigger carries the
     * bucketed IPFIX client IP tag.
     */
    private static final String GENERIC_INTERNET_IP = "Aggregated Internet Src Ip";
    /**
     * Minimum spacing between flushes of the service-endpoint cache, 10 * 60 * 1000 = 600,000 ms.
     * It is public and mutable so tests can shorten it.
     */
    @VisibleForTesting
    public static int EP_SDMS_FREQUENCY_MS = 10 * 60 * 1000;
    /**
     * Number of cached service endpoints grouped per round in generateSepSdms; each round fills
     * its own set of per-bucket message builders.
     */
    private static final int SEP_INFO_PARTITION_SIZE = 1000;
    /**
     * Cache size for one customer that forces a service-endpoint flush even before the time
     * spacing has passed.
     */
    private static final int SEP_INFO_MAX_CACHE_SIZE = 100000;
    
    /**
     * Total order over DNS records (IP domain, IP, host name, domain name). enrichDnsInfo sorts
     * with it so the same lookup result is stored in the same order and does not register as a
     * change.
     */
    final static Comparator<DnsDetails> DNS_DETAILS_COMPARATOR = Comparator
                    .comparing(DnsDetails::getIpDomain)
                    .thenComparing(DnsDetails::getIp)
                    .thenComparing(DnsDetails::getHostName)
                    .thenComparing(DnsDetails::getDomainName);

    /**
     * Two days, 172,800,000 ms, subtracted from the retention period when processFlows computes
     * the maximum flow age.
     */
    private static final long FLOW_AGE_BUFFER_MS = 2 * 24 * 60 * 60 * 1000L; //2 days
    /**
     * Divisor used for the maximum flow age when customer policy sets none; 1 leaves the age
     * unchanged.
     */
    private static final long DEFAULT_FLOW_AGE_DIVISION_FACTOR = 1L;
    /**
     * Passed to storeFlow as the previous version time when no stored flow record came back.
     */
    private static final long VERSION_TIME_NOT_SET = -1L;
    /**
     * Label placed between the VIP and the port in the text built by getLBDisplayName.
     */
    private static final String LOAD_BALANCER = "Load Balancer";
    /**
     * Builds service-endpoint objects, bucket numbers and message builders for generateSepSdms,
     * and the references that SEPInfo.getRef returns.
     */
    private final ServiceEndpointHelper srvcEpHelper = new ServiceEndpointHelper(logger);
    // compare by manager oid/rule_id FlowStoreProgramHelper.getRuleId/action/collector_id.
    private static final Comparator<FlowAttribute> byManager = comparing(e -> e
                    .getFirewallManager().getModelKey());
    private static final Comparator<FlowAttribute> byRuleId = comparing(FlowAttribute::getReportedRuleId);
    private static final Comparator<FlowAttribute> byAction = comparing(FlowAttribute::getReportedAction);
    private static final Comparator<FlowAttribute> byCollectorId = comparing(FlowAttribute::getCollectorId);
    /**
     * Full order for the attribute list written on a flow. updateAttributes sorts with it so an
     * unchanged set of attributes produces an identical list and no spurious diff.
     */
    private static final Comparator<FlowAttribute> managerRuleActionCmp =
                    byManager
                    .thenComparing(byRuleId)
                    .thenComparing(byAction)
                    .thenComparing(byCollectorId);
    /**
     * Orders reporters by reporter model key, then collector id. The TreeSets built with it in
     * denormAndStore treat entries equal under this order as one, so a reporter added twice for
     * one collector is kept once.
     */
    private static final Comparator<Reporter> REPORTER_SORTER =
                    comparing((Reporter e) -> e.getReporter().getModelKey())
                    .thenComparing(Reporter::getCollectorId);

    /**
     * Orders load balancer infos by type name, then collector id. The TreeSet in denormAndStore
     * therefore keeps at most one entry per type and collector.
     */
    private static final Comparator<LoadBalancerInfo> LB_SORTER =
                    comparing((LoadBalancerInfo e) -> e.getType().toString())
                    .thenComparing(LoadBalancerInfo::getCollectorId);

    /**
     * Orders L7 infos by app id, then collector id, so each app id appears once per collector in
     * the L7 set.
     */
    private static final Comparator<L7Info> L7_SORTER = comparing(L7Info::getAppId)
            .thenComparing(L7Info::getCollectorId);

    /**
     * Orders SD-WAN entities by collector, then segment key and name, then destination key and
     * name. The TreeSets in SDWanFlowData merge entities that match on all of these, so entities
     * differing only in next-hop node count as one.
     */
    private static final Comparator<SDWanEntity> SD_WAN_ENTITY_SORTER =
            comparing(SDWanEntity::getCollectorId)
                    .thenComparing(e -> e.getSdwanSegment().getModelKey())
                    .thenComparing(e -> e.getSdwanSegment().getName())
                    .thenComparing(e -> e.getSdwanDestination().getModelKey())
                    .thenComparing(e -> e.getSdwanDestination().getName());

    /**
     * Shared pool that runs the per-batch tasks submitted by processFlows.
     */
    private static final ListeningExecutorService pool =
                    PelvanixExecutors.instance()
                                    .getFixedSizeExecutor("flow-store-program-exec");
    /**
     * Separate pool handed to IpMembershipIndex in doStart.
     */
    private static final ListeningExecutorService ipMembershipPool =
            PelvanixExecutors.instance()
                    .getFixedSizeExecutor("flow-store-program-ip-membership-exec");
    private IpTagsHelper ipTagsHelper;
    private ConfigStore.IpMetadataStore ipMetadataStore;
    private IpMembershipIndex ipMembershipIndex;
    private DnsMapping dnsMapping;
    private RetentionManager retentionManager;
    /**
     * Service-endpoint info per customer id, then per service-endpoint guid. It accumulates across
     * doMap calls until processFlows flushes it into messages and clears every customer at once.
     */
    private ConcurrentMap<Integer, ConcurrentMap<String, SEPInfo>> sepCache = new ConcurrentHashMap<>();
    private EipCache eipCache;
    /**
     * Wall time of the last service-endpoint flush. Zero here and in doStart makes the first
     * processFlows call flush, since the elapsed time then exceeds the spacing.
     */
    private long lastExecutionTime = 0;
    private Layer3DomainHelper l3DomainHelper;
    private LookupDomainFinder lookupDomainService;
    private ReporterCache reporterCache;
    private SDWanFlowHelperCache sdwanHelper;
    private FlowStoreProgramHelper storeHelper;
    private PolicyManagerGuidCreator policyManagerGuidCreator;
    private VMSecurityCache vmSecurityCache;
    private static final String SDM_TYPE = PelvanixMetrics.createMetricName(FlowStoreProgram.class, "sdmType");
    private SDWanInfoHelper sdWanInfoHelper;
    private L2ExtensionHelper l2ExtensionHelper;
    private TGWFlowHelper tgwHelper;
    private FederationFlowsEnrichHelper federationFlowsEnrichHelper;
    private ConnectionEntityMappingService connectionEntityMappingService;
    private FeatureControlFlags featureControlFlags;
    /**
     * Feature flags reloaded at the start of each doMap. One controls whether detected IP sets and
     * security groups are written on flows for physical endpoints. One controls whether they are
     * written onto endpoint IP entities, and one is forwarded to the NIC and VM denorm helpers.
     */
    private boolean attachSecurityGroupIPSetForPhysicalOnFlows;
    private boolean attachSecurityGroupIPSetOnEIP;
    private boolean attachSecurityGroupIPSetForNicOnFlows;


    /**
     * Runs the base start first and gives up if it fails. A failure to open the IP metadata store
     * is only logged, and setGeoInfo later absorbs the resulting errors by logging them. Failures
     * creating the IP membership index or the connection mapping service are rethrown and abort
     * the start. The flow-closure limit given to FlowStoreProgramHelper is read from system policy
     * for customer 0, defaulting to 1.
     */
    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        try {
            ipMetadataStore = configStore.getIpMetadataStore();
        } catch (Exception e) {
            logger.error("Couldn't initialize ipMetadataStore", e);
        }
        // Endpoint IP entities are fetched and collected for output through this cache;
        // processFlows later drains its messages.
        eipCache = EipCache.instance(configStore);
        ipTagsHelper = IpTagsHelper
                        .get(configStore, IpTagsHelper.DEFAULT_REFRESH_SECS);
        try {
            ipMembershipIndex = IpMembershipIndex.get(
                    ConfigStoreFactory.getInstance()
                            .getOrCreateUncachedStore(configStoreType),
                    ipMembershipPool);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        // DNS mapping is backed by the DNS request store and is stopped again in postShutdown.
        dnsMapping = DnsMapping.getInstance(configStore, DnsRequestStore.instance(configStore), dataModel);
        retentionManager = new RetentionManager(policyManager);
        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);

        // Lookup domains come from a service that combines an attribute-based finder and a
        // domain-based finder over the same layer-3 helper.
        lookupDomainService = LookupDomainService.getInstance(l3DomainHelper,
                new FlowAttributeBasedLookupDomainFinder(l3DomainHelper),
                new FlowDomainBasedLookupDomainFinder(configStore, l3DomainHelper));
        reporterCache = ReporterCache.getInstance(configStore);
        sdwanHelper = SDWanFlowHelperCache.getInstance(configStore, reporterCache, l3DomainHelper);
        storeHelper = new FlowStoreProgramHelper(
                configStore,
                new ProtoMessageDiffer(),
                new FlowDiffProcessor(dataModel),
                policyManager.getSystemValue(0,
                        IPolicyManager.NAMESPACE.PROTECTION.value,
                        IPolicyManager.PROPERTY.MAX_ALLOWED_FLOW_CLOSURE.value,
                        1L).intValue(),
                logger);
        policyManagerGuidCreator = new PolicyManagerGuidCreator();
        vmSecurityCache = VMSecurityCache.getInstance(configStore);
        lastExecutionTime = 0L;
        sdWanInfoHelper = new SDWanInfoHelper();
        l2ExtensionHelper = new L2ExtensionHelper();
        federationFlowsEnrichHelper = new FederationFlowsEnrichHelper();
        tgwHelper = new TGWFlowHelper();
        try {
            connectionEntityMappingService = ConnectionEntityMappingService
                            .get(configStore);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        featureControlFlags = FeatureControlFlags.getInstance(policyManager);
        return true;
    }

    /**
     * Reloads feature flags before any batch task starts, so all tasks for this message see the
     * same values. An empty Flows message is logged and ignored. Otherwise processFlows does the
     * work, and the messages it generates are appended to sdms.
     */
    @Override
    protected void doMap(final FlowsCoreEntity coreObj, final int cid, final List<SelfDescribingMessageDO> sdms) {
        final long startTime = System.currentTimeMillis();
        loadFeatureFlags();
        final Flows flows = (Flows) coreObj.getVendorObject();
        if (flows.getFlowsCount() == 0) {
            logger.warn("ignoring empty flows proto object");
            return;
        }
        Tracer.tee(logger, "FlowStoreProgram: start. num_triggers={}, collector_id={} wall_time={}", flows.getFlowsCount(), flows.getCollectorId(), startTime);
        try {
            processFlows(cid, flows, sdms);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        final long endTime = System.currentTimeMillis();
        Tracer.tee(logger, "FlowStoreProgram:complete wall_time={} elapsed_time={} ms", endTime, endTime - startTime);
    }

    /**
     * Resolves the flow domain from the key tuple's IP domain, read as a char identity at the
     * trigger time, or from the customer's default domain when that is absent. It then asks the
     * lookup domain service for source and destination lookup domains, using that domain, the
     * flow's workload domain and both IPs. Left holds the flow domain and right the per-side
     * lookup domains. processFlows and processBatch each call it for the same trigger.
     */
    private Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> getWorkloadLookupDomain(int cid, long ts, FlowInfo flowInfo) throws Exception{
        FlowKeyTuple keyTuple = flowInfo.getKeyTuple();
        ModelKey flowDomain;
        if (keyTuple.hasIpDomain()) {
            flowDomain =
                    l3DomainHelper.getL3ForUniqueIdentity(cid, ts,
                            (char) keyTuple.getIpDomain());
        } else {
            flowDomain = l3DomainHelper.getDefaultDomain(cid);
        }
        return Pair.of(flowDomain,
                lookupDomainService.getLookupDomain(cid,
                        ts, 
                        new LookupDomainFinder.FlowContextData(
                        FlowStoreProgramUtils.getWorkloadDomainFromFlowInfo(flowInfo),
                        flowDomain,
                        keyTuple.getSrcIP(), keyTuple.getDstIP())));
    }

    /**
     * Works in three stages. First a serial pass filters triggers, assigns each to a batch and
     * collects service-endpoint guids. Next parallel processBatch tasks run and are awaited. Last,
     * the message's service endpoints are folded into sepCache, which is flushed when due.
     * Endpoint IP messages from eipCache are appended on every call.
     */
    private void processFlows(int cid, Flows flows,
                    List<SelfDescribingMessageDO> sdms)
                    throws Exception {
        final long startTime = System.currentTimeMillis();
        //read customer specific retention days
        int flowCfgRetentionDays = retentionManager
                        .getConfigRetentionDays(cid, ObjectType.FLOW_INFO,
                                        dataModel);
        int graceDays = retentionManager.getGraceRetentionDays(cid);
        // Oldest activity time still inside retention. Example: 30 retention days plus 2 grace
        // days gives now - 32 * 86,400,000 = now - 2,764,800,000 ms.
        long minActivity =
                        Clock.instance().getCurrentTimeMillis() - (flowCfgRetentionDays
                                        + graceDays) * 24
                        * 60
                        * 60
                        * 1000L;
        // Customer policy can shorten the maximum age of a stored flow version through this
        // divisor.
        final long flowAgeDivisionFactor =
                        policyManager
                        .getSystemValue(cid,
                                        IPolicyManager.NAMESPACE.POLICY.value,
                                        IPolicyManager.PROPERTY.FLOW_AGE_DIVISION_FACTOR.value,
                                        DEFAULT_FLOW_AGE_DIVISION_FACTOR);

        // Example: 30 retention days gives (2,592,000,000 - 172,800,000) / 1 = 2,419,200,000 ms,
        // which is 28 days; a divisor of 2 halves it to 14 days. denormAndStore marks a flow stale
        // once its stored version is at least this old.
        long maxFlowAge =
                        ((flowCfgRetentionDays *24*60*60*1000L)
                            - FLOW_AGE_BUFFER_MS) / flowAgeDivisionFactor;

        final int collectorId = flows.getCollectorId();

        // One list per batch; creating a generic array needs the unchecked cast.
        @SuppressWarnings("unchecked") final ArrayList<FlowInfo>[] batches =
                        new ArrayList[CONCURRENCY];
        for (int i = 0; i < CONCURRENCY; i++) {
            batches[i] = new ArrayList<>();
        }

        Set<GuidWithDomain> sepGUIDs = Sets.newHashSet();
        Set<GuidWithDomain> eipGUIDs = Sets.newHashSet();
        for (FlowInfo f : flows.getFlowsList()) {
            FlowKeyTuple keyTuple = f.getKeyTuple();
            TriggerType type = f.getTrigger().getType();
            // STALE triggers pass this check whether or not they carry a workload domain. Any
            // other trigger without one follows the older model and is dropped.
            if (type == TriggerType.STALE) {
                // do nothing
            } else if (!f.hasWorkloadDomain()) {
                logger.warn("dropping flow {} with old model where domain was a property of attributes", StringUtils.removeNewLines(keyTuple.toString()));
                continue;
            }
            long triggerTs = f.getTrigger().getTs();
            // The lookup domains resolved here feed the service-endpoint guid below; processBatch
            // resolves them again for its own use.
            Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> flowDomainAndWorkloadDomain =
                    getWorkloadLookupDomain(cid, triggerTs, f);
            LookupDomainFinder.WorkloadLookupDomain lookupDomain = flowDomainAndWorkloadDomain.getRight();
            // Triggers are counted by type before the heartbeat age check, so dropped heartbeats
            // are counted too.
            PelvanixMetrics.counter(
                    SDM_TYPE,
                    PelvanixMetrics.DD_REPORTER,
                    "sdm_sub_type", type.name())
                .inc();

            String srcIpLookupDomainName = l3DomainHelper.getIpDomainName(cid, triggerTs, lookupDomain.srcLookupDomain);
            String dstIpLookupDomainName = l3DomainHelper.getIpDomainName(cid, triggerTs, lookupDomain.dstLookupDomain);

            if (type == TriggerType.HEARTBEAT) {
                //ignore stale heartbeats
                int ageInHours =
                                (int)((currentTime - triggerTs) / (60 * 60 * 1000L));
                // The age is truncated to whole hours. Example: a heartbeat 8 h 59 min old gives 8
                // and is kept, while one 9 h old gives 9, which is above 8, so it is dropped.
                if (ageInHours > HEARTBEAT_STALE_MAX_HOURS) {
                    logger.warn("dropping stale HEARTBEAT {} with age {} hours",
                                    StringUtils.removeNewLines(keyTuple.toString()), ageInHours);
                    continue;
                }
            }
            // Bucketing by key-tuple hash sends every trigger with the same key tuple to the same
            // batch, so one task handles them in message order. Example: a hash of 10 gives 10 %
            // 4, which is bucket 2.
            int bucket = Math.abs(keyTuple.hashCode()) % CONCURRENCY;
            batches[bucket].add(f);
            // Only ACTIVE and HEARTBEAT triggers need a service endpoint. Its guid combines
            // destination IP, destination lookup domain id, destination port range and protocol,
            // the same fields getSepRef reads from the built flow.
            if (type == TriggerType.ACTIVE || type == TriggerType.HEARTBEAT) {
                String serviceEpGuid = GuidUtils
                                .getServiceEpGuid(IpAddressUtils
                                                .intToIp(keyTuple.getDstIP()),
                                        lookupDomain.dstLookupDomain.getObjectId(),
                                                  Pair.of(keyTuple.getDstPortStart(),
                                                          keyTuple.getDstPortEnd()),
                                        keyTuple.getProtocol());
                sepGUIDs.add(new GuidWithDomain(lookupDomain.dstLookupDomain, serviceEpGuid, dstIpLookupDomainName));

                String srcEipGuid =  GuidUtils
                                .getIPEntityGuid(IpAddressUtils
                                                        .intToIp(keyTuple.getSrcIP()),
                                                IPAddressType.ENDPOINT,
                        lookupDomain.srcLookupDomain.getObjectId());

                String dstEipGuid =  GuidUtils
                                .getIPEntityGuid(IpAddressUtils
                                                        .intToIp(keyTuple.getDstIP()),
                                                IPAddressType.ENDPOINT,
                        lookupDomain.dstLookupDomain.getObjectId());

                eipGUIDs.add(new GuidWithDomain(lookupDomain.srcLookupDomain, srcEipGuid, srcIpLookupDomainName));
                eipGUIDs.add(new GuidWithDomain(lookupDomain.dstLookupDomain, dstEipGuid, dstIpLookupDomainName));
            }
        }


        // Object ids for all service endpoints of the message are fetched once here. The map is
        // shared by every batch task, and getSepRef updates its entries under a lock.
        Map<String, SEPInfo> sepInfos = getSepInfos(cid, sepGUIDs);
        // all the threads populate the same cache for resolving rule references from reporter ip to reporter manager
        LoadingCache<RuleInfoRequest, RuleInfoRequest.RuleInfo> ruleCache = CacheBuilder
                        .newBuilder().maximumSize(1000)
                        .build(new CacheLoader<RuleInfoRequest, RuleInfoRequest.RuleInfo>() {
                            @Override
                            public RuleInfoRequest.RuleInfo load(RuleInfoRequest key)
                                            throws Exception {
                                // A miss resolves the rule through RuleInfoRequest.process. The
                                // cache holds at most 1000 entries and lives only for this
                                // message.
                                return key.process(configStore, reporterCache, policyManagerGuidCreator);
                            }
                        });
        List<ListenableFuture<Boolean>> tasks = new ArrayList<>();

        // Empty batches submit no task.
        for (List<FlowInfo> batch : batches) {
            if (batch.size() == 0) {
                continue;
            }
            ListenableFuture<Boolean> task = pool.submit(
                        () ->
                            processBatch(cid, batch, collectorId, sepInfos,
                                    ruleCache, maxFlowAge, minActivity)
                    );
            tasks.add(task);
        }
        // Blocks until every batch finishes. A task returning false still completes normally, so a
        // failed batch does not prevent the cache merge below.
        Futures.allAsList(tasks).get();

        Tracer.tee(logger, "FlowStoreProgram: batch complete time={} ms", System.currentTimeMillis() - startTime);
        // The merge keeps the earliest time per guid. An existing entry's time becomes the minimum
        // of both, but its kept flow and model key stay as they were. Example: cached time 1,000
        // and new time 800 leave 800.
        ConcurrentMap<String, SEPInfo> currentSepMap = sepCache.computeIfAbsent(cid, id -> new ConcurrentHashMap<>());
        sepInfos.forEach((key, value) -> {
            if (currentSepMap.containsKey(key)) {
                currentSepMap.get(key).time = Math.min(currentSepMap.get(key).time, value.time);
            } else {
                currentSepMap.put(key, value);
            }
        });

        long currentTime = Clock.instance().getCurrentTimeMillis();
        // Flushes when more than EP_SDMS_FREQUENCY_MS has passed since the last flush or when this
        // customer's cache has reached SEP_INFO_MAX_CACHE_SIZE. The flush covers every customer in
        // the cache and then empties it.
        if (currentTime - lastExecutionTime > EP_SDMS_FREQUENCY_MS || sepCache.get(cid).size() >= SEP_INFO_MAX_CACHE_SIZE) {
            sdms.addAll(generateSepSdms(sepCache));
            sepCache.clear();
            lastExecutionTime = currentTime;
        }
        // Endpoint IP messages are requested for the configured partition count on every call,
        // independent of the service-endpoint flush.
        sdms.addAll(eipCache.getEipSdms(numberOfPartitions));
    }

    /**
     * Maps each service-endpoint guid to a SEPInfo holding its model key, lookup domain and domain
     * name. Ids found by the batched lookup are used directly, the rest are obtained one by one
     * with getOrCreateObjectId, and the method waits for all of them. A guid whose id comes back
     * null gets no entry. When two GuidWithDomain entries share a guid, the one written last wins.
     */
    private Map<String, SEPInfo> getSepInfos(int cid, Set<GuidWithDomain> sepGuids) throws Exception {
        Set<String> guids = new HashSet<>(sepGuids.size());
        for (GuidWithDomain sepGuid : sepGuids) {
            guids.add(sepGuid.guid);
        }
        Map<String, Long> oids = (Map<String, Long>) configStore.getObjectIdBatched(cid, guids, true).get();
        Map<String, SEPInfo> result = new ConcurrentHashMap<>();

        List<ListenableFuture<Void>> tasks = new ArrayList<>();
        for (final GuidWithDomain guidWithDomain : sepGuids) {
            final String guid = guidWithDomain.guid;
            final ListenableFuture<Long> oidFuture;
            if (oids.get(guid) != null) {
                oidFuture = Futures.immediateFuture(oids.get(guid));
            } else {
                oidFuture = configStore.getOrCreateObjectId(cid, guid);
            }
            ListenableFuture<Void> task = Futures.transform(oidFuture,
                oid -> {
                    if (oid != null) {
                        SEPInfo sepInfo = new SEPInfo();
                        sepInfo.mk = ModelKey
                                        .create(cid,
                                                ObjectType.SERVICE_ENDPOINT
                                                                .getNumber(),
                                                oid);
                        sepInfo.workloadDomain = guidWithDomain.domain;
                        sepInfo.domainName = guidWithDomain.domainName;
                        result.put(guid, sepInfo);
                    }
                    return null;
                });
            tasks.add(task);
        }
        Futures.allAsList(tasks).get();
        return result;
    }

    /**
     * Turns every cached SEPInfo that picked up a flow into a SepSdmPayload and packs the payloads
     * per customer, per group of up to 1000 entries, per bucket. Entries whose flow is still null,
     * because no flow reached them through getSepRef, are skipped. Example: 2,500 cached entries
     * form groups of 1000, 1000 and 500, and each group produces at most numberOfPartitions
     * messages.
     */
    private List<SelfDescribingMessageDO> generateSepSdms(ConcurrentMap<Integer, ConcurrentMap<String, SEPInfo>> caches) {
        final List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        caches.forEach((key, guidSepInfo) -> {
            int cid = key;
            long t = System.currentTimeMillis();
            Iterable<List<SEPInfo>> sepInfoBatch = Iterables.partition(guidSepInfo.values(), SEP_INFO_PARTITION_SIZE);
            for (List<SEPInfo> sepInfoList : sepInfoBatch) {
                // different [n] values->different sdms. Need these many builders
                SelfDescribingMessageDO.Builder[] sepSdmBuilders = new SelfDescribingMessageDO.Builder[numberOfPartitions];
                sepInfoList
                    .stream()
                    .filter(sepInfo -> sepInfo.flow != null)
                    .forEach(sepInfo -> {
                        ServiceEndpointDO sepDO =
                                srvcEpHelper
                                    .serviceEndpointFromFlowInfo(sepInfo.flow,
                                            sepInfo.getRef(),
                                            sepInfo.workloadDomain,
                                                sepInfo.domainName);
                        SepSdmPayload sdmPayload =
                                SepSdmPayload.newBuilder().setSepDO(sepDO)
                                        .setTs(sepInfo.time).build();
                        // The helper derives the bucket from the destination IP, the port display
                        // and the number of builders.
                        int n =
                                srvcEpHelper.getBucketNumberForSep(
                                        sepInfo.flow.getDstIP().getIpAddress(),
                                        sepInfo.flow.getPort()
                                                .getIanaPortDisplay(),
                                        sepSdmBuilders.length);
                        // Builders are created lazily and stamped with the time of the first
                        // endpoint placed in that bucket; later payloads in the same bucket do not
                        // change that stamp.
                        if (sepSdmBuilders[n] == null) {
                            sepSdmBuilders[n] = srvcEpHelper
                                    .generateSepSdmBuilder(cid,
                                            n,
                                            sepInfo.time,
                                            this.getClass().getSimpleName());
                        }
                        sepSdmBuilders[n].addPayloads(sdmPayload.toByteString());
                    });
                for (SelfDescribingMessageDO.Builder b : sepSdmBuilders) {
                    if (b != null) {
                        sdms.add(b.build());
                    }
                }
            }
            Tracer.tee(logger, "FlowStoreProgram: sep sdm complete time={} ms", System.currentTimeMillis() - t);
        });
        return sdms;

    }

    /**
     * Makes two passes over the same list. The first resolves domains, collects endpoint IP, flow
     * and (with NAT enabled) NAT IP guids, then fetches their object ids in batched calls; any
     * error here abandons the whole batch and returns false. The second pass handles triggers one
     * at a time, logging and skipping any that throw, and then returns true.
     */
    private boolean processBatch(int cid,
                                 List<FlowInfo> flows,
                                 int collectorId,
                                 Map<String, SEPInfo> sepInfoMap,
                                 LoadingCache<RuleInfoRequest, RuleInfoRequest.RuleInfo> ruleCache,
                                 long maxFlowAge,
                                 long minActivity) {
        PrefetchedInfo prefetchedInfo = new PrefetchedInfo(l3DomainHelper.isNatEnabled(cid));
        Set<String> eipGuids = new HashSet<>();
        Set<String> flowGuids = new HashSet<>();
        //preload domains and other information
        Set<String> natIpGuids = new HashSet<>();
        for (FlowInfo f : flows) {
            try {
                long ts = f.getTrigger().getTs();
                FlowKeyTuple keyTuple = f.getKeyTuple();
                final TriggerType type = f.getTrigger().getType();
                if (type == TriggerType.STALE && f.hasFlowMk()) {
                    // no flow domain for stale triggers that carry their flow model key; keep the index aligned
                    prefetchedInfo.domains.add(null);
                    continue;
                }
                Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> fdwd = getWorkloadLookupDomain(cid, ts, f);
                prefetchedInfo.domains.add(fdwd);
                LookupDomainFinder.WorkloadLookupDomain wld = fdwd.getRight();
                eipGuids.add(GuidUtils
                                .getIPEntityGuid(IpAddressUtils
                                                        .intToIp(keyTuple.getSrcIP()),
                                                IPAddressType.ENDPOINT,
                    wld.srcLookupDomain.getObjectId()));
                eipGuids.add(GuidUtils
                                .getIPEntityGuid(IpAddressUtils
                                                        .intToIp(keyTuple.getDstIP()),
                                                IPAddressType.ENDPOINT,
                                                wld.dstLookupDomain.getObjectId()));
                // NAT IP guids are needed only when the customer has NAT enabled. The prefetched
                // maps reach NatHelper through PrefetchedInfo.
                if (prefetchedInfo.isNatEnabled) {
                    natIpGuids.add(GuidUtils
                            .getNatIpEntityGuid(NatRuleType.SNAT,
                                    IpAddressUtils
                                            .intToIp(keyTuple.getSrcIP())));
                    natIpGuids.add(GuidUtils
                            .getNatIpEntityGuid(NatRuleType.DNAT,
                                    IpAddressUtils
                                            .intToIp(keyTuple.getDstIP())));
                }
                // The flow guid depends on the key tuple and on both lookup domains, so the same
                // key tuple seen in different domains maps to different flow objects.
                flowGuids.add(GuidUtils.getFlowGuid(
                        keyTuple,
                        ObjectType.valueOf(wld.srcLookupDomain.getObjectType()),
                        wld.srcLookupDomain.getObjectId(),
                        ObjectType.valueOf(wld.dstLookupDomain.getObjectType()),
                        wld.dstLookupDomain.getObjectId()));

            } catch (Exception e) {
                logger.error("exception in getting workloadlookup domain flow: {}, cid: {}",
                        f.getKeyTuple(),
                        cid, e);
                return false;
            }
        }
        try {
            prefetchedInfo.eipGuids = (Map<String, Long>) configStore.getObjectIdBatched(cid, eipGuids, true).get();
            prefetchedInfo.flowGuids = (Map<String, Long>) configStore.getObjectIdBatched(cid, flowGuids, true).get();
            // The NAT map stays null when no NAT guid was collected.
            if (NullOrEmpty.isFalse(natIpGuids)) {
                prefetchedInfo.natIpGuids = (Map<String, Long>) configStore.getObjectIdBatched(cid, natIpGuids, true).get();
            }
        } catch (Exception e) {
            logger.error("exception in getting guids for cid: {}", cid, e);
            return false;
        }
        final int flowsSize = flows.size();
        // Index i addresses the same trigger in flows and in prefetchedInfo.domains, which is why
        // the first pass adds a null placeholder.
        for (int i = 0; i < flowsSize; i++) {
            FlowInfo trigger = flows.get(i);
            try {
                long t = System.currentTimeMillis();
                FlowKeyTuple keyTuple = trigger.getKeyTuple();
                final TriggerType type = trigger.getTrigger().getType();
                // A STALE trigger carrying its flow model key is closed directly without computing
                // a guid. A STALE trigger without one falls through to the guid path and the STALE
                // case below.
                if (type == TriggerType.STALE && trigger.hasFlowMk()) {
                    ModelKeyProto p = trigger.getFlowMk();
                    ModelKey flowMk = ModelKey.create(p.getCustomerId(), p.getObjectType().getNumber(), p.getObjectId());
                    stale(trigger, flowMk, minActivity);
                    final String msg = "FlowStoreProgram: processed trigger: flowMK={}, trigger_type={} trigger_time={} time_taken={} ms";
                    logger.info(msg,
                            flowMk,
                            type,
                            trigger.getTrigger().getTs(),
                            System.currentTimeMillis() - t);
                } else {
                    // The domains fetched in the first pass are reused, so the flow guid here
                    // matches the one whose id was prefetched.
                    Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> domains = prefetchedInfo.domains.get(i);
                    LookupDomainFinder.WorkloadLookupDomain wld = domains.getRight();
                    String flowGuid = GuidUtils.getFlowGuid(
                            keyTuple,
                            ObjectType.valueOf(wld.srcLookupDomain.getObjectType()),
                            wld.srcLookupDomain.getObjectId(),
                            ObjectType.valueOf(wld.dstLookupDomain.getObjectType()),
                            wld.dstLookupDomain.getObjectId());
                    // A flow missing from the prefetched map gets its id on demand; only the id
                    // half of the returned pair is used.
                    Long flowOID = prefetchedInfo.flowGuids.get(flowGuid);
                    if (flowOID == null) {
                        flowOID = ((Pair<Long, ?>) configStore.getOrCreateObjectIdWithStatus(cid, flowGuid).get()).getKey();
                    }
                    ModelKey flowMk = ModelKey.create(cid, ObjectType.FLOW_INFO_VALUE, flowOID);
                    switch (type) {
                        case ACTIVE:
                        case HEARTBEAT:
                            denormAndStore(cid,
                                    flowMk,
                                    trigger,
                                    collectorId,
                                    sepInfoMap,
                                    ruleCache,
                                    domains.getLeft(),
                                    wld,
                                    maxFlowAge,
                                    minActivity,
                                    prefetchedInfo);
                            break;
                        case INACTIVE:
                            deactivate(flowMk, trigger, collectorId, minActivity);
                            break;
                        case STALE:
                            stale(trigger, flowMk, minActivity);
                            break;
                        // Any other trigger type raises an exception, which the catch below logs
                        // before moving on to the next trigger.
                        default:
                            throw new RuntimeException("unreachable code");
                    }
                    final String msg = "FlowStoreProgram: processed trigger: guid={}, trigger_type={} trigger_time={} time_taken={} ms";
                    logger.info(msg,
                            flowGuid, 
                            type,
                            trigger.getTrigger().getTs(),
                            System.currentTimeMillis() - t);
                }
            } catch (Exception e) {
                logger.error("Error in processing flows sdm {} for customer {}", StringUtils.removeNewLines(trigger.toString()), cid, e);
            }
        }
        return true;
    }

    /**
     * Closes a flow only when the newest stored _denorm version time equals the trigger time, that
     * is, when the STALE trigger refers to the latest version. Otherwise the trigger is ignored as
     * obsolete, and a null result means no recent version exists. Triggers dated at or after
     * currentTime are refused. The stored flow is passed to storeFlow as the old value with a null
     * new value, at currentTime.
     */
    private void stale(FlowInfo trigger, ModelKey flowMK, long minActivity)
                    throws Exception {

        long triggerTs = trigger.getTrigger().getTs();
        Pair<Long, Long> oidTs = (Pair<Long, Long>)configStore.getLatestTsForObjectId(ConfigKey.parseSerializedKey(flowMK.getKey()), BaseCoreEntity.PropertyName._denorm.name(), 0, ConfigStore.Indexable.INDEX).get();
        if (oidTs != null && oidTs.getRight() == triggerTs) { //if oidTs is null, we have not seen any flow data or it is too far into the past
            if (currentTime <= triggerTs) {
                // This should never happen.
                logger.info("ignoring invalid STALE trigger {} due to "
                                + " currentTime{} <= triggerTime",
                                trigger, currentTime);
                return;
            }
            ConfigStore.ValueWithVersion<FlowInfoDO> flow = ConfigStoreUtils.<FlowInfoDO>retrieveDenormObjectWithTime(
                configStore, flowMK, FlowInfoDO.newBuilder(), LATEST).get();
            if (flow != null && flow.value != null) {
                FlowInfoDO.Builder oldAgg = flow.value.toBuilder();
                storeHelper.storeFlow(
                    flowMK,
                    oldAgg,
                    null,
                    currentTime,
                    flow.timestamp,
                    minActivity,
                    false,
                    trigger.getTrigger().getType());

                logger.info("closed stale flow with modelkey={} closedVersion={}", flowMK, triggerTs);
            } else {
                logger.info("flow is null :: Ignoring STALE trigger {} at time {} ",
                    trigger, currentTime);
            }
        } else {
            logger.info("ignoring obsolete STALE trigger {}",
                            trigger);
        }
    }

    /**
     * Removes the reporting collector from the stored flow's active collectors. Example: active
     * {3, 7} with collector 7 leaves {3}, and only collector 3's attributes remain; active {7}
     * leaves nothing, and a null new value closes the flow. Nothing happens when no stored flow
     * exists. The store time comes from getFlowStoreTime using the trigger time, the last version
     * time and the last activity, which falls back to the version time.
     */
    private void deactivate(ModelKey flowMK, FlowInfo trigger,
                            int collectorId, long minActivity) throws Exception {
        ConfigStore.ValueWithVersion<FlowInfoDO> flow = ConfigStoreUtils.<FlowInfoDO>retrieveDenormObjectWithTime(
                configStore, flowMK, FlowInfoDO.newBuilder(), LATEST).get();
        if (flow != null && flow.value != null) {
            long flowLastVersionTime = flow.timestamp;
            long flowLastActivity = flow.value.hasLastActivity() ?  flow.value.getLastActivity() : flowLastVersionTime;
            long storeTime = storeHelper.getFlowStoreTime(trigger.getTrigger().getTs(), flowLastVersionTime, flowLastActivity);

            // oldF is the unmodified stored value; storeFlow receives it beside newF so both
            // versions can be compared.
            final FlowInfoDO.Builder oldF = flow.value.toBuilder();
            final TreeSet<Integer> activeCollectors = Sets.newTreeSet(oldF.getActiveDPIdsList());
            activeCollectors.remove(collectorId);
            final FlowInfoDO.Builder newF;
            if (activeCollectors.isEmpty()) {
                // all collectors have reported the flow as inactive.
                newF = null;
            } else {
                final List<FlowAttribute> attributes = new ArrayList<>(
                                oldF.getAttributeList());
                attributes.removeIf(a -> a.getCollectorId() == collectorId);
                // create a flowInfoDO for an updated flow as follows:
                //(1) with schema=2 to indicate the flow format with the new attribute field
                //(2) with removal of the sepc collectorId active flow attributes
                //(3) with removal of the specified collector ID from the active flow collectors
                newF = flow.value.toBuilder();
                newF.setSchemaVersion(2);
                newF.clearAttribute().addAllAttribute(attributes);
                newF.clearActiveDPIds().addAllActiveDPIds(activeCollectors);
            }
            storeHelper.storeFlow(flowMK, oldF, newF, storeTime, flow.timestamp, minActivity, false, trigger.getTrigger().getType());
        }
    }

    /**
     * Builds the new flow version from the stored one and this trigger. Every per-collector list
     * starts from the stored entries of other collectors: attributes, active ids, reporters, load
     * balancer, L7, SD-WAN infos and entities. updateAttributes and denormFlowInfo then add this
     * collector's fresh entries. The result goes to storeFlow together with the old version, the
     * store time and a stale flag.
     */
    private void denormAndStore(final int cid,
                                final ModelKey flowMK,
                                final FlowInfo trigger,
                                final int collectorId,
                                final Map<String, SEPInfo> sepInfoMap,
                                final LoadingCache<RuleInfoRequest, RuleInfoRequest.RuleInfo> ruleCache,
                                final ModelKey flowDomain,
                                final LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain,
                                long maxFlowAge, long minActivity,
                                PrefetchedInfo prefetchedInfo)
                    throws Exception {
        ConfigStore.ValueWithVersion<FlowInfoDO> flow = ConfigStoreUtils.<FlowInfoDO>retrieveDenormObjectWithTime(
                configStore, flowMK, FlowInfoDO.newBuilder(), LATEST)
                .get();
        K8sCurrentInfo k8SCurrentInfo;
        if (flow != null && flow.value != null) {
            k8SCurrentInfo = getK8sInfo(flow.value);
        } else {
            k8SCurrentInfo = new K8sCurrentInfo();
        }
        // With no stored flow, the last version time is Long.MIN_VALUE and the last activity falls
        // back to it. getFlowStoreTime decides the store time from these and the trigger time.
        final long flowLastVersionTime = flow == null ? Long.MIN_VALUE : flow.timestamp;
        long flowLastActivity = flow != null && flow.value != null && flow.value.hasLastActivity() ? flow.value.getLastActivity() : flowLastVersionTime;
        long storeTime = storeHelper.getFlowStoreTime(trigger.getTrigger().getTs(), flowLastVersionTime, flowLastActivity);
        // (1) get the current attributes and active flow collectors
        final List<FlowAttribute> existingAttributes = new ArrayList<>();
        final TreeSet<Integer> activeDPIds = new TreeSet<>();
        if (flow != null && flow.value != null) {
            existingAttributes.addAll(flow.value.getAttributeList());
            activeDPIds.addAll(flow.value.getActiveDPIdsList());
        }
        FlowKeyTuple keyTuple = trigger.getKeyTuple();
        final String srcIp = IpAddressUtils.intToIp(keyTuple.getSrcIP());
        final String dstIp = IpAddressUtils.intToIp(keyTuple.getDstIP());
        // NAT tags are computed once from both IPs and the lookup domains; they decide which
        // endpoint resolution denormFlowInfo uses and travel in its context map.
        Set<NatHelper.NatTags> natTags = NatHelper.getNatTags(cid, configStore, l3DomainHelper,
                trigger.getTrigger().getTs(), workloadLookupDomain, srcIp, dstIp, prefetchedInfo);
        // (2) update the attributes with this collector info where new rule id and actions are exposed via this collector.
        final List<FlowAttribute> updatedAttributes = updateAttributes(cid,
                collectorId,
                storeTime,
                FlowStoreProgramUtils.filterAttributesForStorage(trigger.getAttributeList()),
                existingAttributes,
                ruleCache);
        // Protection status and action come from the merged attribute list, so a DENY from another
        // collector still marks the flow DENY.
        final ProtectionStatus flowProtectionStatus = protectionStatus(updatedAttributes);
        final FirewallAction flowAction = getAction(updatedAttributes);
        // (3) add to active collectors.
        activeDPIds.add(collectorId);
        // (4) compute the report afresh. add all others except the last processed collectors report

        //get reporters for current triggers
        final TreeSet<Reporter> curReporters = new TreeSet<>(REPORTER_SORTER);
        if (flow != null && flow.value != null &&
                NullOrEmpty.isFalse(flow.value.getReporterEntityList())) {
            for(Reporter r : flow.value.getReporterEntityList()) {
                // Reporters without a collector id are dropped along with this collector's own,
                // since enrichReporterInfo rebuilds this collector's reporters.
                if (r.hasCollectorId() && r.getCollectorId() != collectorId) {
                    curReporters.add(r);
                }
            }
        }

        // Load balancer, L7 and SD-WAN entries follow the same rule: keep other collectors' stored
        // entries and let the enrichers re-add this collector's.
        final TreeSet<LoadBalancerInfo> currentLoadBalancerInfos = Sets.newTreeSet(LB_SORTER);
        if (flow != null && flow.value != null) {
            for(LoadBalancerInfo lbInfo : flow.value.getLoadBalancerInfoList()) {
                if (lbInfo.getCollectorId() != collectorId) {
                    currentLoadBalancerInfos.add(lbInfo);
                }
            }
        }

        final TreeSet<L7Info> currentL7Infos = Sets.newTreeSet(L7_SORTER);
        if (flow != null && flow.value != null) {
            for(L7Info l7Info : flow.value.getL7InfoList()) {
                if (l7Info.getCollectorId() != collectorId) {
                    currentL7Infos.add(l7Info);
                }
            }
        }

        final Set<SDWanInfo> currentSDWanInfos = new HashSet<>();
        if (flow != null && flow.value != null) {
            for(SDWanInfo info : flow.value.getSdwanInfoList()) {
                if (info.getCollectorId() != collectorId) {
                    currentSDWanInfos.add(info);
                }
            }
        }

        final Set<SDWanEntity> currentSrcSdwanEntities = new HashSet<>();
        if (flow != null && flow.value != null) {
            for(SDWanEntity lin : flow.value.getSrcSdwanEntityList()) {
                if (lin.getCollectorId() != collectorId) {
                    currentSrcSdwanEntities.add(lin);
                }
            }
        }

        final Set<SDWanEntity> currentDstSdwanEntities = new HashSet<>();
        if (flow != null && flow.value != null) {
            for(SDWanEntity link : flow.value.getDstSdwanEntityList()) {
                if (link.getCollectorId() != collectorId) {
                    currentDstSdwanEntities.add(link);
                }
            }
        }
        // SDWanFlowData copies these sets into sorted sets that enrichSDWanInfo and
        // enrichSDWanEntities extend and write back.
        SDWanFlowData currentSDWanFlowInfo = new SDWanFlowData(currentSDWanInfos, currentSrcSdwanEntities, currentDstSdwanEntities);
        // (5) update the flow object.
        final FlowInfoDO.Builder flowObj =
                        denormFlowInfo(cid,
                                trigger,
                                flowMK,
                                flowDomain,
                                workloadLookupDomain,
                                natTags,
                                collectorId,
                                curReporters,
                               currentLoadBalancerInfos,
                                k8SCurrentInfo,
                                currentSDWanFlowInfo,
                                currentL7Infos);
        // The builder from denormFlowInfo has no attributes or active ids yet, so these calls fill
        // them from the merged values.
        flowObj.addAllAttribute(updatedAttributes);
        flowObj.addAllActiveDPIds(activeDPIds);
        flowObj.setProtectionStatus(flowProtectionStatus);
        flowObj.setFlowAction(flowAction);
        flowObj.setSchemaVersion(2);

        // Links the flow to its service endpoint and records the store time on the shared SEPInfo.
        ReferenceDO referenceDO = getSepRef(storeTime, flowObj, sepInfoMap, workloadLookupDomain.dstLookupDomain);
        if (referenceDO != null) {
            flowObj.setSvcEp(referenceDO);
        }

        // Example: with a maxFlowAge of 2,419,200,000 ms, a stored version written exactly 28 days
        // before the store time makes stale true.
        boolean stale =
                flow != null && flow.value != null
                        && (storeTime - flow.timestamp) >= maxFlowAge;

        FlowInfoDO.Builder oldF = flow != null && flow.value != null ? flow.value.toBuilder() : null;
        // VERSION_TIME_NOT_SET is used only when no stored record came back. A record with a null
        // value keeps its timestamp here while oldF is null.
        long lastVersionTime = flow == null ? VERSION_TIME_NOT_SET : flow.timestamp;
        storeHelper.storeFlow( flowMK, oldF, flowObj, storeTime, lastVersionTime, minActivity, stale, trigger.getTrigger().getType());
    }

    /**
     * Copies the stored per-side K8s info, null for a side without one, so enrichK8sInfo can keep
     * or replace it.
     */
    private K8sCurrentInfo getK8sInfo(FlowInfoDO flow) {
        K8sCurrentInfo k8SCurrentInfo;
        k8SCurrentInfo = new K8sCurrentInfo();
        k8SCurrentInfo.src = flow.hasSrcK8SInfo() ? flow.getSrcK8SInfo() : null;
        k8SCurrentInfo.dst = flow.hasDstK8SInfo() ? flow.getDstK8SInfo() : null;
        return k8SCurrentInfo;
    }

    /**
     * Any attribute whose reported action is not ALLOW makes the flow DENY, and an empty list
     * yields ALLOW. Example: ALLOW from collector 3 and DENY from collector 7 gives DENY.
     */
    private FirewallAction getAction(List<FlowAttribute> flowAttributes) {
        for (FlowAttribute attribute: flowAttributes) {
            if (attribute.getReportedAction() != FirewallAction.ALLOW) {
                return FirewallAction.DENY;
            }
        }
        return FirewallAction.ALLOW;
    }

    /**
     * Considers only attributes that reference a rule. It returns UNKNOWN_STATUS at once for an
     * empty input, for no rule-bearing attribute, for a rule reference with an empty model key, or
     * for a lookup error. Otherwise each rule is loaded at LATEST, and the value from the last
     * attribute in list order is returned, since every iteration overwrites the previous one.
     */
    private ProtectionStatus protectionStatus(List<FlowAttribute> attributeObjectsForRules) {
        if (NullOrEmpty.isTrue(attributeObjectsForRules)){
            return ProtectionStatus.UNKNOWN_STATUS;
        }
        List<FlowAttribute> filteredAttributes = filterNonRuleInfoAttributes(attributeObjectsForRules);
        if(NullOrEmpty.isTrue(filteredAttributes)) {
            return ProtectionStatus.UNKNOWN_STATUS;
        }
        ProtectionStatus protectionStatus = null;
        for (FlowAttribute flowAttribute : filteredAttributes) {
            ReferenceDO ruleRef = flowAttribute.getRule();

            if (NullOrEmpty.isTrue(ruleRef.getModelKey())) {
                return ProtectionStatus.UNKNOWN_STATUS;
            }
            try {
                Optional<BaseFirewallRule> ruleOp =
                        ConfigStoreUtils
                                .retrieveCanonicalObject(
                                        configStore,
                                        new ModelKey(ruleRef.getModelKey()),
                                        BaseFirewallRule.class, LATEST);
                protectionStatus = getRuleProtectionStatus(ruleOp);
            } catch (Exception e) {
                logger.error("Exception while getting rule from" +
                        "config store. ModelKey is {}", ruleRef.getModelKey());
                return ProtectionStatus.UNKNOWN_STATUS;
            }
        }
        return protectionStatus;
    }

    /**
     * A rule with any source, any destination, any service and an ALLOW action marks the flow
     * UN_PROTECTED. Any other existing rule marks it PROTECTED, and an absent rule gives
     * UNKNOWN_STATUS.
     */
    private ProtectionStatus getRuleProtectionStatus(Optional<BaseFirewallRule> firewallRule) {
        if (!firewallRule.isPresent()) {
            return ProtectionStatus.UNKNOWN_STATUS;
        }
        BaseFirewallRule ruleData = firewallRule.get();
        // CONDITION FOR UNPROTECTED STATUS
        if (ruleData.isAnyDestination() &&  ruleData.isAnySource()
            && ruleData.isAnyService() &&
            ruleData.getAction()==com.pelvanix.model.vmware.vcenter.core.FirewallAction.ALLOW) {
            return ProtectionStatus.UN_PROTECTED;
        }
        return ProtectionStatus.PROTECTED;
    }

    /**
     * Keeps only attributes carrying a rule reference; null or empty input gives an empty list.
     */
    private List<FlowAttribute> filterNonRuleInfoAttributes(List<FlowAttribute> attributes) {
        if (NullOrEmpty.isTrue(attributes)) {
            return Collections.emptyList();
        }
        return attributes
                .stream()
                .filter(FlowAttribute::hasRule)
                .collect(Collectors.toList());
    }

    // return the sorted, denormalized, syncable attribute object list updated for attributes received from the current collector ID.
    private List<FlowAttribute> updateAttributes(final int cid,
                                                 final int collectorId,
                                                 final long ts,
                                                 final List<FlowInfo.FlowAttribute> received,
                                                 final List<FlowAttribute> existing,
                                                 final LoadingCache<RuleInfoRequest, RuleInfoRequest.RuleInfo> ruleInfoCache) {
        // denormalizedRuleObjects is keyed by (reporting manager model key, rule id) and holds the
        // first received attribute with its resolved rule for that key. denormalizedRules records
        // the (rule id, allowed) pairs that resolved. undenormalizedRules maps a rule id to its
        // allowed flag for rules that did not resolve, and its UNSET_RULE_KEY entry collects
        // attributes that carry no rule at all.
        final Map<Pair<String, String>, Pair<FlowInfo.FlowAttribute, RuleInfoRequest.RuleInfo>> denormalizedRuleObjects = new HashMap<>();
        final Set<Pair<String, Boolean>> denormalizedRules = new HashSet<>();
        final Map<String, Boolean> undenormalizedRules = new HashMap<>();
        final String UNSET_RULE_KEY = "UNSET_RULE_KEY";
        // process the received attributes and populate denormalized or undenormalized rules structures
        for (final FlowInfo.FlowAttribute a : received) {
            String ruleId=null;
            // Azure attributes take their rule id from the Azure info. A numeric rule id, when
            // present, takes precedence over it.
            if (a.getType().equals(FlowSourceType.AZURE) && a.hasAzureInfo()) {
                ruleId = FlowStoreProgramUtils.getAzureRuleGuid(a.getAzureInfo());
            }
            // Only the first rule-less attribute decides the allowed flag for UNSET_RULE_KEY,
            // because putIfAbsent keeps the earlier value.
            if(NullOrEmpty.isTrue(ruleId) && !a.hasRuleId()) {
                undenormalizedRules.putIfAbsent(UNSET_RULE_KEY, a.getAllowed());
                continue;
            }else if(a.hasRuleId()){
                ruleId = String.valueOf(ByteUtils.intToUnsigned(a.getRuleId()));
            }

            final RuleInfoRequest req = new RuleInfoRequest(cid, sdmSourceId, a.getReporterIp(), a.getType(), ruleId, ts);
            try {
                // A valid lookup supplies the reporting manager, action and rule reference. An
                // invalid one keeps the rule only as a reported id with its allowed flag, and a
                // failed lookup falls back to the raw rule id.
                final RuleInfoRequest.RuleInfo ri = ruleInfoCache.get(req);
                String id = FlowStoreProgramUtils.getRuleId(a.getType(), ri, ruleId);
                // if the rule is denormalized then store it else store it as an undenormalized rule.
                if (ri.valid) {
                    denormalizedRuleObjects.putIfAbsent(Pair.of(ri.reportingMgr.getModelKey(), id), Pair.of(a, ri));
                    denormalizedRules.add(Pair.of(id, a.getAllowed()));
                } else {
                    undenormalizedRules.putIfAbsent(id, a.getAllowed());
                }
            } catch (ExecutionException e) {
                logger.error("exception denorming rule req " + req, e);
                undenormalizedRules.putIfAbsent(ruleId, a.getAllowed());
            }
        }
        // update finalized attribute list with existing attributes that are not from the current collector nor in the new rule set
        final List<FlowAttribute> ret = new ArrayList<>();
        // Existing attributes survive only if another collector reported them and this trigger did
        // not resolve the same (manager, rule id) pair. This collector's old attributes are
        // dropped and rebuilt from what it sent now.
        for (FlowAttribute att : existing) {
            if (att.getCollectorId() != collectorId
                            && !denormalizedRuleObjects.containsKey(
                                    Pair.of(att.getFirewallManager().getModelKey(),
                                            att.getReportedRuleId())
                            )) {
                ret.add(att);
            }
        }

        // add the denormalized rule from the current collector to the finalized attribute list
        for (final Pair<String, String> key : denormalizedRuleObjects.keySet()) {
            final Pair<FlowInfo.FlowAttribute, RuleInfoRequest.RuleInfo> mgrInfo = denormalizedRuleObjects.get(key);
            final FlowAttribute.Builder att = FlowAttribute.newBuilder()
                    .setCollectorId(collectorId)
                    .setReportedAction(mgrInfo.getRight().action)
                    .setFirewallManager(mgrInfo.getRight().reportingMgr)
                    .setRule(mgrInfo.getRight().rule);

            if(!UNSET_RULE_KEY.equals(key.getRight())){
                att.setReportedRuleId(key.getRight());
            }
            ret.add(att.build());
        }

        //add undenormalized rules from the current collector if not already processed as denormalized rule
        for (final Map.Entry<String, Boolean> e : undenormalizedRules.entrySet()) {
            // An unresolved entry is skipped when the same id with the same allowed flag also
            // resolved through some reporter. Example: rule 42 allowed with a known manager, plus
            // rule 42 allowed from an unknown reporter, yields only the resolved attribute.
            if (!denormalizedRules.contains(Pair.of(e.getKey(), e.getValue()))) {
                final FlowAttribute.Builder att = FlowAttribute.newBuilder()
                    .setCollectorId(collectorId)
                    .setReportedAction(e.getValue() ? FirewallAction.ALLOW : FirewallAction.DENY);

                if(!UNSET_RULE_KEY.equals(e.getKey())){
                    att.setReportedRuleId(e.getKey());
                }
                ret.add(att.build());
            }
        }

        // if no attribute came from current collector, then add empty rule allow. 
        if (received.isEmpty()) {
            ret.add(FlowAttribute.newBuilder()
                                 .setCollectorId(collectorId)
                                 .setReportedAction(FirewallAction.ALLOW)
                                 .build());
        }
        // sort to avoid order based diff before storing the flow
        ret.sort(managerRuleActionCmp);
        return ret;
    }

    /**
     * Recomputes the service-endpoint guid from the built flow's destination IP, port range and
     * protocol plus the destination lookup domain. It then updates the matching SEPInfo under that
     * object's lock, because batch tasks share the map. The time becomes the earliest value passed
     * in, and the first flow to arrive is kept as the endpoint's sample for generateSepSdms. The
     * returned reference is built from the model key and the kept flow.
     */
    private ReferenceDO getSepRef(long triggerTs,
                                  FlowInfoDOOrBuilder out,
                                  Map<String, SEPInfo> sepInfos,
                                  ModelKey domain) {
        String guid = GuidUtils.getServiceEpGuid(out.getDstIP().getIpAddress(),
                domain.getObjectId(),
                Pair.of(out.getPort().getStart(), out.getPort().getEnd()),
                out.getProtocol());
        SEPInfo sep = sepInfos.get(guid);
        synchronized (sep) {
            sep.time = Math.min(sep.time, triggerTs);
            if (sep.flow == null) {
                // keep the first flow seen for this service endpoint
                sep.flow = out;
            }
        }
        return sep.getRef();
    }

    /**
     * Builds this collector's view of the flow: addresses with geo data, domains, per-side
     * endpoint resolution through the endpoint IP entities and NAT tags, then a fixed sequence of
     * enrichers. Order matters here. Connection, TGW and detection read managers and NICs set by
     * endpoint resolution, the name needs VM, K8s and SD-WAN edge fields, and reporter enrichment
     * reads managers and VPCs set earlier. It throws when either endpoint IP entity cannot be
     * fetched, and processBatch then logs and skips the trigger.
     */
    private FlowInfoDO.Builder denormFlowInfo(final int cid,
                                              final FlowInfo trigger,
                                              final ModelKey flowMK,
                                              final ModelKey flowDomain,
                                              final LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain,
                                              final Set<NatHelper.NatTags> natTags,
                                              final int collectorId,
                                              final TreeSet<Reporter> curReporters,
                                              final TreeSet<LoadBalancerInfo> currentLoadBalancerInfos,
                                              final K8sCurrentInfo k8sCurrentInfo,
                                              final SDWanFlowData currentSDWanInfos,
                                              final TreeSet<L7Info> currentL7Infos
                                              ) throws Exception {
        final FlowKeyTuple keyTuple = trigger.getKeyTuple();
        final long ts = trigger.getTrigger().getTs();

        int portStart = keyTuple.getDstPortStart();
        int portEnd = keyTuple.getDstPortEnd();
        String srcIp = IpAddressUtils.intToIp(keyTuple.getSrcIP());
        String dstIp = IpAddressUtils.intToIp(keyTuple.getDstIP());
        // Both endpoints are /32 addresses of endpoint type; the builders stay open so geo
        // metadata can be added.
        IpAddress.Builder srcIpBuilder = IpAddressUtils.createIpAddress(srcIp, 32, IPAddressType.ENDPOINT).toBuilder();
        IpAddress.Builder dstIpBuilder = IpAddressUtils.createIpAddress(dstIp, 32, IPAddressType.ENDPOINT).toBuilder();
        // A trigger tagged with a bucketed client IP skips source geo lookup and gets
        // GENERIC_INTERNET_IP in its name. IPs tagged NON_INTERNET skip geo lookup on either side.
        boolean genericSrcIp = trigger.getTagList().contains(FlowInfoTag.IPFIX_CLIENT_IP_BUCKETED);
        if (!genericSrcIp && !ipTagsHelper.isTagSetOnIp(cid, IpAddressUtils.ipToInt(srcIp), UserIpTags.Tag.NON_INTERNET)) {
            setGeoInfo(srcIpBuilder);
        }
        if (!ipTagsHelper.isTagSetOnIp(cid, IpAddressUtils.ipToInt(dstIp), UserIpTags.Tag.NON_INTERNET)) {
            setGeoInfo(dstIpBuilder);
        }
        final FlowInfoDO.Builder builder =
                        FlowInfoDO.newBuilder().setModelKey(flowMK.getKey())
                                        .setPort(FlowStoreProgramUtils.getPort(portStart, portEnd))
                                        .setProtocol(keyTuple.getProtocol())
                                        .setSrcIP(srcIpBuilder)
                                        .setDstIP(dstIpBuilder)
                                        .setFlowDomain(getDomainRefDO(cid, flowDomain,ts))
                                        .setSrcLookupDomain(getDomainRefDO(cid, workloadLookupDomain.srcLookupDomain,ts))
                                        .setDstLookupDomain(getDomainRefDO(cid, workloadLookupDomain.dstLookupDomain, ts));
        // ctx carries per-flow data between helpers: the NAT tags here, plus subnet tags that
        // enrichSubnetInfo may add under SUBNET_TAGS before setTags reads the map.
        Map<String, Object> ctx = Maps.newHashMap();
        ctx.put(FLOW_NAT_CAT, natTags);

        // The same entity objects are mutated by the enrichers below (domain, K8s, subnet, FQDN,
        // group membership) and are later emitted through eipCache.
        final EndpointIPEntity srcEip = eipCache.getEip(cid, IpAddressUtils.intToIp(keyTuple.getSrcIP()), workloadLookupDomain.srcLookupDomain, ts);
        final EndpointIPEntity dstEip = eipCache.getEip(cid, IpAddressUtils.intToIp(keyTuple.getDstIP()), workloadLookupDomain.dstLookupDomain, ts);

        if (srcEip == null || dstEip == null) {
            String nullIp = (srcEip == null) ? IpAddressUtils.intToIp(keyTuple.getSrcIP()) : IpAddressUtils.intToIp(keyTuple.getDstIP());
            throw new RuntimeException("Eip object threw exception for eip " + nullIp);
        } else {
            if (null == srcEip.getDomainRef()) {
                srcEip.setDomainRef(new Reference(workloadLookupDomain.srcLookupDomain));  // seems hacky to fetch the domain model key here
            }
            if (null == dstEip.getDomainRef()) {
                dstEip.setDomainRef(new Reference(workloadLookupDomain.dstLookupDomain));
            }
        }

        // When NatHelper reports unsupported NAT tags, endpoint resolution is skipped and only the
        // generic enrichment further down runs.
        if (NatHelper.invalidNatTagsPresent(natTags)) {
            logger.info("unsupported flow={}, natTags={}", StringUtils.removeNewLines(trigger.toString()), natTags);
        } else {
            // A side counts as physical when no NIC was found for its IP; such sides get DNS and
            // subnet enrichment instead of NIC data.
            boolean srcIpPhysical = false;
            boolean dstIpPhysical = false;
            // detection on one side depends on a single nic resolved on the other side
            boolean srcDetection, dstDetection;
            // A source IP that is an SNAT target is attributed to the device of the NAT entity
            // rather than to a NIC, and destination-side detection is then off.
            if (natTags.contains(NatHelper.NatTags.SRC_IP_IN_SNAT_RULE_TARGET)) {
                dstDetection = false;
                // edge appliance
                ReferenceDO vmRef = getVMRefFromNatIpEntity(cid, configStore, ts, srcIp, true);
                if (vmRef != null) {
                    builder.setSrcVm(vmRef);
                }
            } else {
                Pair<NicStatus, ModelKey> snic =
                        selectNicFromEIP(srcEip, natTags, ts /* flow event ts */);
                NicStatus status = snic.getLeft();
                dstDetection = status == NicStatus.SINGLE;
                // A single NIC is denormalized in full. MULTI with a key means all matching NICs
                // share one VM, so only that VM is attached.
                if (status == NicStatus.SINGLE) {
                    FlowStoreProgramUtils.denormNic(srcIp, snic.getRight(), true, ts, configStore, builder, ctx,
                            reporterCache, dataModel, vmSecurityCache, federationFlowsEnrichHelper, attachSecurityGroupIPSetForNicOnFlows);
                } else if (status == NicStatus.MULTI && null != snic.getRight()) {
                    // the source IP is bound to a single VM, set VM in the flow
                    VnicDO vnic =
                            ConfigStoreUtils
                                    .<VnicDO>retrieveDenormObjectAsync(configStore,
                                            snic.getRight(), VnicDO.newBuilder(),
                                            ts).get();
                    if (vnic != null && vnic.hasVirtualMachine()) {
                        FlowStoreProgramUtils.denormVcenterVM(vnic.getVirtualMachine(), snic.getRight(),
                                true,
                                configStore,
                                ts,
                                builder,
                                reporterCache,
                                dataModel,
                                vmSecurityCache,
                                attachSecurityGroupIPSetForNicOnFlows);
                    }
                }
                srcIpPhysical =
                        (status == NicStatus.NOT_FOUND);
            }

            // A destination IP found as a DNAT rule's original address is attributed to the NAT
            // device, and source-side detection is then off.
            if (natTags.contains(NatHelper.NatTags.DST_IP_IN_DNAT_RULE_ORIGINAL)) {
                srcDetection = false;
                // pass through DNAT
                ReferenceDO vmRef = getVMRefFromNatIpEntity(cid, configStore, ts, dstIp, false);
                if (vmRef != null) {
                    builder.setDstVm(vmRef);
                }
            } else {
                Pair<NicStatus, ModelKey> dnic =
                        selectNicFromEIP(dstEip, natTags, ts /* flow event ts */);
                NicStatus status = dnic.getLeft();
                srcDetection = status == NicStatus.SINGLE;
                if (status == NicStatus.SINGLE) {
                    FlowStoreProgramUtils.denormNic(dstIp, dnic.getRight(), false,
                            ts,
                            configStore,
                            builder,
                            ctx,
                            reporterCache, dataModel, vmSecurityCache, federationFlowsEnrichHelper, attachSecurityGroupIPSetForNicOnFlows);
                } else if (status == NicStatus.MULTI && null != dnic.getRight()) {
                    // the destination IP is bound to a single VM, set VM in the flow
                    VnicDO vnic =
                                    ConfigStoreUtils
                                                    .<VnicDO>retrieveDenormObjectAsync(configStore,
                                                                    dnic.getRight(), VnicDO.newBuilder(),
                                                                    ts)
                                                    .get();
                    if (vnic != null && vnic.hasVirtualMachine()) {
                        FlowStoreProgramUtils.denormVcenterVM(vnic.getVirtualMachine(), dnic.getRight(), false,
                                configStore,
                                ts,
                                builder,
                                reporterCache, dataModel, vmSecurityCache, attachSecurityGroupIPSetForNicOnFlows);
                    }
                }
                dstIpPhysical =
                        (status == NicStatus.NOT_FOUND);
            }

            // Detection for one side draws on a manager of the opposite side;
            // enrichIpsetAndSgsInEIPIfRequired shows the rule.
            if (srcDetection) {
                detectIpsetAndSgs(srcIp, srcEip, builder, ts, true);
            }
            if (dstDetection) {
                detectIpsetAndSgs(dstIp, dstEip, builder, ts, false);
            }

            if (srcIpPhysical) {
                enrichDnsInfo(cid, workloadLookupDomain.srcLookupDomain, srcIp, srcEip, true, builder);
                enrichSubnetInfo(cid, ts, srcIp, srcEip, true, builder, ctx);
            }
            if (dstIpPhysical) {
                enrichDnsInfo(cid, workloadLookupDomain.dstLookupDomain, dstIp, dstEip, false, builder);
                enrichSubnetInfo(cid, ts, dstIp, dstEip, false, builder, ctx);
            }
        }
        // Managers are sorted so repeated builds yield the same order and storeFlow sees no change
        // caused by ordering alone.
        if (builder.getSrcManagersCount() > 0) {
            // sort the sets of manager and iso tags
            Collection<ReferenceDO> s =
                            FlowStoreProgramUtils.sortRef(builder.getSrcManagersList());
            builder.clearSrcManagers();
            builder.addAllSrcManagers(s);
        }

        if (builder.getDstManagersCount() > 0) {
            // sort the sets of manager and iso tags
            Collection<ReferenceDO> s = FlowStoreProgramUtils.sortRef(builder.getDstManagersList());
            builder.clearDstManagers();
            builder.addAllDstManagers(s);
        }
        enrichL7Info(collectorId, trigger, builder, currentL7Infos);
        enrichConnectionInfo(trigger, builder);
        enrichTGWAttachmentInfo(trigger, builder);
        enrichAzureInfo(cid, trigger, builder);
        enrichK8sInfo(cid, trigger, collectorId, k8sCurrentInfo, builder, srcEip, dstEip);

        // Endpoint IP references are set by model key only; names are not resolved here.
        attachEip(srcEip, true, builder);
        attachEip(dstEip, false, builder);
        // Load balancer infos from this trigger's attributes join the set that already holds other
        // collectors' entries.
        FlowStoreProgramUtils.setLoadBalancerInfo(collectorId, trigger.getAttributeList(), currentLoadBalancerInfos, builder);
        enrichSDWanInfo(collectorId, cid, srcIp, dstIp, trigger.getAttributeList(),
                workloadLookupDomain, currentSDWanInfos, ts, builder);
        // Whether the flow crosses a stretched L2 is decided from both endpoint IP entities and
        // passed to the tag helper.
        final boolean isL2ExtensionFlow = l2ExtensionHelper.isStretchedL2Flow(srcEip, dstEip);
        FlowStoreProgramUtils.setTags(cid, ipTagsHelper, trigger, keyTuple, portStart,
                    portEnd, dstIp, ctx, isL2ExtensionFlow, builder, federationFlowsEnrichHelper,
                l2ExtensionHelper, tgwHelper);

        String lbDisplayName = getLBDisplayName(builder);

        // enrich flow name
        String srcVmOrK8sName = builder.hasSrcVm() ?
                        builder.getSrcVm().getName() :
                        (builder.hasSrcK8SInfo()
                            ? (builder.getSrcK8SInfo().hasK8SService()
                                ? builder.getSrcK8SInfo().getK8SService().getName()
                                : null)
                            : null);

        // Each side's display name prefers the VM name, then the K8s service name, else null.
        // getFlowEndpointName combines it with the endpoint IP entity and the SD-WAN edge name.
        String dstVmOrK8sName = builder.hasDstVm() ?
                        builder.getDstVm().getName() :
                        (builder.hasDstK8SInfo()
                           ? (builder.getDstK8SInfo().hasK8SService()
                               ? builder.getDstK8SInfo().getK8SService().getName()
                                : null)
                            : null);

        String srcSDWanEdge = builder.hasSrcSdwanEdge() && builder.getSrcSdwanEdge().hasName()
                ? builder.getSrcSdwanEdge().getName() : null;
        String dstSDWanEdge = builder.hasDstSdwanEdge() && builder.getDstSdwanEdge().hasName()
                ? builder.getDstSdwanEdge().getName() : null;

        final String src = FlowStoreProgramUtils.getFlowEndpointName(
                srcVmOrK8sName, srcEip, srcSDWanEdge
        );

        final String dst = FlowStoreProgramUtils.getFlowEndpointName(
                dstVmOrK8sName, dstEip, dstSDWanEdge
        );
        builder.setName(FlowStoreProgramUtils.flowName(portStart, portEnd, srcIpBuilder.build(), dstIpBuilder.build(), src, dst, genericSrcIp ? GENERIC_INTERNET_IP : null, null, lbDisplayName));
        builder.addSearchTags(builder.getName());
        // Reporter enrichment runs after endpoint resolution because setAwsReporters matches
        // reporter IPs against endpoint IPs and reads managers and VPCs already on the builder.
        enrichReporterInfo(cid, trigger.getAttributeList(), srcEip, dstEip, collectorId, curReporters, builder, ts);
        FlowStoreProgramUtils.setTypeTagMetricsFlag(curReporters, reporterCache, builder);
        return builder;
    }

    private String getLBDisplayName(FlowInfoDO.Builder builder) {
        if(builder.hasLbFlowType() && builder.getLbFlowType()==FlowSubtype.LOGICAL){
            for(LoadBalancerInfo lbInfo: builder.getLoadBalancerInfoList()){
                if(lbInfo.hasLoadBalancerVip()){
                    return String.format("%s(%s) [port:%s]",
                            lbInfo.getLoadBalancerVip().getIpAddress(),
                            LOAD_BALANCER,
                            lbInfo.getRelevantPort());
                }
            }
        }

        return null;
    }


    /**
     * Loads each side's VM and its VCManager at ts. With both managers, the flow counts as DX when
     * their SDDC types differ; with one, when that manager is VMC; with none, the result is false.
     */
    private boolean isDxFlow(FlowInfoDO.Builder flowObj, long ts) throws Exception{
        VirtualMachineData srcVm = null;
        VirtualMachineData dstVm = null;
        VCManager srcManager = null;
        VCManager dstManager = null;


        if (flowObj.hasSrcVm()) {
            srcVm = ConfigStoreUtils.<VirtualMachineData>retrieveCanonicalObjectAsync(
                            configStore, ModelKey.create(flowObj.getSrcVm().getModelKey()),
                            VirtualMachineData.class, ts)
                            .get();
            srcManager = ConfigStoreUtils.<VCManager>retrieveCanonicalObjectAsync(
                    configStore, srcVm.getManager().getModelKey(),
                    VCManager.class, ts).get();
        }

        if (flowObj.hasDstVm()) {
            dstVm = ConfigStoreUtils.<VirtualMachineData>retrieveCanonicalObjectAsync(
                    configStore, ModelKey.create(flowObj.getDstVm().getModelKey()),
                    VirtualMachineData.class, ts)
                    .get();
            dstManager = ConfigStoreUtils.<VCManager>retrieveCanonicalObjectAsync(
                    configStore, dstVm.getManager().getModelKey(),
                    VCManager.class, ts).get();
        }

        if (null != srcManager && null != dstManager) {
            return !srcManager.getSddcType().equals(dstManager.getSddcType());
        } else if (null != srcManager) {
            return srcManager.isVMC();
        } else if (null != dstManager) {
            return dstManager.isVMC();
        }
        return false;
    }

    /**
     * True when some source manager is missing from the destination managers; the check runs one
     * way only. Example: source {A, B} with destination {A} gives true, while source {A} with
     * destination {A, B} gives false. An empty list on either side gives false.
     */
    private boolean isSourceAndDestManagerDifferent(FlowInfoDO.Builder flowObj) {
        if (flowObj.getSrcManagersList().isEmpty()) {
            return false;
        }

        if (flowObj.getDstManagersList().isEmpty()) {
            return false;
        }

        Set<String> sourceManagers = flowObj.getSrcManagersList().stream()
                .map(ReferenceDO::getModelKey).collect(Collectors.toSet());
        Set<String> destManagers = flowObj.getDstManagersList().stream()
                .map(ReferenceDO::getModelKey).collect(Collectors.toSet());
        if (Sets.difference(sourceManagers, destManagers).size() != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Runs only when the managers differ. For each side it picks one supported manager and asks
     * the mapping service for connection entities between the two IPs. A side gets a TGW
     * attachment only when exactly one entity comes back and that entity is a TGW attachment.
     */
    private void enrichTGWAttachmentInfo(FlowInfo trigger, FlowInfoDO.Builder flowObj) throws Exception {

        if (!isSourceAndDestManagerDifferent(flowObj)) {
            return;
        }

        ModelKey sourceManager = selectManagerForConnectionEntityLookup(flowObj.getSrcManagersList());
        if (sourceManager != null) {
            // Add TGW Source
            Set<Reference> connectionEntity = connectionEntityMappingService.
                        getConnectionEntity(
                                sourceManager,
                                flowObj.getSrcIP().getIpAddress(),
                                flowObj.getDstIP().getIpAddress()
                        );
            if(connectionEntity.size() == 1 &&
                        ModelUtils.isTGWAttachment(connectionEntity.iterator().next().getModelKey())) {
                flowObj.setSrcTgwAttachment(FlowStoreProgramUtils
                        .getReferenceDO(connectionEntity.iterator().next().getModelKey(),
                                configStore,
                                trigger.getTrigger().getTs()));
            }
            }

            // Add TGW Destination
            ModelKey destManager = selectManagerForConnectionEntityLookup(flowObj.getDstManagersList());
        if (destManager != null) {
            Set<Reference> connectionEntity =
                        connectionEntityMappingService.getConnectionEntity(
                                destManager,
                                flowObj.getSrcIP().getIpAddress(),
                                flowObj.getDstIP().getIpAddress()
                        );

            if(connectionEntity.size() == 1 &&
                    ModelUtils.isTGWAttachment(connectionEntity.iterator().next().getModelKey())) {
                flowObj.setDstTgwAttachment(FlowStoreProgramUtils
                        .getReferenceDO(connectionEntity.iterator().next().getModelKey(),
                                configStore,
                                trigger.getTrigger().getTs()));
            }
        }
    }

    /**
     * Gathers connection entities from both sides' selected managers into one set and continues
     * only when exactly one entity remains. shouldSetConnection then decides by that entity's
     * object type.
     */
    private void enrichConnectionInfo(FlowInfo trigger, FlowInfoDO.Builder flowObj) throws Exception{
        Set<Reference> connectionEntities = new HashSet<>();

        ModelKey sourceManager = selectManagerForConnectionEntityLookup(flowObj.getSrcManagersList());
        if (sourceManager != null) {
            connectionEntities.addAll(connectionEntityMappingService.
                    getConnectionEntity(
                            sourceManager,
                            flowObj.getSrcIP().getIpAddress(),
                            flowObj.getDstIP().getIpAddress()
                    ));

        }
        ModelKey destManager = selectManagerForConnectionEntityLookup(flowObj.getDstManagersList());
        if (destManager != null) {
            connectionEntities.addAll(connectionEntityMappingService
                    .getConnectionEntity(destManager,
                            flowObj.getSrcIP().getIpAddress(),
                            flowObj.getDstIP().getIpAddress()));
        }

        if(connectionEntities.size() != 1){
            return;
        }

        ModelKey connection = connectionEntities.iterator().next().getModelKey();
        if(shouldSetConnection(trigger, flowObj, connection)){
            flowObj.setConnectionEntity(FlowStoreProgramUtils.getReferenceDO(connection, configStore, trigger.getTrigger().getTs()));
        }
    }

    /**
     * Decides by connection object type. One type requires differing managers on the two sides,
     * the DX connection type requires isDxFlow, and any other type is not set.
     */
    private boolean shouldSetConnection(FlowInfo trigger, FlowInfoDO.Builder flowObj, ModelKey connection) throws Exception {
        switch (connection.getObjectType()) {
            case 940:
                return isSourceAndDestManagerDifferent(flowObj);
            case ObjectType.VMC_AWS_DX_CONNECTION_VALUE:
                return isDxFlow(flowObj, trigger.getTrigger().getTs());
            default:
                return false;

        }
    }

    /**
     * Keeps the managers the mapping service supports and returns one directly when there is
     * exactly one. Otherwise the set, possibly empty, goes to
     * selectNSXTManagerForConnectionEntityLookup.
     */
    private ModelKey selectManagerForConnectionEntityLookup(List<ReferenceDO> managers) {
        Set<ModelKey> managerMks = managers.stream()
                .filter(manager -> ConnectionEntityMappingService.isSupportedManager(new ModelKey(manager.getModelKey())))
                .map(ref -> new ModelKey(ref.getModelKey()))
                .collect(Collectors.toSet());
        if (managerMks.size() == 1) {
            return managerMks.iterator().next();
        }
        return FlowStoreProgramUtils.selectNSXTManagerForConnectionEntityLookup(managerMks);
    }

    /**
     * For each Azure attribute, resolves its network security group by resource id at the trigger
     * time and sets it on the side given by the info's source flag. The method returns at the
     * first attribute whose group cannot be found, so later Azure attributes are not examined.
     */
    private void enrichAzureInfo(int cid, FlowInfo trigger, FlowInfoDO.Builder flowObj) throws Exception {
        List<FlowInfo.FlowAttribute> attributeList = trigger.getAttributeList();
        long ts = trigger.getTrigger().getTs();
        for (FlowInfo.FlowAttribute attribute : attributeList) {
            if (attribute.getType().equals(FlowSourceType.AZURE)){
                FlowInfo.FlowAttribute.AzureInfo azureInfo = attribute.getAzureInfo();
                String nsgId = azureInfo.hasResourceId() ? azureInfo.getResourceId().toStringUtf8() : null;
                Optional<AzureNetworkSecurityGroup> azureNsg = getAzureNsg(cid, nsgId, ts);
                if (!azureNsg.isPresent()) {
                    return;
                }
                AzureNetworkSecurityGroup azureNetworkSecurityGroup = azureNsg.get();
                ReferenceDO azureNsgRefDO = FlowStoreProgramUtils.getReferenceDO(azureNetworkSecurityGroup.getModelKey(), configStore, ts);
                if (azureInfo.getIsSource()) {
                    flowObj.setSrcAzureNetworkSecurityGroup(azureNsgRefDO);
                } else {
                    flowObj.setDstAzureNetworkSecurityGroup(azureNsgRefDO);
                }
            }
        }
    }

    /**
     * Keeps or replaces the per-side K8s info carried from the stored flow. With no K8s
     * attributes, entries this collector set are dropped and other collectors' entries stay. Each
     * K8s attribute whose reporter IP maps to an NSX-T manager overwrites a side that is empty,
     * owned by this collector, or named by a service uuid in the attribute; a lookup finding
     * nothing sets that side to null. Fresh results go on the builder, and the final per-side
     * state is copied onto the endpoint IP entities.
     */
    private void enrichK8sInfo(int cid,
                               FlowInfo trigger,
                               int collectorId,
                               K8sCurrentInfo currentK8sInfo,
                               FlowInfoDO.Builder flowObj,
                               EndpointIPEntity srcEip,
                               EndpointIPEntity dstEip) throws Exception {
        List<FlowInfo.FlowAttribute> attributeList = trigger.getAttributeList();
        long ts = trigger.getTrigger().getTs();
        List<FlowInfo.FlowAttribute> k8sAttributes = attributeList.stream()
                        .filter(att -> att.getType() == FlowSourceType.K8S)
                        .collect(Collectors.toList());
        if (k8sAttributes.isEmpty()) {
            if (currentK8sInfo.src != null
                            && collectorId == currentK8sInfo.src.getK8SCollectorId()) {
                currentK8sInfo.src = null;
            }
            if (currentK8sInfo.dst != null
                            && collectorId == currentK8sInfo.dst.getK8SCollectorId()) {
                currentK8sInfo.dst = null;
            }
        }
        for (FlowInfo.FlowAttribute attribute : k8sAttributes) {
            Optional<ReferenceDO> nsxtMgr = reporterCache.getNSXT(cid, attribute.getReporterIp());
            if (!nsxtMgr.isPresent()) {
                continue;
            }
            String managerId = nsxtMgr.get().getName();
            FlowInfo.FlowAttribute.K8sInfo k8sInfo = attribute.getK8SInfo();
            if (currentK8sInfo.src == null
                            || collectorId == currentK8sInfo.src.getK8SCollectorId()
                            || k8sInfo.hasSrcServiceUuid()) {
                currentK8sInfo.src = getK8sAndEnrichFlowInfo(cid, k8sInfo, flowObj, managerId, collectorId, ts, true);
            }
            if (currentK8sInfo.dst == null
                            || collectorId == currentK8sInfo.dst.getK8SCollectorId()
                            || k8sInfo.hasDstServiceUuid()) {
                currentK8sInfo.dst = getK8sAndEnrichFlowInfo(cid, k8sInfo, flowObj, managerId, collectorId, ts, false);
            }
        }
        setK8sInfoInEip(srcEip, currentK8sInfo.src);
        setK8sInfoInEip(dstEip, currentK8sInfo.dst);
    }

    /**
     * Mirrors the K8s references onto the entity field by field and clears each one the info
     * lacks; null info clears all four.
     */
    private void setK8sInfoInEip(EndpointIPEntity eip, @Nullable K8sFlowEpInfo k8Info) {
        if (k8Info == null) {
            resetK8sInfoInEip(eip);
            return;
        }

        if (k8Info.hasK8SService()) {
            eip.setK8Service(new Reference(ModelKey.create(k8Info.getK8SService().getModelKey())));
        } else {
            eip.setK8Service(null);
        }

        if (k8Info.hasK8SCluster()) {
            eip.setK8Cluster(new Reference(ModelKey.create(k8Info.getK8SCluster().getModelKey())));
        } else {
            eip.setK8Cluster(null);
        }

        if (k8Info.hasK8SNamespace()) {
            eip.setK8Namespace(new Reference(ModelKey.create(k8Info.getK8SNamespace().getModelKey())));
        } else {
            eip.setK8Namespace(null);
        }

        if (k8Info.hasK8SNode()) {
            eip.setK8Node(new Reference(ModelKey.create(k8Info.getK8SNode().getModelKey())));
        } else {
            eip.setK8Node(null);
        }
    }

    private void resetK8sInfoInEip(EndpointIPEntity eip) {
        eip.setK8Service(null);
        eip.setK8Cluster(null);
        eip.setK8Namespace(null);
        eip.setK8Node(null);
    }

    /**
     * Reads this side's service and node uuids, resolves the service by a guid built from the uuid
     * and the manager name, and resolves the node through its object id. Returns null when neither
     * exists. Otherwise it builds the side's info tagged with this collector and names each
     * reference. It copies the node's host into the flow's host field for that side and sets the
     * info on the builder.
     */
    private K8sFlowEpInfo getK8sAndEnrichFlowInfo(int cid,
                                            FlowInfo.FlowAttribute.K8sInfo k8sInfo,
                                            FlowInfoDO.Builder flowObj,
                                            String managerId,
                                            int collectorId,
                                            long ts,
                                            boolean isSrc) throws Exception {
        String serviceUuid = isSrc ? k8sInfo.hasSrcServiceUuid() ? k8sInfo.getSrcServiceUuid().toStringUtf8() : null
                        : k8sInfo.hasDstServiceUuid() ? k8sInfo.getDstServiceUuid().toStringUtf8() : null;
        String nodeUuid = isSrc ? k8sInfo.hasSrcNodeUuid() ? k8sInfo.getSrcNodeUuid().toStringUtf8() : null
                        : k8sInfo.hasDstNodeUuid() ? k8sInfo.getDstNodeUuid().toStringUtf8() : null;
        Optional<KubernetesService> k8sServiceLookup = getK8sService(cid, serviceUuid, managerId, ts);
        KubernetesNodeDO k8sNode = getK8sNode(cid, nodeUuid, managerId, ts);
        if (!k8sServiceLookup.isPresent() && k8sNode == null) {
            return null;
        }
        K8sFlowEpInfo.Builder k8sFlowEpInfo = K8sFlowEpInfo.newBuilder()
                .setK8SCollectorId(collectorId);
        if (k8sServiceLookup.isPresent()) {
            KubernetesService k8sService = k8sServiceLookup.get();
            Reference k8sCluster = k8sService.getCluster();
            Reference k8sNamespace = k8sService.getNamespace();
            String serviceName = ConfigStoreUtils.retrieveNameAsync(configStore, k8sService.getModelKey(), ts).get();
            k8sFlowEpInfo.setK8SService(ReferenceDO.newBuilder()
                    .setModelKey(k8sService.getModelKey().getKey())
                    .setName(serviceName));
            if (k8sCluster != null) {
                String clusterName = ConfigStoreUtils.retrieveNameAsync(configStore, k8sCluster.getModelKey(), ts).get();
                k8sFlowEpInfo.setK8SCluster(ReferenceDO.newBuilder()
                        .setModelKey(k8sCluster.getModelKey().getKey())
                        .setName(clusterName));
            }
            if (k8sNamespace != null) {
                String namespaceName = ConfigStoreUtils.retrieveNameAsync(configStore, k8sNamespace.getModelKey(), ts).get();
                k8sFlowEpInfo.setK8SNamespace(ReferenceDO.newBuilder()
                        .setModelKey(k8sNamespace.getModelKey().getKey())
                        .setName(namespaceName));
            }
        }
        if (k8sNode != null) {
            k8sFlowEpInfo.setK8SNode(ReferenceDO.newBuilder()
                    .setModelKey(k8sNode.getModelKey())
                    .setName(k8sNode.getName()));
            if (isSrc && k8sNode.hasHost()) {
                flowObj.setSrcHost(k8sNode.getHost());
            } else if (k8sNode.hasHost()) {
                flowObj.setDstHost(k8sNode.getHost());
            }
        }
        K8sFlowEpInfo k8sEpInfo = k8sFlowEpInfo.build();
        if (isSrc) {
            flowObj.setSrcK8SInfo(k8sEpInfo);
        } else {
            flowObj.setDstK8SInfo(k8sEpInfo);
        }
        return k8sEpInfo;
    }

    /**
     * Absent without a uuid; otherwise the service config entity found by its guid at ts.
     */
    private Optional<KubernetesService> getK8sService(int cid, String serviceUuid, String managerId, long ts)
                    throws Exception {
        if (serviceUuid == null) {
            return Optional.absent();
        }
        String serviceGuid = VMwareModelUtils.getObjectGuid(serviceUuid, managerId);
        return ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                        configStore,
                        serviceGuid,
                        "com.pelvanix.model.core.kubernetes.Service.config",
                        KubernetesService.class,
                        ts);
    }

    /**
     * Null without a uuid; otherwise the node's denormalized object at ts, reached through the
     * object id of its guid.
     */
    private KubernetesNodeDO getK8sNode(int cid, String nodeUuid, String managerId, long ts) throws Exception {
        if (nodeUuid == null) {
            return null;
        }
        String nodeGuid = VMwareModelUtils.getObjectGuid(nodeUuid, managerId);
        long nodeOid = (long) configStore.getObjectId(cid, nodeGuid).get();
        return ConfigStoreUtils
                        .<KubernetesNodeDO>retrieveDenormObjectAsync(configStore,
                                        new ModelKey(cid, ObjectType.KUBERNETES_NODE_VALUE, nodeOid),
                                        KubernetesNodeDO.newBuilder(),
                                        ts)
                        .get();
    }

    private Reporter createReporter(final int collectorId, ReferenceDO reporter) {
        final Reporter.Builder builder = Reporter.newBuilder()
                        .setReporter(reporter)
                        .setCollectorId(collectorId);
        return builder.build();
    }

    /**
     * Adds SD-WAN reporters in a chain where each step needs the one before it. It requires a
     * collector IID with a proxy node, then adds the customer's SD-WAN data source, its manager,
     * and finally the enterprise and edge found for the reporter IP. The chain stops quietly at
     * the first missing link and keeps what was already added.
     */
    private void setSDWanReporters(int cid, int reporterIp, int collectorId, final TreeSet<Reporter> reporters) throws Exception {
        if (NullOrEmpty.isTrue(collectorIID)) {
            return;
        }
        ReferenceDO proxyNode = reporterCache.getProxyNode(cid, collectorIID).orNull();
        if (proxyNode == null) {
            return;
        }

        ReferenceDO sdwan = reporterCache.getSDWanDataSource(cid);
        if (sdwan == null) {
            return;
        }

        reporters.add(createReporter(collectorId, sdwan));
        ReferenceDO sdwanMgr = reporterCache.getSDWanManagerForSDWanDataSource(ModelKey.create(sdwan.getModelKey())).orNull();
        if (sdwanMgr == null) {
            return;
        }

        reporters.add(createReporter(collectorId, sdwanMgr));

        SDWanFlowHelperCache.SDWanData sdWanData = sdwanHelper.getSDWanData(ModelKey.create(sdwanMgr.getModelKey()), reporterIp).orNull();
        if (sdWanData == null) {
            return;
        }

        reporters.add(createReporter(collectorId, sdWanData.sdwanEnterprise));
        reporters.add(createReporter(collectorId, sdWanData.sdwanEdge));
    }

    /**
     * Adds an L7Info with the app id and this collector for each NSXI attribute that has a
     * reporter IP and L7 data. These go into the set already holding other collectors' entries,
     * which then replaces the builder's list. Nothing is written when the trigger has no such
     * attribute.
     */
    private void enrichL7Info(int collectorId, FlowInfo trigger,
                              FlowInfoDO.Builder flowObj,
                              TreeSet<L7Info> currentL7Infos) {

        Set<FlowInfo.FlowAttribute> l7Attributes =
                trigger.getAttributeList().stream()
                        .filter(a -> a.getType() == FlowSourceType.NSXI)
                        .filter(FlowInfo.FlowAttribute::hasReporterIp)
                        .filter(FlowInfo.FlowAttribute::hasL7Info)
                        .collect(Collectors.toSet());

        if(NullOrEmpty.isTrue(l7Attributes)) {
            return;
        }
        for (FlowInfo.FlowAttribute attribute : l7Attributes) {
            currentL7Infos
                    .add(L7Info
                            .newBuilder()
                            .setAppId(attribute
                                    .getL7Info()
                                    .getAppId()
                                    .toStringUtf8())
                            .setCollectorId(collectorId)
                            .build());
        }
        flowObj.clearL7Info();
        flowObj.addAllL7Info(currentL7Infos);
    }

    /**
     * Runs only when the trigger has VeloCloud attributes and the proxy node, SD-WAN data source
     * and manager all resolve. Each attribute whose reporter IP maps to an enterprise and edge
     * yields an SDWanInfo for this collector, carrying its destination service, business policy
     * and enum fields. These join other collectors' infos in a sorted set written to the builder.
     * Edge, entity and layer-2 enrichment follow, and finally a preferred info is chosen from the
     * list and both side edges.
     */
    private void enrichSDWanInfo(int collectorId, int cid, String srcIp, String dstIp,
                                 List<FlowInfo.FlowAttribute> attributes,
                                 LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain,
                                 SDWanFlowData currentSDWanInfos,
                                 long ts,
                                 FlowInfoDO.Builder builder) throws Exception {
        Set<FlowInfo.FlowAttribute> sdwanAttributes = filterVeloCloudAttributes(attributes);
        if(NullOrEmpty.isTrue(sdwanAttributes)) {
            return;
        }
        ReferenceDO proxyNode = reporterCache.getProxyNode(cid, collectorIID).orNull();
        if (proxyNode == null) {
            return;
        }

        ReferenceDO sdwan = reporterCache.getSDWanDataSource(cid);
        if (sdwan == null) {
            return;
        }

        ReferenceDO sdwanMgr = reporterCache.getSDWanManagerForSDWanDataSource(ModelKey.create(sdwan.getModelKey())).orNull();
        if (sdwanMgr == null) {
            return;
        }

        ModelKey sdwanMgrMk = ModelKey.create(sdwanMgr.getModelKey());
        String sdwanManagerId = sdwanHelper.getSdwanId(sdwanMgrMk);

        for (FlowInfo.FlowAttribute a : sdwanAttributes) {
            SDWanFlowHelperCache.SDWanData sdWanData = sdwanHelper.getSDWanData(sdwanMgrMk, a.getReporterIp()).orNull();

            if (sdWanData == null || sdWanData.sdwanEnterprise == null || sdWanData.sdwanEdge == null) {
                continue;
            }

            SDWanInfo.Builder sdWanInfo = SDWanInfo
                    .newBuilder()
                    .setCollectorId(collectorId)
                    .setSdwanEdge(sdWanData.sdwanEdge);

            if (a.hasVeloCloudInfo()) {
                String enterpriseId = sdwanHelper.getSdwanId(ModelKey.create(sdWanData.sdwanEnterprise.getModelKey()));
                FlowInfo.FlowAttribute.VeloCloudInfo veloCloudInfo = a.getVeloCloudInfo();
                // The destination service is found through a VeloCloud guid built from enterprise
                // id, application id and manager id; it is set only when that lookup returns an
                // id.
                if(NullOrEmpty.isFalse(enterpriseId) && veloCloudInfo.hasApplicationId() && NullOrEmpty.isFalse(sdwanManagerId)) {
                    Long dstSvcOid = ((Long) configStore.getObjectId(cid,
                            GuidUtils.getVeloCloudEntityGuid(
                                    VeloCloudUtils.getEnterpriseEntityId(enterpriseId,
                                            String.valueOf(veloCloudInfo.getApplicationId())), sdwanManagerId,
                                            ObjectType.VELOCLOUD_DESTINATION_SERVICE), true).get());

                    if (dstSvcOid != null) {
                        sdWanInfo.setDstService(FlowStoreProgramUtils
                                .getReferenceDO(ModelKey.create(cid, ObjectType.VELOCLOUD_DESTINATION_SERVICE_VALUE, dstSvcOid), configStore, ts));
                    }
                }

                if (veloCloudInfo.hasVcPriority()) {
                    sdWanInfo.setSdWanPriority(SDWanInfo.Priority.valueOf(veloCloudInfo.getVcPriority()));
                }

                if (veloCloudInfo.hasVcRouteType()) {
                    sdWanInfo.setSdWanRouteType(SDWanInfo.RouteType.valueOf(veloCloudInfo.getVcRouteType()));
                }

                if (veloCloudInfo.hasVcLinkPolicy()) {
                    sdWanInfo.setSdWanLinkPolicy(SDWanInfo.LinkPolicy.valueOf(veloCloudInfo.getVcLinkPolicy()));
                }

                if (veloCloudInfo.hasVcTrafficType()) {
                    sdWanInfo.setSdWanTrafficType(SDWanInfo.TrafficType.valueOf(veloCloudInfo.getVcTrafficType()));
                }

                if (veloCloudInfo.hasVcFlowPath()) {
                    sdWanInfo.setSdWanFlowPath(SDWanInfo.FlowPath.valueOf(veloCloudInfo.getVcFlowPath()));
                }

                if (veloCloudInfo.hasBiflowDir()) {
                    sdWanInfo.setBiFlowDir(veloCloudInfo.getBiflowDir());
                }

                // The business policy is looked up by the hex form of its id bytes, scoped by
                // manager and enterprise.
                if (NullOrEmpty.isFalse(enterpriseId) && veloCloudInfo.hasVcBizPolicyId()) {
                    ReferenceDO sdwanBizPolicyRef = sdwanHelper.getSDWanBusinessPolicy(cid, sdwanManagerId,
                            enterpriseId, ByteUtils.bytesToHex(veloCloudInfo.getVcBizPolicyId().toByteArray()));

                    if (sdwanBizPolicyRef != null) {
                        sdWanInfo.setBizPolicy(sdwanBizPolicyRef);
                    }
                }
                currentSDWanInfos.sdWanInfos.add(sdWanInfo.build());
            }
        }
        builder.clearSdwanInfo();
        if (NullOrEmpty.isFalse(currentSDWanInfos.sdWanInfos)) {
            builder.addAllSdwanInfo(currentSDWanInfos.sdWanInfos);
        }
        enrichSdwanEdge(workloadLookupDomain, currentSDWanInfos.sdWanInfos, ts, builder);
        enrichSDWanEntities(cid,
                ts,
                collectorId,
                sdwanAttributes,
                currentSDWanInfos,
                sdwanMgrMk,
                builder);
        enrichSdwanLayer2(cid, ts, srcIp, dstIp, sdwanMgrMk, builder);

        // The preferred info is recomputed from the final list and from the side edges that
        // enrichSdwanEdge has just set.
        builder.clearPreferredSdwanInfo();
        SDWanInfo preferredSDWanInfo = sdWanInfoHelper
                .getPreferredSDWanInfo(
                        builder.getSdwanInfoList(),
                        builder.hasSrcSdwanEdge() ? ModelKey.create(builder.getSrcSdwanEdge().getModelKey()) : null,
                        builder.hasDstSdwanEdge() ? ModelKey.create(builder.getDstSdwanEdge().getModelKey()) : null);
        if (preferredSDWanInfo != null) {
            builder.setPreferredSdwanInfo(preferredSDWanInfo);
        }
    }

    /**
     * Keeps VELO_CLOUD attributes that carry VeloCloud info and a reporter IP, as a set; null or
     * empty input gives an empty set.
     */
    private Set<FlowInfo.FlowAttribute> filterVeloCloudAttributes(List<FlowInfo.FlowAttribute> attributes) {
        if (NullOrEmpty.isTrue(attributes)) {
            return Collections.emptySet();
        }

        Set<FlowInfo.FlowAttribute> sdwanAttributes =
                attributes.stream()
                        .filter(a -> a.getType() == FlowSourceType.VELO_CLOUD)
                        .filter(FlowInfo.FlowAttribute::hasVeloCloudInfo)
                        .filter(FlowInfo.FlowAttribute::hasReporterIp)
                        .collect(Collectors.toSet());


        if(NullOrEmpty.isTrue(sdwanAttributes)) {
            return Collections.emptySet();
        }
        return sdwanAttributes;
    }

    private void enrichSdwanEdge(LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain,
                                 TreeSet<SDWanInfo> allSdwanInfos,
                                 long ts,
                                 FlowInfoDO.Builder builder) throws Exception {
        setSdwanEdgeInfo(workloadLookupDomain.srcLookupDomain, allSdwanInfos, ts, builder, true);
        setSdwanEdgeInfo(workloadLookupDomain.dstLookupDomain, allSdwanInfos, ts, builder, false);
    }

    /**
     * Needs the manager's SD-WAN id. For each side with an edge and at least one entity, it takes
     * the first entity's segment and sets the side's L2 network to the layer-2 object whose subnet
     * range holds that side's IP.
     */
    private void enrichSdwanLayer2(int cid, long ts, String srcIp, String dstIp, ModelKey sdwanMgr,
                                   FlowInfoDO.Builder builder) throws Exception {
        final String managerId  = sdwanHelper.getSdwanId(sdwanMgr);
        if (NullOrEmpty.isTrue(managerId)) {
            return;
        }

        if (builder.hasSrcSdwanEdge() && builder.getSrcSdwanEntityCount() > 0) {
            ModelKey srcSegment  = chooseFirstSegmentModelKey(builder.getSrcSdwanEntityList());
            if (srcSegment != null) {
                ModelKey sdwanL2 = getSdwanLayer2(cid, ts, srcIp, managerId,
                        ModelKey.create(builder.getSrcSdwanEdge().getModelKey()),
                        srcSegment);
                if (sdwanL2 != null) {
                    builder.setSrcL2Net(FlowStoreProgramUtils
                            .getReferenceDO(sdwanL2, configStore, ts));
                }
            }
        }

        if (builder.hasDstSdwanEdge() && builder.getDstSdwanEntityCount() > 0) {
            ModelKey dstSegment = chooseFirstSegmentModelKey(builder.getDstSdwanEntityList());
            if (dstSegment != null) {
                ModelKey sdwanL2 = getSdwanLayer2(cid, ts, dstIp, managerId,
                        ModelKey.create(builder.getDstSdwanEdge().getModelKey()),
                        dstSegment);
                if (sdwanL2 != null) {
                    builder.setDstL2Net(FlowStoreProgramUtils
                            .getReferenceDO(sdwanL2, configStore, ts));
                }
            }
        }
    }

    /**
     * Returns the segment of the first entity that has one, in list order.
     */
    private ModelKey chooseFirstSegmentModelKey(List<SDWanEntity> sdWanEntities) {
        if (NullOrEmpty.isTrue(sdWanEntities)) {
            return null;
        }
        for (SDWanEntity s : sdWanEntities) {
            if (s.hasSdwanSegment()) {
                return ModelKey.create(s.getSdwanSegment().getModelKey());
            }
        }
        return null;
    }

    private ModelKey getSdwanLayer2(int cid, long ts, String ip, String managerId, ModelKey edge, ModelKey segment) throws Exception {
        ModelKey enterprise = sdwanHelper.getSDWanEnterprise(edge);
        if (enterprise == null) {
            return null;
        }

        String enterpriseId = sdwanHelper.getSdwanId(enterprise);
        if (NullOrEmpty.isTrue(enterpriseId)) {
            return null;
        }

        String edgeLogicalId = sdwanHelper.getSdwanId(edge);
        if (NullOrEmpty.isTrue(edgeLogicalId)) {
            return null;
        }

        String segmentId = sdwanHelper.getSdwanId(segment);
        if (NullOrEmpty.isTrue(segmentId)) {
            return null;
        }

        String vrfId = VeloCloudUtils.getVeloCloudSegmentVrfEnterpriseId(enterpriseId, edgeLogicalId, segmentId);
        Long vrfOid = ((Long) configStore.getObjectId(cid,
                    GuidUtils.getVeloCloudEntityGuid(vrfId, managerId, ObjectType.VELOCLOUD_LOGICAL_ROUTER), true).get());
        if(vrfOid == null) {
            return null;
        }

        Set<ModelKey> l2s = sdwanHelper.getL2s(ModelKey.create(cid, ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE, vrfOid), ts);
        long ipLong = IpAddressUtils.ipToLong(ip);

        for (ModelKey l2 : l2s) {
            Set<Pair<Long, Long>> ranges = sdwanHelper.getIPSubnetRange(l2, ts);
            for (Pair<Long, Long> range : ranges) {
                if (ipLong >= range.getLeft() && ipLong <= range.getRight()) {
                    return l2;
                }
            }
        }
        return null;
    }

    /**
     * A VeloCloud attribute counts as source when it carries a direction other than 2; without a
     * direction it counts as destination.
     */
    private boolean isSrc(FlowInfo.FlowAttribute.VeloCloudInfo veloCloudInfo) {
        return (veloCloudInfo.hasBiflowDir() && veloCloudInfo.getBiflowDir() != 2);
    }

    /**
     * Prefers the edge named by a VeloCloud admin lookup domain and falls back to the single
     * SD-WAN info that matches this side. Once an edge is set and its VeloCloud edge object has an
     * enterprise, that enterprise is added to the side's managers.
     */
    private void setSdwanEdgeInfo(ModelKey lookupDomain, TreeSet<SDWanInfo> allSdwanInfos, long ts,
                                  FlowInfoDO.Builder builder, boolean isSrc) throws Exception {
        ReferenceDO sdwanEdge = getSdwanEdgeFromDomain(lookupDomain, ts);
        if (sdwanEdge == null) {
            sdwanEdge = getSdwanEdgeFromSdwanInfos(allSdwanInfos, isSrc);
        }
        if (sdwanEdge == null) {
            return;
        }

        if (isSrc) {
            builder.setSrcSdwanEdge(sdwanEdge);
        } else {
            builder.setDstSdwanEdge(sdwanEdge);
        }

        VeloCloudEdge vcEdge = ConfigStoreUtils
                .<VeloCloudEdge>retrieveCanonicalObjectAsync(configStore, ModelKey.create(sdwanEdge.getModelKey()), VeloCloudEdge.class, ts)
                .get();
        if (vcEdge == null || vcEdge.getEnterprise() == null) {
            return;
        }

        if (isSrc) {
            builder.addSrcManagers(FlowStoreProgramUtils.getReferenceDO(vcEdge.getEnterprise().getModelKey(), configStore, ts));
        } else {
            builder.addDstManagers(FlowStoreProgramUtils.getReferenceDO(vcEdge.getEnterprise().getModelKey(), configStore, ts));
        }
    }

    /**
     * Returns the edge only when exactly one info matches the side. Example: two source-side infos
     * give null, since neither edge can be chosen.
     */
    private ReferenceDO getSdwanEdgeFromSdwanInfos(Set<SDWanInfo> allSdwanInfos, boolean isSrc) {
        if (NullOrEmpty.isTrue(allSdwanInfos)) {
            return null;
        }

        Set<SDWanInfo> sdwanInfos = allSdwanInfos
                .stream()
                .filter(i -> isSrc == this.isSrc(i))
                .collect(Collectors.toSet());

        if (NullOrEmpty.isFalse(sdwanInfos) && sdwanInfos.size() == 1) {
            return sdwanInfos.iterator().next().getSdwanEdge();
        }
        return null;
    }

    /**
     * Only a lookup domain of the VeloCloud admin domain type can name an edge.
     */
    private ReferenceDO getSdwanEdgeFromDomain(ModelKey lookupDomain, long ts) throws Exception {
        if (lookupDomain == null || lookupDomain.getObjectType() != ObjectType.VELOCLOUD_ADMIN_DOMAIN_VALUE) {
            return null;
        }

        VeloCloudAdminDomain vcAD = ConfigStoreUtils
                .<VeloCloudAdminDomain>retrieveCanonicalObjectAsync(configStore,
                lookupDomain, VeloCloudAdminDomain.class, ts).get();
        if (vcAD != null && vcAD.getSdwanEdge() != null) {
            return FlowStoreProgramUtils.getReferenceDO(vcAD.getSdwanEdge().getModelKey(), configStore, ts);
        }
        return null;
    }

    /**
     * Applies the same direction rule as for VeloCloud attributes to a stored SDWanInfo.
     */
    private boolean isSrc(SDWanInfo veloCloudInfo) {
        return (veloCloudInfo.hasBiFlowDir() && veloCloudInfo.getBiFlowDir() != 2);
    }

    /**
     * Turns attributes with reporter IP, ingress VRF id and direction into SDWanAttributeData,
     * whose equality removes duplicates. It builds one entity per item, with segment, destination
     * and next-hop references where they resolve. Entities join this side's set beside other
     * collectors' entries, and both builder lists are then replaced from the sets.
     */
    private void enrichSDWanEntities(int cid, long ts, int collectorId,
                                     Set<FlowInfo.FlowAttribute> sdwanAttributes,
                                     SDWanFlowData sdWanFlowData,
                                     ModelKey sdwanMgr,
                                     FlowInfoDO.Builder builder) throws Exception {
        if (NullOrEmpty.isTrue(sdwanAttributes)) {
            return;
        }

        Set<SDWanAttributeData> sdwanAtts = sdwanAttributes
                .stream()
                .filter(FlowInfo.FlowAttribute::hasReporterIp)
                .filter(FlowInfo.FlowAttribute::hasVeloCloudInfo)
                .filter(a -> a.getVeloCloudInfo().hasIngressVrfId())
                .filter(a -> a.getVeloCloudInfo().hasBiflowDir())
                .map(a -> new SDWanAttributeData(a.getReporterIp(),
                        a.getVeloCloudInfo().getIngressVrfId(),
                        (a.getVeloCloudInfo().hasDstUuid() ? a.getVeloCloudInfo().getDstUuid() : null),
                        (a.getVeloCloudInfo().hasVcNextHopUuid() ? a.getVeloCloudInfo().getVcNextHopUuid() : null),
                        isSrc(a.getVeloCloudInfo())))
                .collect(Collectors.toSet());

        if (NullOrEmpty.isTrue(sdwanAtts)) {
            return;
        }

        String sdWanManagerId = sdwanHelper.getSdwanId(sdwanMgr);
        if (NullOrEmpty.isTrue(sdWanManagerId)) {
            return;
        }

        for (SDWanAttributeData sd : sdwanAtts) {
            SDWanEntity.Builder sdwanEntity = SDWanEntity.newBuilder().setCollectorId(collectorId);
            ReferenceDO sdwanSegment = getSdwanSegment(cid, ts, sd, sdwanMgr, sdWanManagerId);
            if (sdwanSegment != null) {
                sdwanEntity.setSdwanSegment(sdwanSegment);
            }

            if (NullOrEmpty.isFalse(sd.dstUuid)) {
                ModelKey sdwanEntityForUuid = getSDWanEntityByNodeUuid(cid, sdWanManagerId, sd.dstUuid);
                if (sdwanEntityForUuid != null) {
                    sdwanEntity.setSdwanDestination(FlowStoreProgramUtils
                            .getReferenceDO(sdwanEntityForUuid, configStore, ts));
                }
            }

            if (NullOrEmpty.isFalse(sd.nextHopUuid)) {
                ModelKey sdwanEntityForUuid = getSDWanEntityByNodeUuid(cid, sdWanManagerId, sd.nextHopUuid);
                if (sdwanEntityForUuid != null) {
                    sdwanEntity.setNextHopNode(FlowStoreProgramUtils
                            .getReferenceDO(sdwanEntityForUuid, configStore, ts));
                }
            }

            if (sd.isSrc) {
                sdWanFlowData.srcSdwanEntities.add(sdwanEntity.build());
            } else {
                sdWanFlowData.dstSdwanEntities.add(sdwanEntity.build());
            }

        }

        builder.clearSrcSdwanEntity();
        builder.clearDstSdwanEntity();

        builder.addAllSrcSdwanEntity(sdWanFlowData.srcSdwanEntities);
        builder.addAllDstSdwanEntity(sdWanFlowData.dstSdwanEntities);
    }

    /**
     * Tries the uuid as a gateway first, then as an edge of the manager's enterprise; returns null
     * when neither matches.
     */
    private ModelKey getSDWanEntityByNodeUuid(int cid, String sdWanManagerId, String sdwanNodeUuid) throws Exception {
        ModelKey gateway = sdwanHelper.getGateway(cid, sdWanManagerId, sdwanNodeUuid);
        if (gateway != null) {
            return gateway;
        }

        String enterpriseId = sdwanHelper.getEnterpriseId(cid, sdWanManagerId);
        if (NullOrEmpty.isFalse(enterpriseId)) {
            ModelKey edge = sdwanHelper.getEdge(cid, sdWanManagerId, enterpriseId, sdwanNodeUuid);
            if (edge != null) {
                return edge;
            }
        }
        return null;
    }

    /**
     * The attribute's edge id is used as the reporter key into SDWanData to reach the enterprise.
     * The segment reference comes from the enterprise-scoped segment guid and is null when any
     * step fails.
     */
    private ReferenceDO getSdwanSegment(int cid, long ts, SDWanAttributeData edgeSegment,
                                  ModelKey sdwanMgr, String sdWanManagerId) throws Exception {
        if (edgeSegment == null) {
            return null;
        }

        SDWanFlowHelperCache.SDWanData sdWanData = sdwanHelper.getSDWanData(sdwanMgr, edgeSegment.edgeObsId).orNull();
        if (sdWanData == null || sdWanData.sdwanEnterprise == null) {
            return null;
        }

        String enterpriseId = sdwanHelper.getSdwanId(ModelKey.create(sdWanData.sdwanEnterprise.getModelKey()));
        if (NullOrEmpty.isTrue(enterpriseId)) {
            return null;
        }

        Long objectId = ((Long) configStore.getObjectId(cid,
                GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(enterpriseId,
                                String.valueOf(edgeSegment.segmentId)), sdWanManagerId,
                                ObjectType.VELOCLOUD_SEGMENT), true).get());
        if (objectId == null) {
            return null;
        }

        return FlowStoreProgramUtils.getReferenceDO(ModelKey.create(cid, ObjectType.VELOCLOUD_SEGMENT_VALUE, objectId), configStore, ts);
    }

    private String getApplicationName(int applicationId) {
        return String.valueOf(applicationId);
    }

    /**
     * Adds this collector's reporters to the set that already holds other collectors' reporters.
     * The proxy node is added when a collector IID is configured, then the matching manager and
     * its data source for each attribute type. Attributes without a reporter IP or Azure info are
     * skipped, as are unlisted types. The whole set, which REPORTER_SORTER keeps free of repeats
     * per collector, replaces the builder's reporter list.
     */
    private void enrichReporterInfo(int cid,
                                    List<FlowInfo.FlowAttribute> attributes,
                                    EndpointIPEntity srcEip,
                                    EndpointIPEntity dstEip,
                                    int collectorId,
                                    TreeSet<Reporter> curReporters,
                                    FlowInfoDO.Builder builder, long ts) throws Exception {
        if (NullOrEmpty.isFalse(collectorIID)) {
            ReferenceDO proxyNode = reporterCache.getProxyNode(cid, collectorIID).orNull();
            if (proxyNode != null) {
                curReporters.add(createReporter(collectorId, proxyNode));
            }
        }

        for (FlowInfo.FlowAttribute att : attributes) {
            if (!att.hasReporterIp() && !att.hasAzureInfo()) {
                continue;
            }
            int reporterIp = att.getReporterIp();
            switch (att.getType()) {
                case AWS:
                    setAwsReporters(cid, reporterIp, sdmSourceId, srcEip, dstEip, builder, collectorId, curReporters);
                    break;
                case GENERIC_CISCO:
                case SFLOW:
                    setNetFlowReporters(cid, reporterIp, collectorId, curReporters);
                    break;
                case VDS:
                    // For VDS the vCenter found by reporter IP is added, followed by its data
                    // source when one exists; NSX and NSX-T below follow the same pattern.
                    ReferenceDO vcRef = reporterCache.getVC(cid, reporterIp).orNull();
                    if (vcRef != null) {
                        curReporters.add(createReporter(collectorId, vcRef));
                        ReferenceDO vcDataSource = reporterCache.getVCDataSource(ModelKey.create(vcRef.getModelKey())).orNull();
                        if (vcDataSource != null) {
                            curReporters.add(createReporter(collectorId, vcDataSource));
                        }
                    }
                    break;
                case NSX_V2:
                case NSX:
                    ReferenceDO nsxRef = reporterCache.getNSX(cid, reporterIp).orNull();
                    if (nsxRef != null) {
                        curReporters.add(createReporter(collectorId, nsxRef));
                        ReferenceDO nsxDataSource = reporterCache.getNSXDataSource(ModelKey.create(nsxRef.getModelKey())).orNull();
                        if (nsxDataSource != null) {
                            curReporters.add(createReporter(collectorId, nsxDataSource));
                        }
                    }
                    break;
                case K8S:
                case NSXT:
                    // K8S attributes resolve through the NSX-T manager of the reporter IP, like
                    // NSXT ones.
                    ReferenceDO nsxtRef = reporterCache.getNSXT(cid, reporterIp).orNull();
                    if (nsxtRef != null) {
                        curReporters.add(createReporter(collectorId, nsxtRef));
                        ReferenceDO nsxtDataSource = reporterCache.getNSXTDataSource(ModelKey.create(nsxtRef.getModelKey())).orNull();
                        if (nsxtDataSource != null) {
                            curReporters.add(createReporter(collectorId, nsxtDataSource));
                        }

                    }
                    break;
                case NSX_POLICY_MANAGER:
                    ReferenceDO nsxPolicyManagerRef = reporterCache.getNSXPolicyManager(cid, reporterIp).orNull();
                    if (nsxPolicyManagerRef != null) {
                        curReporters.add(createReporter(collectorId, nsxPolicyManagerRef));
                        ModelKey policyMgrMk = ModelKey.create(nsxPolicyManagerRef.getModelKey());
                        ReferenceDO nsxPolicyManagerDataSource = reporterCache.getNSXPolicyManagerDataSource(policyMgrMk).orNull();
                        if (nsxPolicyManagerDataSource != null) {
                            curReporters.add(createReporter(collectorId, nsxPolicyManagerDataSource));
                        } else {
                            //fall back to nsx-t-data-source in case later is still being used.
                            ReferenceDO nsxtDataSource = reporterCache.getNsxtDataSourceForPolicyMgr(policyMgrMk).orNull();
                            if (nsxtDataSource != null) {
                                curReporters.add(createReporter(collectorId, nsxtDataSource));
                            }
                        }

                    }
                    break;
                case VELO_CLOUD:
                    setSDWanReporters(cid, reporterIp, collectorId, curReporters);
                    break;
                case AZURE:
                    setAzureReporters(cid, att.getAzureInfo(), sdmSourceId, collectorId, ts, curReporters);
                    break;
                default:
                    continue;
            }
        }
        builder.clearReporterEntity();
        if (NullOrEmpty.isFalse(curReporters)) {
            builder.addAllReporterEntity(curReporters);
        }
    }

    /**
     * Adds the NetFlow data source for this source id and the reporter device for the IP, each
     * only when found.
     */
    private void setNetFlowReporters(int cid, int reporterIp, int collectorId, final TreeSet<Reporter> reporters) throws Exception {
        ReferenceDO flowDataSourceRef = reporterCache.getNetFlowDataSource(cid, sdmSourceId).orNull();
        if (flowDataSourceRef != null) {
            reporters.add(createReporter(collectorId, flowDataSourceRef));
        }
        ReferenceDO netFlowReporter = reporterCache.getNetFlowReporter(cid, reporterIp).orNull();
        if (netFlowReporter != null) {
            reporters.add(createReporter(collectorId, netFlowReporter));
        }
    }

    /**
     * Matches the reporter IP against the source and destination endpoint addresses to pick
     * managers and a VPC from the builder. When both sides match, the destination VPC is used and
     * managers from both sides are searched. It then adds that VPC, the first AWS account manager
     * among those managers, and the AWS manager and data source for the source id.
     */
    private void setAwsReporters(int cid, int reporterIp, String dpId, EndpointIPEntity srcEip, EndpointIPEntity dstEip,
                                 FlowInfoDO.Builder builder,
                                 int collectorId, final TreeSet<Reporter> reporters) throws Exception {
        String ip = IpAddressUtils.intToIp(reporterIp);
        List<ReferenceDO> mgrs = new ArrayList<>();
        ReferenceDO vpc = null;
        if (srcEip != null && ip.equals(srcEip.getIpAddress().getIpAddress())) {
            if (builder.getSrcManagersCount() > 0) {
                mgrs.addAll(builder.getSrcManagersList());
            }
            if (builder.hasSrcVpc()) {
                vpc = builder.getSrcVpc();
            }
        }

        if (dstEip != null && ip.equals(dstEip.getIpAddress().getIpAddress())) {
            if (builder.getDstManagersCount() > 0) {
                mgrs.addAll(builder.getDstManagersList());
            }
            if (builder.hasDstVpc()) {
                vpc = builder.getDstVpc();
            }
        }
        if (vpc != null) {
            reporters.add(createReporter(collectorId, vpc));
        }
        if (NullOrEmpty.isFalse(mgrs)) {
            ReferenceDO awsAccountRef = getAwsReporterManager(mgrs).orNull();
            if (awsAccountRef != null) {
                reporters.add(createReporter(collectorId, awsAccountRef));
            }
        }

        ReferenceDO awsMgr = reporterCache.getAwsManager(cid, dpId).orNull();
        if (awsMgr != null) {
            reporters.add(createReporter(collectorId, awsMgr));
        }
        ReferenceDO awsDS = reporterCache
                        .getAwsDataSource(cid, dpId)
                        .orNull();
        if (awsDS != null) {
            reporters.add(createReporter(collectorId, awsDS));
        }
    }
    
    /**
     * Returns the first reference whose model key has the AWS account manager type.
     */
    private Optional<ReferenceDO> getAwsReporterManager(final List<ReferenceDO> mgrs) {
        for (ReferenceDO r : mgrs) {
            if (r.hasModelKey() && ModelKey
                            .create(r.getModelKey())
                            .getObjectType() == ObjectType.AWS_ACCOUNT_MANAGER_VALUE) {
                return Optional.of(r);
            }
        }
        return Optional.absent();
    }

    /**
     * Adds the network security group and virtual network named by the Azure info when they
     * resolve, then the subscription and data source for the source id.
     */
    private void setAzureReporters(int cid, FlowInfo.FlowAttribute.AzureInfo azureInfo, String dpId, final int collectorId,
            long ts,
            final TreeSet<Reporter> reporters) throws Exception {
        if (azureInfo != null) {
            String nsgGuid = azureInfo.hasResourceId() ? azureInfo.getResourceId().toStringUtf8() : null;
            Optional<AzureNetworkSecurityGroup> azureNsg = getAzureNsg(cid, nsgGuid, ts );
            if (azureNsg.isPresent()){
                AzureNetworkSecurityGroup azureNetworkSecurityGroup = azureNsg.get();
                reporters.add(createReporter(collectorId, FlowStoreProgramUtils.getReferenceDO(azureNetworkSecurityGroup.getModelKey(), configStore, ts)));
            }
            String vnetGuid = azureInfo.hasVnetId() ? azureInfo.getVnetId().toStringUtf8() : null;
            Optional<AzureVirtualNetwork> azureVnet = getAzureVnet(cid, vnetGuid, ts);
            if (azureVnet.isPresent()){
                AzureVirtualNetwork azureVirtualNetwork = azureVnet.get();
                reporters.add(createReporter(collectorId, FlowStoreProgramUtils.getReferenceDO(azureVirtualNetwork.getModelKey(), configStore, ts)));
            }
        }
        ReferenceDO azureSubscription = reporterCache.getAzureSubscription(cid, dpId).orNull();
        if (azureSubscription != null) {
            reporters.add(createReporter(collectorId, azureSubscription));
        }

        ReferenceDO azureDS = reporterCache.getAzureDataSource(cid, dpId).orNull();
        if (azureDS != null) {
            reporters.add(createReporter(collectorId, azureDS));
        }
    }

    /**
     * A null or empty id gives absent without a lookup; otherwise the group is looked up by the
     * upper-cased id at ts.
     */
    private Optional<AzureNetworkSecurityGroup> getAzureNsg(int cid, String nsgGuid, long ts) throws Exception {
        if (NullOrEmpty.isTrue(nsgGuid)) {
            return Optional.absent();
        }

        return ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                configStore,
                nsgGuid.toUpperCase(),
                "com.pelvanix.model.cloud.azure.core.AzureNetworkSecurityGroup.config",
                AzureNetworkSecurityGroup.class,
                ts);
    }

    private Optional<AzureVirtualNetwork> getAzureVnet(int cid, String vnetGuid, long ts) throws Exception {
        if (NullOrEmpty.isTrue(vnetGuid)) {
            return Optional.absent();
        }

        return ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                configStore,
                vnetGuid.toUpperCase(),
                "com.pelvanix.model.cloud.azure.core.AzureVirtualNetwork.config",
                AzureVirtualNetwork.class,
                ts);
    }

    /**
     * Reference to a domain, carrying a name only when the layer-3 helper knows one at ts.
     */
    private ReferenceDO getDomainRefDO(int cid, ModelKey dedupContext, long ts) {
        String domainName = l3DomainHelper.getIpDomainName(cid, ts, dedupContext);
        return NullOrEmpty.isFalse(domainName) ?
                           ReferenceDO.newBuilder().setName(domainName).setModelKey(dedupContext.getKey()).build() :
                           ReferenceDO.newBuilder().setModelKey(dedupContext.getKey()).build();
    }

    /**
     * Finds the subnets containing the IP, clearing the entity's user-defined subnet first so a
     * previous value does not linger. No match returns at once. Several matches tag the flow
     * through ctx and attach nothing, and an incomplete subnet with no L2 yet is skipped.
     * Otherwise the entity links to the subnet, and the flow gets the subnet's L2 network, named
     * when possible, and its CIDR as this side's subnet.
     */
    private void enrichSubnetInfo(int cid, long ts, String ip,
                                  EndpointIPEntity eip, boolean isSrc,
                                  FlowInfoDO.Builder builder,
                                  Map<String, Object> ctx)
                    throws Exception {
        eip.setUserDefinedSubnet(null);
        List<Subnet> matchingSubnets = ipMembershipIndex.findSubnets(cid, IpAddressUtils.ipToLong(ip));
        if (NullOrEmpty.isTrue(matchingSubnets)) {
            return;
        } else if (matchingSubnets.size() > 1) {
            logger.error("Multiple subnets #={} found for ip={} at ts={}", matchingSubnets.size(), ip, ts);
            @SuppressWarnings("unchecked")
            Set<FlowTag> tags = (Set<FlowTag>) ctx.computeIfAbsent("SUBNET_TAGS",
                            k -> Sets.newHashSet());
            if (isSrc) {
                tags.add(FlowTag.TAG_SRC_IP_IN_MULTIPLE_SUBNETS);
            } else {
                tags.add(FlowTag.TAG_DST_IP_IN_MULTIPLE_SUBNETS);
            }
            return;
        }
        Subnet subnet = matchingSubnets.get(0);
        if (!subnet.isComplete()) {
            logger.warn("Skip subnet attachment: "
                            + "L2 is not yet attached in subnet={} for backing network={} at ts={}",
                            subnet.getModelKey(),
                            subnet.getBackingNetworkId(),
                            ts);
            return;
        }
        eip.setUserDefinedSubnet(new Reference(subnet.getModelKey()));

        if (subnet.getL2Network() != null) {
            final ReferenceDO.Builder l2RefDOBuilder = ReferenceDO.newBuilder()
                .setModelKey(subnet
                                .getL2Network()
                                .getModelKey()
                                .getKey());
            String l2Name =
                            ConfigStoreUtils
                                            .retrieveNameAsync(configStore,
                                                            subnet.getL2Network().getModelKey(),
                                                            ts)
                                            .get();
            if (NullOrEmpty.isFalse(l2Name)) {
                l2RefDOBuilder.setName(l2Name);
            }
            if (isSrc) {
                builder.setSrcL2Net(l2RefDOBuilder.build());
            } else {
                builder.setDstL2Net(l2RefDOBuilder.build());
            }
        }

        String name = NullOrEmpty.isFalse(subnet.getName()) ? subnet.getName() :
                      ConfigStoreUtils.retrieveNameAsync(configStore, subnet.getModelKey(), ts)
                          .get();
        ReferenceDO.Builder b = ReferenceDO.newBuilder().setModelKey(subnet.getModelKey().getKey());
        if (NullOrEmpty.isFalse(name)) {
            b.setName(name);
        }
        // The stored CIDR is converted into the proto address with its prefix length and type.
        com.pelvanix.model.core.IpAddress cidr = subnet.getCidr();
        IpAddress ipSubnet =
                        IpAddressUtils.createIpAddress(cidr.getIpAddress(),
                                        cidr.getPrefixLength(),
                                        cidr.getIpAddressType());
        if (isSrc) {
            builder.setSrcSubnet(ipSubnet);
        } else {
            builder.setDstSubnet(ipSubnet);
        }
    }

    private void attachEip(EndpointIPEntity eip,
                           boolean isSrc, FlowInfoDO.Builder builder) {
        ReferenceDO r = ReferenceDO.newBuilder().setModelKey(eip.getModelKey().getKey()).build();
        if (isSrc) {
            builder.setSrcIpEntity(r);
        } else {
            builder.setDstIPEntity(r);
        }
    }

    /**
     * With no DNS records, the entity's FQDNs are cleared. Otherwise the records are sorted with
     * DNS_DETAILS_COMPARATOR for a stable order and added to this side. Each record with a host
     * name becomes an FQDN on the entity, with its domain name when present.
     */
    private void enrichDnsInfo(int cid, ModelKey workloadLookupDomain, String ip,
                               EndpointIPEntity eip,
                               boolean isSrc,
                               FlowInfoDO.Builder builder) throws Exception {
        List<DnsDetails> dnsDetails =
                        dnsMapping.getDnsDetails(cid, workloadLookupDomain.getObjectId(),
                                IpAddressUtils.ipToInt(ip));
        if (NullOrEmpty.isTrue(dnsDetails)) {
            eip.setFqdns(Collections.emptySet());
            return;
        } else {
            dnsDetails.sort(DNS_DETAILS_COMPARATOR);
        }

        if (isSrc) {
            builder.addAllSrcDnsInfo(dnsDetails);
        } else {
            builder.addAllDstDnsInfo(dnsDetails);
        }
        Set<FQDN> fqdns = Sets.newHashSet();
        for (DnsDetails dns : CommonUtils.removeNulls(dnsDetails)) {
            if (dns.hasHostName()) {
                FQDN fqdn = new FQDN();
                fqdn.setHostName(dns.getHostName());
                if (dns.hasDomainName()) {
                    fqdn.setDomainName(dns.getDomainName());
                }
                fqdns.add(fqdn);
            }
        }
        eip.setFqdns(fqdns);
    }

    /**
     * Classifies the IP's NICs. None gives NOT_FOUND and exactly one gives SINGLE. With several,
     * only connected VNICs listing this IP count: none is NOT_FOUND, one is SINGLE, and all on one
     * VM is MULTI with the first NIC. Otherwise VMs are loaded: one non-HCX NIC gives SINGLE,
     * appliance heuristics reporting multiple NICs give MULTI with no key, a single HA-active NIC
     * gives SINGLE, and anything else is MULTI. Both MULTI-without-key outcomes add MULTI_NICS to
     * the NAT tags.
     */
    private Pair<NicStatus, ModelKey> selectNicFromEIP(EndpointIPEntity eip, Set<NatHelper.NatTags> natCategories, long ts)
                    throws Exception {
        // get all the nic to pick a list of vnic
        Set<ModelKey> nics = Reference.toModelKeys(eip.getNumberedNetworkInterfaces());
        if (NullOrEmpty.isTrue(nics)) {
            return Pair.of(NicStatus.NOT_FOUND, null);
        } else if (nics.size() == 1) {
            return Pair.of(NicStatus.SINGLE, nics.iterator().next());
        }
        List<VnicDO> vnics = new ArrayList<>();
        for (ModelKey nic : nics) {
            if (nic != null && nic.getObjectType() == ObjectType.VNIC_VALUE) {
                VnicDO vnic =
                                ConfigStoreUtils
                                                .<VnicDO>retrieveDenormObjectAsync(configStore,
                                                         nic,
                                                         VnicDO.newBuilder(),
                                                         ts)
                                                .get();
                if (vnic != null && FlowStoreUtils.isConnected(vnic)) {
                    String eipIpAddress = eip.getIpAddress().getIpAddress();
                    List<IpAddress> vnicIps = vnic.getVirtualNicParent().getNumberednetworkinterfaceParent().getIpAddressesList();
                    for (IpAddress ip : vnicIps) {
                        if (ip.getIpAddress().equals(eipIpAddress)) {
                            vnics.add(vnic);
                            break;
                        }
                    }
                }
            }
        }
        if (vnics.size() == 0) {
            return Pair.of(NicStatus.NOT_FOUND, null);
        } else if (vnics.size() == 1) {
            VnicDO nic = CommonUtils.firstAndOnlyOf(vnics);
            return Pair.of(NicStatus.SINGLE, ModelKey.create(nic.getModelKey()));
        }
        // Example: VNICs on VMs A, A, B stop at the third with false, while A, A give true. A
        // first VNIC without a VM leaves the flag false.
        boolean nicsAttachedToSameVm = false;
        ReferenceDO commonVm = vnics.get(0).hasVirtualMachine() ? vnics.get(0).getVirtualMachine() : null;
        if (null != commonVm) {
            for (int i = 1; i < vnics.size(); i++) {
                if (!vnics.get(i).hasVirtualMachine()) {
                    nicsAttachedToSameVm = false;
                    break;
                }
                nicsAttachedToSameVm = vnics.get(i).getVirtualMachine().equals(commonVm);
                if (!nicsAttachedToSameVm) {
                    break;
                }
            }
        }
        if (nicsAttachedToSameVm) {
            // if all nics are attached to the same VM, then choose the very first one
            return Pair.of(NicStatus.MULTI, ModelKey.create(vnics.get(0).getModelKey()));
        }

        // activeVmVnics and appliances are filled by isMultiNicByApplianceHeuristics across the
        // loop; nonHcxAppliances collects every VNIC whose VM loaded and is not an HCX
        // interconnect appliance.
        Set<ModelKey> activeVmVnics = Sets.newHashSet();
        Set<ModelKey> appliances = Sets.newHashSet();
        Set<ModelKey> nonHcxAppliances = Sets.newHashSet();

        boolean multiNic = false;
        for (VnicDO vnic : vnics) {
            if (!vnic.hasVirtualMachine()) {
                continue;
            }
            VirtualMachineData vm =
                            ConfigStoreUtils.<VirtualMachineData>retrieveCanonicalObjectAsync(configStore,
                                            ModelKey.create(vnic.getVirtualMachine().getModelKey()), VirtualMachineData.class, ts).get();
            String vnicMk = vnic.getModelKey();
            if (vm == null) {
                logger.info("VM {} not found for vnic {}", vnic.getVirtualMachine(), vnicMk);
                continue;
            }
            if (L2ExtensionHelper.isHCXInterconnectAppliance(vm)) {
                logger.info("VM {} is an HCX Interconnect Appliance.", vm.getModelKey());
                continue;
            }
            nonHcxAppliances.add(ModelKey.create(vnicMk));
            // Short-circuit: once multiNic is true the heuristics stop running, so later NICs add
            // nothing to the appliance and active sets.
            multiNic = multiNic || isMultiNicByApplianceHeuristics(vm, appliances, activeVmVnics, vnicMk, ts);
        }

        // A single remaining non-HCX NIC wins before the multi-NIC and HA checks are consulted.
        if (nonHcxAppliances.size() == 1) {
            return Pair.of(NicStatus.SINGLE, nonHcxAppliances.iterator().next());
        } else if (multiNic) {
            natCategories.add(NatHelper.NatTags.MULTI_NICS);
            return Pair.of(NicStatus.MULTI, null);
        } else if (activeVmVnics.size() == 1) {
            // only one vnic is HA-active, choose that
            return Pair.of(NicStatus.SINGLE, activeVmVnics.iterator().next());
        }

        // multiple edge devices with state active so false positive
        natCategories.add(NatHelper.NatTags.MULTI_NICS);
        return Pair.of(NicStatus.MULTI, null);

    }

    /**
     * Returns true (multi) when the VM has no appliance, when its appliance role is not an edge
     * device, or when the NICs seen so far belong to more than one appliance role or more than one
     * HA-active VNIC. Non-NSX-edge appliances and edges without device or role return false.
     * HA-active VNICs are collected into activeVmVnics as a side effect.
     */
    private boolean isMultiNicByApplianceHeuristics(VirtualMachineData vm,
                    Set<ModelKey> appliances, Set<ModelKey> activeVmVnics, String vnicMk, long ts)
                    throws Exception {
        if (vm.getAppliance() == null) {
            logger.info("Appliance not set in vm={}, vnic={}",
                    vm.getModelKey(),
                                vnicMk);
            return true;
        }

        NSXEdgeAppliance appliance = null;
        ModelKey applianceMk = vm.getAppliance().getModelKey();
        if (applianceMk.getObjectType() == ObjectType.NSX_EDGE_APPLIANCE_VALUE) {
            appliance =
                            ConfigStoreUtils
                                            .<NSXEdgeAppliance>retrieveCanonicalObjectAsync(configStore,
                                             applianceMk,
                                                           NSXEdgeAppliance.class, ts).get();
        }

        if (appliance == null || appliance.getDevice() == null
                        || appliance.getRole() == null) {
            return false;
        } else if (appliance.getRole().getModelKey().getObjectType() != ObjectType.EDGE_DEVICE_VALUE) {
            logger.info("Appliance {} should be of type EdgeDevice in vm={}, vnic={}",
                    appliance.getModelKey(), vm.getModelKey(), vnicMk);
            return true;
        }
        appliances.add(appliance.getRole().getModelKey());
        if (appliances.size() > 1) {
            // multiple distinct appliances attached to VM NICs --> multi-nic true
            return true;
        }

        if (appliance.getHaState() == NSXEdgeAppliance.HAState.ACTIVE) {
            activeVmVnics.add(ModelKey.create(vnicMk));
        }

        return activeVmVnics.size() > 1;
    }

    /**
     * Runs detection against the other side's NSX, NSX-T and policy managers and merges the
     * results. With the physical-flows flag on, each list on this side is replaced only when
     * something was detected, and detected groups also feed the global group info. With the flag
     * off, this side's IP sets, groups and global groups are cleared.
     */
    private void detectIpsetAndSgs(String ip, EndpointIPEntity eip,
                                   FlowInfoDO.Builder b,
                                   long ts,
                                   boolean srcSide)
                    throws Exception {
        Set<ModelKey> detectedIpsets = new HashSet<>();
        Set<ModelKey> detectedSGs = new HashSet<>();
        // get all of the nsx managers on either side of flow
        enrichIpsetAndSgsInEIPIfRequired(ip, eip, b, srcSide, detectedIpsets, detectedSGs, 
                        ObjectType.NSX_MANAGER, ts);
        enrichIpsetAndSgsInEIPIfRequired(ip, eip, b, srcSide, detectedIpsets, detectedSGs,
                ObjectType.NSXT_MANAGER, ts);
        enrichIpsetAndSgsInEIPIfRequired(ip, eip, b, srcSide, detectedIpsets, detectedSGs,
                ObjectType.NSX_POLICY_MANAGER, ts);

        if(attachSecurityGroupIPSetForPhysicalOnFlows) {
            if (srcSide) {
                if (detectedIpsets.size() > 0) {
                    b.clearSrcIpSet();
                    b.addAllSrcIpSet(FlowStoreProgramUtils.getSortedRefsWithoutName(detectedIpsets));
                }
                if (detectedSGs.size() > 0) {
                    b.clearSrcSg();
                    b.addAllSrcSg(FlowStoreProgramUtils.getSortedRefsWithoutName(detectedSGs));
                    federationFlowsEnrichHelper.populateGlobalSgInfo(configStore, ts, detectedSGs, b, true);
                }
            } else {
                if (detectedIpsets.size() > 0) {
                    b.clearDstIpSet();
                    b.addAllDstIpSet(FlowStoreProgramUtils.getSortedRefsWithoutName(detectedIpsets));
                }
                if (detectedSGs.size() > 0) {
                    b.clearDstSg();
                    b.addAllDstSg(FlowStoreProgramUtils.getSortedRefsWithoutName(detectedSGs));
                    federationFlowsEnrichHelper.populateGlobalSgInfo(configStore, ts, detectedSGs, b, false);
                }
            }
        } else {
            if (srcSide) {
                b.clearSrcIpSet();
                b.clearSrcSg();
                b.clearSrcGlobalGroup();
            } else {
                b.clearDstIpSet();
                b.clearDstSg();
                b.clearDstGlobalGroup();
            }
        }

    }

    /**
     * Detection uses the other side's manager of the given type and is skipped when both sides
     * share that manager or the other side has none. Results are merged into the caller's sets
     * and, with the EIP flag on, written to the entity.
     */
    private void enrichIpsetAndSgsInEIPIfRequired(String ip, EndpointIPEntity eip,
                                                  FlowInfoDO.Builder b, boolean srcSide,
                                                  Set<ModelKey> detectedIpsets, Set<ModelKey> detectedSGs,
                                                  ObjectType nsxManager, long ts) {
        ModelKey thisMgr = getManagerOfSpecifiedType(b, srcSide, nsxManager); //exclude self, if match.
        ModelKey otherMgr = getManagerOfSpecifiedType(b, !srcSide, nsxManager);
        boolean performDetection = isPerformDetection(b, srcSide, thisMgr, otherMgr);
        if (performDetection) {
            DetectedSecurityElements secElements = detectSgAndIpsetForManager(ip, otherMgr, srcSide, b);
            if (NullOrEmpty.isFalse(secElements.detectedIpsets)) {
                detectedIpsets.addAll(secElements.detectedIpsets);
            }
            if (NullOrEmpty.isFalse(secElements.detectedSGs)) {
                detectedSGs.addAll(secElements.detectedSGs);
            }
            if (attachSecurityGroupIPSetOnEIP) {
                enrichIpsetAndSgsInEIP(eip, otherMgr, secElements.detectedIpsets, secElements.detectedSGs);
            }
        }
    }

    /**
     * Looks up the groups covering the IP under the manager and keeps the IP-set and
     * security-group types not already listed on this side of the flow.
     */
    private DetectedSecurityElements detectSgAndIpsetForManager(String ip, ModelKey mgr, boolean srcSide, FlowInfoDO.Builder b) {
        DetectedSecurityElements secElements = new DetectedSecurityElements();

        Set<String> attachedIpSets = srcSide ? b.getSrcIpSetList().stream()
                .map(ReferenceDO::getModelKey)
                .collect(Collectors.toSet()) : b.getDstIpSetList().stream().map(ReferenceDO::getModelKey)
                .collect(Collectors.toSet());
        Set<String> attachedSGs = srcSide ? b.getSrcSgList().stream()
                .map(ReferenceDO::getModelKey)
                .collect(Collectors.toSet()) : b.getDstSgList().stream().map(ReferenceDO::getModelKey)
                .collect(Collectors.toSet());

        Set <ModelKey> groups = Reference.toModelKeys(ipMembershipIndex.getGroups(mgr, IpAddressUtils.ipToLong(ip)));
        for (ModelKey group : groups) {
            int ot = group.getObjectType();

            if (IpMembershipIndex.IPSET_TYPES.contains(ot)
                    && !attachedIpSets.contains(group.getKey())) {
                secElements.detectedIpsets.add(group);
            }

            if (IpMembershipIndex.SG_TYPES.contains(ot)
                    && !attachedSGs.contains(group.getKey())) {
                secElements.detectedSGs.add(group);
            }
        }
        return secElements;
    }

    /**
     * Also requires the other side's NIC to be a VNIC; an empty NIC key counts as no NIC.
     */
    private boolean isPerformDetection(FlowInfoDO.Builder b, boolean srcSide, ModelKey thisNsxMgr, ModelKey otherNsxMgr) {
        boolean performDetection = true;
        if (Objects.equals(thisNsxMgr, otherNsxMgr) ||
                otherNsxMgr == null) {
            performDetection = false;
        }
        if (performDetection) {
            String otherIpNicMk = srcSide ? b.getDstNic().getModelKey() : b.getSrcNic().getModelKey();
            int otherNicOt;
            if (NullOrEmpty.isFalse(otherIpNicMk)) {
                otherNicOt = ModelKey.create(otherIpNicMk).getObjectType();
            } else {
                otherNicOt = -1;
            }
            if (otherNicOt != ObjectType.VNIC_VALUE) {
                performDetection = false;
            }
        }
        return performDetection;
    }

    /**
     * Returns the first manager of the given type on that side, or null.
     */
    private ModelKey getManagerOfSpecifiedType(FlowInfoDO.Builder b, boolean srcSide, ObjectType mgrOT) {
        List<ReferenceDO> managers = srcSide ? b.getSrcManagersList() : b.getDstManagersList();
        for (ReferenceDO m : managers) {
            ModelKey mk = ModelKey.create(m.getModelKey());
            if (mk.getObjectType() == mgrOT.getNumber()) {
                return mk;
            }
        }
        return null;
    }

    /**
     * Updates the entity's IP sets and groups for this manager only when they differ from what it
     * already holds, so unchanged membership leaves the entity as it was.
     */
    private void enrichIpsetAndSgsInEIP(EndpointIPEntity eip, @Nullable ModelKey nsxManager, Set<ModelKey> ipsets, Set<ModelKey> sgs) {
        IpMembership m = nsxManager != null ? eip.getIpMemberships().get(nsxManager) : null;
        Set<ModelKey> prevIpSets = m == null ? Collections.emptySet() : Reference.toModelKeys(m.getIpSets());
        Set<ModelKey> prevSgs =
                        m == null ? Collections.emptySet() : Reference.toModelKeys(m.getSecurityGroups());
        if (!prevIpSets.equals(ipsets) && nsxManager != null) {
            eip.setIpSets(nsxManager,
                    ipsets.stream().map(Reference::new).collect(Collectors.toSet()));
        }

        if (!prevSgs.equals(sgs) && nsxManager != null) {
            eip.setSecurityGroups(nsxManager, sgs.stream().map(Reference::new).collect(Collectors.toSet()));
        }
    }

    /**
     * Attaches IP metadata when the store has an entry. Any failure, including a store that failed
     * to open in doStart, is logged and leaves the address without metadata.
     */
    private void setGeoInfo(IpAddress.Builder ipBuilder){
        String ip = ipBuilder.getIpAddress();
        try{
            IpDetails ipMeta = ipMetadataStore.get(IpAddressUtils.ipToLong(ip)).get();
            if(ipMeta != null){
                ipBuilder.setIpMetadata(ipMeta);
            }
        }catch (Exception e){
            logger.error("Could not put ip metadata for {} in Flow Info.", ip, e);
        }
    }

    /**
     * Returns false: flows are written through FlowStoreProgramHelper during doMap, not through
     * this hook.
     */
    @Override
    protected boolean doStoreDataObject(FlowsCoreEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        return false;
    }

    @Override
    protected FlowsCoreEntity createCoreEntityInstance() {
        return new FlowsCoreEntity();
    }

    @Override
    protected FlowsData getOrCreateDataEntityInstance(FlowsCoreEntity newObj, int customerId) {
        return new FlowsData();
    }

    @Override
    protected String getVendorType() {
        return String.valueOf(VendorType.unknown);
    }

    @Override
    protected Reference getManagerRef(FlowsCoreEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected void storeManagerRef(FlowsCoreEntity obj, int customerId) {

    }

    @Override
    protected void storeVendorEntity(FlowsCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {

    }

    /**
     * Releases the shared caches and the DNS mapping set up in doStart before the base shutdown
     * runs.
     */
    @Override
    protected void postShutdown() {
        IpMembershipIndex.destroy();
        LookupDomainService.destroy();
        dnsMapping.stop();
        ReporterCache.destroy();
        SDWanFlowHelperCache.destroy();
        VMSecurityCache.destroy();
        super.postShutdown();
    }

    /**
     * Each flag is read for customer 0 and defaults to true when unset.
     */
    private void loadFeatureFlags() {
        attachSecurityGroupIPSetForNicOnFlows = featureControlFlags.getFeatureFlagBoolean(0, IPolicyManager.NAMESPACE.SAMZA.value, IPolicyManager.PROPERTY.ATTACH_SECURITY_GROUP_IPSET_FOR_NIC_ON_FLOWS.value, true);
        attachSecurityGroupIPSetForPhysicalOnFlows = featureControlFlags.getFeatureFlagBoolean(0, IPolicyManager.NAMESPACE.SAMZA.value, IPolicyManager.PROPERTY.ATTACH_SECURITY_GROUP_IPSET_FOR_PHYSICAL_ON_FLOWS.value, true);
        attachSecurityGroupIPSetOnEIP = featureControlFlags.getFeatureFlagBoolean(0, IPolicyManager.NAMESPACE.SAMZA.value, IPolicyManager.PROPERTY.ATTACH_SECURITY_GROUP_IPSET_ON_EIP.value, true);
    }

    /**
     * Looks up the SNAT entity for a source IP or the DNAT entity for a destination IP and returns
     * a reference to the device in its VRF NAT info, named when a name exists. A missing entity,
     * info or device gives null, and errors are logged and also give null.
     */
    @Nullable
    private ReferenceDO getVMRefFromNatIpEntity(int cid, ConfigStore configStore, long timestamp, String ip, boolean isSrc) {
        try {
            String natIpGuid = isSrc ? GuidUtils.getNatIpEntityGuid(NatRuleType.SNAT, ip) : GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, ip);
            Optional<NattedIpEntity> natIpOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                configStore,
                natIpGuid, // guid
                NattedIpEntity.ENTITY_TYPE, // corresponding data entity type
                NattedIpEntity.class, // data entity class
                timestamp); // time
            if (!natIpOp.isPresent()) {
                return null;
            }
            NattedIpEntity natIpEntity = natIpOp.get();
            VrfNatInfo natInfo = CommonUtils.firstAndOnlyOf(natIpEntity.getVrfNatInfos().values());
            if (natInfo == null || natInfo.getDevice() == null) {
                return null;
            }

            Reference device = natInfo.getDevice();
            ReferenceDO.Builder builder = ReferenceDO.newBuilder().setModelKey(device.getModelKey().getKey());
            String deviceName = ConfigStoreUtils.retrieveNameAsync(configStore, device.getModelKey(), timestamp).get();
            if (NullOrEmpty.isFalse(deviceName)) {
                builder.setName(deviceName);
            }
            return builder.build();

        } catch (Exception e) {
            logger.error("Error in getting vm for nat ip={}, cid={}, isSrc={}", ip, cid, isSrc, e);
        }
        return null;
    }

    /**
     * Value object per VeloCloud attribute. equals and hashCode cover all five fields, so
     * duplicate attributes collapse in enrichSDWanEntities' set. UUID bytes are stored as UUID
     * strings converted from their hex form.
     */
    private static final class SDWanAttributeData{

        private final int edgeObsId;
        private final int segmentId;
        private final boolean isSrc;
        private final String dstUuid;
        private final String nextHopUuid;

        private SDWanAttributeData(int edgeObsId, int segmentId, @Nullable ByteString dstUuid,
                                   @Nullable ByteString nextHopUuid, boolean isSrc) {
            this.edgeObsId = edgeObsId;
            this.segmentId = segmentId;

            this.dstUuid = dstUuid == null ? null : CommonUtils.uuidToString(ByteUtils.bytesToHex(dstUuid.toByteArray()));
            this.nextHopUuid = nextHopUuid == null ? null : CommonUtils.uuidToString(ByteUtils.bytesToHex(nextHopUuid.toByteArray()));
            this.isSrc = isSrc;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SDWanAttributeData that = (SDWanAttributeData) o;
            return edgeObsId == that.edgeObsId &&
                    segmentId == that.segmentId &&
                    isSrc == that.isSrc &&
                    Objects.equals(dstUuid, that.dstUuid) &&
                    Objects.equals(nextHopUuid, that.nextHopUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(edgeObsId, segmentId, isSrc, dstUuid, nextHopUuid);
        }
    }

    /**
     * Holds the SD-WAN infos and entities being assembled for a flow in sorted sets. The
     * constructor seeds them with other collectors' entries, and the enrichers add this
     * collector's.
     */
    private static final class SDWanFlowData{
        private final TreeSet<SDWanInfo> sdWanInfos = new TreeSet<>(SDWanInfoHelper.SD_WAN_INFO_SORTER);

        private final TreeSet<SDWanEntity> srcSdwanEntities =
                new TreeSet<>(SD_WAN_ENTITY_SORTER);
        private final TreeSet<SDWanEntity> dstSdwanEntities =
                new TreeSet<>(SD_WAN_ENTITY_SORTER);

        private SDWanFlowData(Collection<SDWanInfo> sdWanInfos,
                              Set<SDWanEntity> srcSdwanEntities,
                              Set<SDWanEntity> dstSdwanEntities) {
            this.sdWanInfos.clear();
            this.srcSdwanEntities.clear();
            this.dstSdwanEntities.clear();

            if (NullOrEmpty.isFalse(sdWanInfos)) {
                this.sdWanInfos.addAll(sdWanInfos);
            }

            if (NullOrEmpty.isFalse(srcSdwanEntities)) {
                this.srcSdwanEntities.addAll(srcSdwanEntities);
            }

            if (NullOrEmpty.isFalse(dstSdwanEntities)) {
                this.dstSdwanEntities.addAll(dstSdwanEntities);
            }
        }
    }

    /**
     * Results of processBatch's first pass. domains is index-aligned with the batch list and holds
     * null for STALE triggers that carry a flow model key.
     */
    static class PrefetchedInfo {
        final List<Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain>> domains = new ArrayList<>();
        Map<String, Long> eipGuids;
        Map<String, Long> flowGuids;
        Map<String, Long> natIpGuids;
        final boolean isNatEnabled;

        PrefetchedInfo(boolean isNatEnabled) {
            this.isNatEnabled = isNatEnabled;
        }
    }

    /**
     * Groups found for one manager before they are merged into the side's totals.
     */
    private static final class DetectedSecurityElements{
        private final Set<ModelKey> detectedIpsets = new HashSet<>();
        private final Set<ModelKey> detectedSGs = new HashSet<>();
    }

    /**
     * A guid with its lookup domain and domain name. Equality uses guid and domain only, so one
     * endpoint seen with two domain names is a single entry.
     */
    private static class GuidWithDomain {
        private final String guid;
        private final ModelKey domain;
        private final String domainName;

        private GuidWithDomain(ModelKey domain, String guid, String domainName) {
            this.guid = guid;
            this.domain = domain;
            this.domainName = domainName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GuidWithDomain that = (GuidWithDomain) o;
            if (guid != null ? !guid.equals(that.guid) : that.guid != null) return false;
            return domain != null ? domain.equals(that.domain) : that.domain == null;
        }

        @Override
        public int hashCode() {
            int result = guid != null ? guid.hashCode() : 0;
            result = 31 * result + (domain != null ? domain.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "GuidWithDomain{" +
                    "guid='" + guid + '\'' +
                    ", workloadDomain=" + domain +
                    '}';
        }
    }
    /**
     * Per-side K8s info carried from the stored flow into enrichK8sInfo; a side is null when
     * unknown.
     */
    private static class K8sCurrentInfo{
        K8sFlowEpInfo src;
        K8sFlowEpInfo dst;
    }

    /**
     * Mutable per-endpoint record shared by batch tasks; getSepRef changes time and flow under the
     * object's lock. time starts at Long.MAX_VALUE so the first min() adopts a real time.
     */
    static class SEPInfo {
        ModelKey mk;
        FlowInfoDOOrBuilder flow;
        ModelKey workloadDomain;
        String domainName;
        long time = Long.MAX_VALUE;

        ReferenceDO getRef() {
            return ServiceEndpointHelper.refDO(mk, flow);
        }

    }

    /**
     * SINGLE means one NIC was identified. MULTI means several, with a key only when they share a
     * VM. NOT_FOUND means none, and denormFlowInfo treats that side as physical.
     */
    private enum NicStatus {
        SINGLE,
        MULTI,
        NOT_FOUND
    }
}
