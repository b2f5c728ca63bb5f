/*
 * Builds the network topology graph for one application. The parent segmentation topology first
 * builds nodes and edges from flows, and this class then enriches that graph with the
 * application's tiers. After the parent call, call() stores flow-query templates in the graph's
 * property bag and loads the application and its tier groups from the config store. It also
 * searches for the application's IP endpoints without numbered interfaces and derives a protection
 * status per node by folding the protection flags on its edges. Missing tiers are added as group
 * nodes flagged as missing flows, present tiers gain environment, protection and member details,
 * and the Others node gets an applet argument listing its members.
 */
package com.pelvanix.plan2.topology;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.Arguments;
import com.pelvanix.model.core.system.DataComponent;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.applet.BaseAppletArgument;
import com.pelvanix.model.core.system.applet.TimeSelection;
import com.pelvanix.model.core.system.applet.TimeSelectionComponentArgument;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.AppMemberGroupComputation;
import com.pelvanix.plan2.ApplicationEdgeFilter;
import com.pelvanix.plan2.GroupComputation;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses featureManager, policyManager, request, allGroupDefinition and flowStore, which are not
 * declared in this class and come from SegmentationTopology.
 */
public class ApplicationTopology extends SegmentationTopology {
    private final Logger logger = LoggerFactory.getLogger(ApplicationTopology.class.getSimpleName());
    /**
     * Its single %s takes the application model key string, and the matching keys become the
     * allowed set for a tier's IP members.
     */
    private static final String PHYSICAL_IP_QUERY = "IP Endpoint where application.modelKey = '%s' and numberedNetworkInterfaces is not set";
    private static final String ENVIRONMENT = "environment";
    private static final String FLOWS_MISSING = "flows_missing";
    private static final String K8S = "K8S";
    private static final String VCENTER = "vCenter";
    private static final String KVM = "KVM";
    private static final String APP_TRAFFIC_TEMPLATE_QUERY_KEY = "app_traffic_template_query";
    /**
     * Sums allowed flow bytes per service endpoint for the application. It is formatted with the
     * application key and then the request start and end timestamps; each <> is not a format
     * marker and stays in the stored text.
     */
    private static final String APP_TRAFFIC_QUERY_FORMAT = "sum(flow.totalBytes.delta.summation.bytes) of Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (application.modelKey = '%s') and (srcEndpoint.modelKey in (<>)) and "
            + "(dstEndpoint.modelKey in (<>)) group by svcEp.name "
            + " restrict to latest version between timestamp %d and timestamp %d";
    private static final String APP_SHARED_TRAFFIC_TEMPLATE_QUERY_KEY = "app_shared_traffic_template_query";
    /**
     * Shared-service variant of the traffic template, taking the same three format arguments in
     * the same order.
     */
    private static final String APP_SHARED_TRAFFIC_QUERY_FORMAT = "sum(flow.totalBytes.delta.summation.bytes) of Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (application.modelKey = '%s') and (typeTag = 'TAG_SHARED_SERVICE') and (srcEndpoint.modelKey in (<>)) and "
            + "(dstEndpoint.modelKey in (<>)) group by svcEp.name "
            + " restrict to latest version between timestamp %d and timestamp %d";
    /**
     * These three metric names fill the degrade templates: the first two are selected with max()
     * and compared against thresholds, and the third gates on a minimum data point count.
     */
    private static final String NSXRTT_ANA_DEV_METRIC = "ana.rangeAvgTCPRTT.absolute.average.microsecond";
    private static final String NSXRTT_ANA_PCDEV_METRIC = "ana.rangeNormAvgTCPRTT.absolute.average.percent";
    private static final String NSXRTT_NUM_DATAPOINTS_METRIC = "ana.avgTCPRTT.delta.average.number";
    /**
     * These static defaults are replaced by policy values in the constructor, so each new instance
     * overwrites the values every instance reads when formatting degrade queries.
     */
    private static long absDevThreshold = 10000;
    private static long pcDevThreshold = 100;
    private static long numDataPoints = 40;
    private static final String APP_DEGRADE_TEMPLATE_QUERY_KEY = "app_degrade_template_query";
    /**
     * Takes nine format arguments in order: two metric names for max(), the application key, then
     * three metric and threshold pairs. With the default values, the tail reads
     * (ana.avgTCPRTT.delta.average.number > 40) and
     * (ana.rangeAvgTCPRTT.absolute.average.microsecond > 10000) and
     * (ana.rangeNormAvgTCPRTT.absolute.average.percent > 100).
     */
    private static final String APP_DEGRADE_QUERY_FORMAT = "max(%s), max(%s) of Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (application.modelKey = '%s') and ( ((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>))) or ((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>))) ) and (%s > %d) and (%s > %d) and (%s > %d) group by svcEp.name  restrict to latest version";

    private static final String APP_SHARED_DEGRADE_TEMPLATE_QUERY_KEY = "app_shared_degrade_template_query";
    /**
     * Shared-service variant of the degrade template, taking the same nine arguments in the same
     * order.
     */
    private static final String APP_SHARED_DEGRADE_QUERY_FORMAT = "max(%s), max(%s) of Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (application.modelKey = '%s') and (typeTag = 'TAG_SHARED_SERVICE') and ( ((srcAppElement.modelKey in (<>)) " +
            "and (dstAppElement.modelKey in (<>))) or ((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>))) ) and (%s > %d) and (%s > %d) and (%s > %d) group by svcEp.name  restrict to latest version";

    private static final String APP_UNPROTECTED_TRAFFIC_TEMPLATE_QUERY_KEY = "app_unprotected_traffic_template_query";
    /**
     * Lists allowed unprotected flows between element sets. Unlike the traffic templates, it has
     * no application key and is formatted only with the start and end timestamps.
     */
    private static final String APP_UNPROTECTED_TRAFFIC_QUERY_FORMAT = "Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>))) or "
            + "((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>)))) and protectionStatus = 'UN_PROTECTED' "
            + "restrict to latest version between timestamp %d and timestamp %d";

    private static final String APP_UNPROTECTED_SHARED_TRAFFIC_TEMPLATE_QUERY_KEY = "app_unprotected_shared_traffic_template_query";
    /**
     * Shared-service variant of the unprotected template, formatted the same way with only the two
     * timestamps.
     */
    private static final String APP_UNPROTECTED_SHARED_TRAFFIC_QUERY_FORMAT = "Flow where "
            + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + PlanUtils.getClauseForFilter(FlowConstants.FlowFilters.ACTION_ALLOW)
            + ") and (typeTag = 'TAG_SHARED_SERVICE') and (((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>))) or "
            + "((srcAppElement.modelKey in (<>)) and (dstAppElement.modelKey in (<>)))) and protectionStatus = 'UN_PROTECTED' "
            + "restrict to latest version between timestamp %d and timestamp %d";

    /**
     * Policy property name in the POLICY namespace that overrides the product default flow limit
     * in getTopologySettings.
     */
    private static final String APP_TOPOLOGY_FLOW_LIMIT = "appTopologyFlowLimit";

    private static final String PROTECTION_STATUS = "protection_status";

    /**
     * Initial status of a node before any edge is folded in. It stays only for nodes whose edges
     * carry none of the three flags.
     */
    private static final String START_PROTECTION_STATE = "start";

    private static final String PARTIALLY_PROTECTED = "partially_protected";

    /**
     * Names of boolean edge properties read by getNodeProtectionStatus. An edge counts toward a
     * value only when that property holds true, and one edge may carry several.
     */
    private final Set<String> edgeProtectionValues = Sets.newHashSet("protected",
            "unprotected", "unknown");

    /**
     * Transition table from (current status, edge flag) to the new status. All fifteen pairs of
     * the five states with the three flags are present, so lookups with these values never miss.
     * Protected mixed with any other flag leads to partially_protected, which absorbs every later
     * flag; unknown combined with unprotected gives unprotected.
     */
    private static final Map<Pair<String, String>, String> protectionStateMap = new HashMap<>();

    /**
     * Upper bound on member keys gathered for the Others applet argument; members past it are left
     * out.
     */
    private static final int MAX_KEYS_IN_CLAUSE = 100000;

    static {
        protectionStateMap.put(Pair.of(START_PROTECTION_STATE, "unprotected"), "unprotected");
        protectionStateMap.put(Pair.of(START_PROTECTION_STATE, "protected"), "protected");
        protectionStateMap.put(Pair.of(START_PROTECTION_STATE, "unknown"), "unknown");
        protectionStateMap.put(Pair.of("unprotected", "unprotected"), "unprotected");
        protectionStateMap.put(Pair.of("unprotected", "protected"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of("unprotected", "unknown"), "unprotected");
        protectionStateMap.put(Pair.of("unknown", "unprotected"), "unprotected");
        protectionStateMap.put(Pair.of("unknown", "protected"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of("unknown", "unknown"), "unknown");
        protectionStateMap.put(Pair.of("protected", "unprotected"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of("protected", "protected"), "protected");
        protectionStateMap.put(Pair.of("protected", "unknown"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of(PARTIALLY_PROTECTED, "unprotected"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of(PARTIALLY_PROTECTED, "protected"), PARTIALLY_PROTECTED);
        protectionStateMap.put(Pair.of(PARTIALLY_PROTECTED, "unknown"), PARTIALLY_PROTECTED);
    }

    private final ResourceManager resourceManager;
    private final GraphRequest graphRequest;
    private final SearchUtils searchUtils;
    /**
     * Read once in the constructor for customer 0. It decides whether the degrade templates are
     * written and whether flows are included in the group settings.
     */
    private boolean enableAppDegradationCorrelation;
    /**
     * Set in call() from the application's customer and false until then. It picks the K8S applet
     * ids for tier and Others nodes.
     */
    private boolean enableK8S = false;

    public ApplicationTopology(GraphRequest request, TopologyBuilder topologyBuilder,
                               ResourceManager resourceManager, FlowStore flowStore, FlowConstants.FlowFilters flowFilter)
            throws Exception {
        super(request, topologyBuilder, resourceManager, flowStore, flowFilter);
        graphRequest = request;
        this.resourceManager = resourceManager;
        // The search helper is built from the resource manager's stores and is shared by the
        // physical IP search and the group computation.
        searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                resourceManager.getConfigStore(), resourceManager.getMetricStore(),
                resourceManager.getEsClient(), false);
        enableAppDegradationCorrelation = featureManager.isFeatureEnabled(0,
                ObjectInfo.FeatureType.APP_DEGRADATION_CORRELATION);
        // Policy values from the ANALYTICS namespace replace the static defaults 10000, 100 and
        // 40; these thresholds go into both degrade templates.
        absDevThreshold = this.policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.ANALYTICS.value,
        "nsxRTTAnomalyThresholdAbsDevAppDegrade", 10000L);
        pcDevThreshold = this.policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.ANALYTICS.value,
        "nsxRTTAnomalyThresholdPerDevAppDegrade", 100L);
        numDataPoints = this.policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.ANALYTICS.value,
        "nsxRTTAnalyticsMinDataPoints", 40L);
        logger.info("Application Troubleshooting Enabled: {}", enableAppDegradationCorrelation);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        // The scope id is the application model key. Enrichment only runs when its object type is
        // the application type.
        ModelKey appMk = ModelKey.create(graphRequest.getScopeId());
        logger.info("app network topology call for {}", appMk);
        Graph.Error appFlowLimitError = null;
        // A LimitExceededException from the parent becomes a graph error instead of failing the
        // call, and the enrichment below still runs.
        try {
            super.call();
        } catch (LimitExceededException e) {
            logger.warn("Flows limit exceeded for application {}", appMk, e);
            appFlowLimitError = AppTopologyUtils.getAppTopologyError(e);
        }
        final TopologyBuilder topologyBuilder = getTopologyBuilder();
        // The error stays null when no limit was exceeded.
        topologyBuilder.getTopologyGraphBuilder().setError(appFlowLimitError);
        // 561 is the application object type
        if (ObjectType.ARKIN_APPLICATION_VALUE == appMk.getObjectType()) {
            int customerId = appMk.getCustomerId();
            // Set before the tier and Others steps, which read it to choose applet ids.
            enableK8S = featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.K8S);
            String appMkStr = appMk.getKey();
            TopologyGraphBuilder graphBuilder = (TopologyGraphBuilder) topologyBuilder.getTopologyGraphBuilder();
            // Templates are written before the application lookup, so they are stored even when
            // the application is not found.
            updateTemplateQueries(appMkStr, graphBuilder);
            // Only the first returned group is used. If none is returned, no tier enrichment
            // happens.
            List<ArkinGroup> arkinAppList = ArkinGroupUtils.fetchDenormObjects(resourceManager.getConfigStore(),
                    Lists.newArrayList(appMk), Clock.instance().getCurrentTimeMillis());
            if (NullOrEmpty.isFalse(arkinAppList)) {
                ArkinGroup arkinGroup = arkinAppList.iterator().next();
                List<ReferenceDO> tiersRefsList = arkinGroup.getGroupDef().getSubGroupList();
                // Tier references from the group definition become model keys so all tier groups
                // are fetched in one batch at the current time.
                Set<ModelKey> tierMks = Reference.toModelKeys(tiersRefsList);
                // Reuses the builder's tracker when there is one, so these timings accumulate in
                // the same tracker.
                TimeTracker timeTracker = topologyBuilder.getTimeTracker() == null ?
                        new TimeTracker() : topologyBuilder.getTimeTracker();
                timeTracker.start("get_tiers");
                List<ArkinGroup> arkinTierList = ArkinGroupUtils.fetchDenormObjects(resourceManager.getConfigStore(),
                        Lists.newArrayList(tierMks), Clock.instance().getCurrentTimeMillis());
                timeTracker.stop("get_tiers");
                timeTracker.start("get_phys_ips");
                // Keys of the application's IP endpoints without numbered interfaces; only IP
                // members in this set are added to tiers.
                Set<String> physicalIPMks = getPhysicalIPModelKeys(
                        String.format(PHYSICAL_IP_QUERY, appMk.getKey()), customerId);
                timeTracker.stop("get_phys_ips");
                timeTracker.start("node_protection_status");
                // Computed from the edges before tier nodes are added. New tier nodes have no
                // entry here and are given unknown instead.
                Map<String, String> nodeProtectionStatusMap = getNodeProtectionStatus(graphBuilder.getEdges());
                timeTracker.stop("node_protection_status");
                timeTracker.start("rem_tier_nodes");
                addRemainingTierNodes(graphBuilder, arkinTierList, physicalIPMks, nodeProtectionStatusMap);
                updateOthersNode(graphBuilder, appMk.getKey());
                timeTracker.stop("rem_tier_nodes");
                // Setting the tracker back matters when a new one was created above.
                topologyBuilder.setTimetracker(timeTracker);
                logger.info("Net Time Taken for application tier topology {} ", timeTracker);
            }
        }
        return topologyBuilder;
    }

    /**
     * A tier with no node in the graph gets a new group node. A tier with a node gets environment,
     * protection and any new members. If isNodeExist is true but getNode returns null, only a
     * warning is logged.
     */
    private void addRemainingTierNodes(TopologyGraphBuilder graphBuilder, List<ArkinGroup> arkinTierList,
                                       Set<String> physicalIPMks, Map<String, String> nodeProtectionStatusMap) {
        for (ArkinGroup arkinTier : arkinTierList) { // adds tiers missing from the graph, updates the others
            final String nodeId = graphBuilder.getNodeId(arkinTier.getModelKey());
            if (!graphBuilder.isNodeExist(nodeId)) {
                Node<DataContainer> node = new Node<>(nodeId);
                DataContainer dc = new DataContainer();
                dc.setObjectType(ObjectType.ARKIN_TIER_VALUE);
                dc.setModelKey(arkinTier.getModelKey());
                dc.setName(arkinTier.getName());
                dc.setGroupNode(true);
                dc.setIncludeSecondary(false);
                // existingMembers is empty here, so every virtual member and every IP member found
                // in physicalIPMks is added.
                updateMembers(dc, arkinTier.getTranslatedVirtualMembersList(), arkinTier.getTranslatedMemberIpList(),
                                physicalIPMks, Sets.newHashSet());
                node.setData(dc);
                updateEnvDetails(node, arkinTier);
                // A tier absent from the flow graph is flagged as missing flows. It has no edges
                // to derive protection from, hence unknown.
                updateMissingFlowsInfo(node);
                updateProtectionStatus(node, "unknown");
                graphBuilder.addNode(node);
                continue;
            }
            Node<DataContainer> node = graphBuilder.getNode(nodeId);
            if (node != null) {
                updateEnvDetails(node, arkinTier);
                DataContainer dc = node.getData();
                BaseAppletArgument baseAppletArgument = (BaseAppletArgument) dc.getAppletArgument();
                if (enableK8S) {
                    // Replaces the applet id already on this existing node when K8S is enabled for
                    // the customer.
                    baseAppletArgument.setId("APP_PAGE_TIER_APP_WITH_K8S");
                }
                // Keys are captured before adding, so members already on the node are not added
                // again.
                Set<String> existingMembers = getDataComponentMks(dc.getMembers());
                // A node that appears on no edge has no map entry, so null is passed here.
                updateProtectionStatus(node, nodeProtectionStatusMap.get(nodeId));
                updateMembers(dc, arkinTier.getTranslatedVirtualMembersList(), arkinTier.getTranslatedMemberIpList(),
                                physicalIPMks, existingMembers);
                continue;
            }
            logger.warn("Node for id {} is null", nodeId);
        }
    }

    /**
     * Writes four query templates always and two more only with degradation correlation. If the
     * builder has no property bag, a new one is created, and it is set back at the end so that bag
     * gets attached.
     */
    private void updateTemplateQueries(String appMkStr, TopologyGraphBuilder graphBuilder) {
        PropertyBag graphPropBag = graphBuilder.getPropertyBag();
        if (graphPropBag == null) {
            graphPropBag = new PropertyBag();
        }
        graphPropBag.setProperty(APP_TRAFFIC_TEMPLATE_QUERY_KEY,
                String.format(APP_TRAFFIC_QUERY_FORMAT, appMkStr, graphRequest.getStart(), graphRequest.getEnd()));
        graphPropBag.setProperty(APP_SHARED_TRAFFIC_TEMPLATE_QUERY_KEY,
                String.format(APP_SHARED_TRAFFIC_QUERY_FORMAT, appMkStr, graphRequest.getStart(), graphRequest.getEnd()));
        // The unprotected templates take no application key; only the timestamps fill them.
        graphPropBag.setProperty(APP_UNPROTECTED_TRAFFIC_TEMPLATE_QUERY_KEY,
                String.format(APP_UNPROTECTED_TRAFFIC_QUERY_FORMAT, graphRequest.getStart(), graphRequest.getEnd()));
        graphPropBag.setProperty(APP_UNPROTECTED_SHARED_TRAFFIC_TEMPLATE_QUERY_KEY,
                String.format(APP_UNPROTECTED_SHARED_TRAFFIC_QUERY_FORMAT, graphRequest.getStart(), graphRequest.getEnd()));
        // The degrade templates use no timestamps and are bounded only by their latest version
        // clause.
        if (enableAppDegradationCorrelation) {
            graphPropBag.setProperty(APP_DEGRADE_TEMPLATE_QUERY_KEY,
                    String.format(APP_DEGRADE_QUERY_FORMAT,
                            NSXRTT_ANA_DEV_METRIC, NSXRTT_ANA_PCDEV_METRIC, appMkStr,
                            NSXRTT_NUM_DATAPOINTS_METRIC, numDataPoints,
                            NSXRTT_ANA_DEV_METRIC, absDevThreshold,
                            NSXRTT_ANA_PCDEV_METRIC, pcDevThreshold));
            graphPropBag.setProperty(APP_SHARED_DEGRADE_TEMPLATE_QUERY_KEY,
                    String.format(APP_SHARED_DEGRADE_QUERY_FORMAT,
                            NSXRTT_ANA_DEV_METRIC, NSXRTT_ANA_PCDEV_METRIC, appMkStr,
                            NSXRTT_NUM_DATAPOINTS_METRIC, numDataPoints,
                            NSXRTT_ANA_DEV_METRIC, absDevThreshold,
                            NSXRTT_ANA_PCDEV_METRIC, pcDevThreshold));
        }
        graphBuilder.setPropertyBag(graphPropBag);
    }

    @Override
    protected GroupComputation getGroupComputation() {
        GroupProcessor.Settings settings = getTopologySettings();
        return new AppMemberGroupComputation(request, allGroupDefinition, resourceManager, flowStore,
                searchUtils, settings);
    }

    /**
     * Sets flows_missing to true on the node's property bag; a null node is ignored.
     */
    private void updateMissingFlowsInfo(Node<DataContainer> node) {
        if (node != null) {
            PropertyBag propertyBag = node.getPropertyBag();
            propertyBag.setProperty(FLOWS_MISSING, true);
        }
    }

    /**
     * Null or empty input gives an empty set, so callers can test membership without null checks.
     */
    private Set<String> getDataComponentMks(Set<DataComponent> members) {
        Set<String> memberMks = new HashSet<>();
        if (NullOrEmpty.isFalse(members)) {
            for (DataComponent dc : members) {
                memberMks.add(dc.getModelKey());
            }
        }
        return memberMks;
    }

    /**
     * Adds virtual members not already present, and IP members only when they are in
     * physicalMembers and not already present. Example: IP members A and B with physicalMembers
     * {A} and empty existingMembers add only A. existingMembers is not updated while adding, so
     * repeats within the input lists are not checked against each other.
     */
    private void updateMembers(DataContainer dc, List<ReferenceDO> vmMembers, List<ReferenceDO> ipMembers,
                               Set<String> physicalMembers, Set<String> existingMembers) {
        // Virtual Members
        if (NullOrEmpty.isFalse(vmMembers)) {
            for (ReferenceDO member : vmMembers) {
                String memberMk = member.getModelKey();
                if (!existingMembers.contains(memberMk)) {
                    DataLeaf leaf = createDataLeaf(member);
                    dc.addMember(leaf);
                }
            }
        }
        if (NullOrEmpty.isFalse(ipMembers)) {
            for (ReferenceDO member : ipMembers) {
                String memberMk = member.getModelKey();
                // IP members must be endpoints returned by the physical IP search for this
                // application.
                if (physicalMembers.contains(memberMk) && !existingMembers.contains(memberMk)) {
                    DataLeaf leaf = createDataLeaf(member);
                    dc.addMember(leaf);
                }
            }

        }
    }

    /**
     * Maps each virtual member's object type to an environment label and stores the set under
     * environment. The set merges repeats, so two VMs and one AWS instance give {vCenter, aws
     * vendor name}. Types without a case add nothing, and an empty member list stores an empty
     * set.
     */
    private void updateEnvDetails(Node<DataContainer> node, ArkinGroup tier) {
        List<ReferenceDO> virtualMembersList = tier.getTranslatedVirtualMembersList();
        Set<String> envResult = new HashSet<>();
        if (virtualMembersList.size() > 0) {
            for (ReferenceDO memRef : virtualMembersList) {
                ModelKey memMk = ModelKey.create(memRef.getModelKey());
                switch (memMk.getObjectType()) {
                    case ObjectType.VM_VALUE:
                        envResult.add(VCENTER);
                        break;
                    case ObjectType.KUBERNETES_SERVICE_VALUE:
                        envResult.add(K8S);
                        break;
                    case 1702:
                        envResult.add(VendorType.azure.getVendorName());
                        break;
                    case 1236:
                        envResult.add(KVM);
                        break;
                    case ObjectType.AWS_INSTANCE_VALUE:
                        envResult.add(VendorType.aws.getVendorName());
                        break;
                    default:
                        break;
                }
            }
        }
        PropertyBag propertyBag = node.getPropertyBag();
        propertyBag.setProperty(ENVIRONMENT, envResult);
    }

    private DataLeaf createDataLeaf(ReferenceDO member) {
        return createDataLeaf(member.getName(), member.getModelKey());
    }

    /**
     * Leaves are created with includeSecondary false, matching the tier containers built above.
     */
    private DataLeaf createDataLeaf(String name, String modelKey) {
        DataLeaf leaf = new DataLeaf();
        leaf.setModelKey(modelKey);
        leaf.setName(name);
        leaf.setIncludeSecondary(false);
        return leaf;
    }

    /**
     * Runs the endpoint search for the customer with the shared query context, takes the result
     * from get(), and converts the document ids to model key strings.
     */
    private Set<String> getPhysicalIPModelKeys(String physicalIPQuery, int customerId) throws Exception {
        QueryContext context = AppTopologyUtils.getQueryContext();
        DocIds docs = searchUtils.runSearch(customerId, physicalIPQuery, null, context).get().getDocIds();
        logger.info("physical ip docs size {}", docs.size());
        return DocIds.toMkStrsSet(docs);
    }

    /**
     * Folds each edge's true protection flags into the statuses of both its endpoints via
     * protectionStateMap. Example: a node on an edge flagged protected moves from start to
     * protected; a later edge flagged unknown moves it to partially_protected.
     */
    private Map<String, String> getNodeProtectionStatus(List<Edge> edges) {
        Map<String, String> nodeProtectionStatusMap = new HashMap<>();
        for (Edge edge : edges) {
            final String fromNodeId = edge.getFromNodeId();
            final String toNodeId = edge.getToNodeId();
            String fromNodeStatus = nodeProtectionStatusMap.getOrDefault(fromNodeId, START_PROTECTION_STATE);
            String toNodeStatus = nodeProtectionStatusMap.getOrDefault(toNodeId, START_PROTECTION_STATE);
            PropertyBag propertyBag = edge.getPropertyBag();
            // Each true flag advances both endpoint states, one flag at a time.
            for (String edgeProtectionValue : edgeProtectionValues) {
                if (propertyBag.hasPropertyValue(edgeProtectionValue, Sets.newHashSet(true))) {
                    fromNodeStatus = protectionStateMap.get(Pair.of(fromNodeStatus, edgeProtectionValue));
                    toNodeStatus = protectionStateMap.get(Pair.of(toNodeStatus, edgeProtectionValue));
                }
            }
            // Both statuses are written even when unchanged, so every node seen on an edge gets an
            // entry, possibly still start.
            nodeProtectionStatusMap.put(fromNodeId, fromNodeStatus);
            nodeProtectionStatusMap.put(toNodeId, toNodeStatus);
        }
        return nodeProtectionStatusMap;
    }

    private void updateProtectionStatus(Node<DataContainer> node, String protectionStatus) {
        if (node != null) {
            PropertyBag propertyBag = node.getPropertyBag();
            propertyBag.setProperty(PROTECTION_STATUS, protectionStatus);
        }
    }

    /**
     * Looks up the node whose id is derived from the fixed name Others. If it exists and has data,
     * its applet argument is replaced with one listing its member keys; otherwise nothing happens.
     */
    private void updateOthersNode(TopologyGraphBuilder graphBuilder, String appMk) {
        String externalNodeId = graphBuilder.getNodeId("Others");
        Node<DataContainer> othersNode = graphBuilder.getNode(externalNodeId);
        if (othersNode != null) {
            DataContainer dc = othersNode.getData();
            if (dc != null) {
                Set<String> memMks = Sets.newHashSet();
                mapMemberMks(dc.getMembers(), memMks);
                dc.setAppletArgument(getOthersAppletArgument(getCommaSeparatedQuotedValues(memMks), appMk));
            }
        }
    }

    /**
     * Adds keys until the set holds MAX_KEYS_IN_CLAUSE. The loop still visits every member but
     * adds none past the cap.
     */
    private void mapMemberMks(Set<DataComponent> members, Set<String> memMks) {
        for (DataComponent dc : members) {
            String memMkStr = dc.getModelKey();
            if (memMks.size() < MAX_KEYS_IN_CLAUSE) {
                memMks.add(memMkStr);
            }
        }
    }

    /**
     * Quotes and comma-joins values for a query in clause: {a, b} gives 'a','b', in the set's
     * iteration order.
     */
    private String getCommaSeparatedQuotedValues(Set<String> values) {
        String valueString = String.join("','", values);
        return "'" + valueString + "'";
    }

    /**
     * The argument holds one APPLET_ARGUMENTS entry whose values are, in order, the application
     * key and the quoted member list. It also carries a custom time window from the request, an id
     * chosen by enableK8S, and an entity keyed by the application under the name Others.
     */
    private BaseAppletArgument getOthersAppletArgument(String memArg, String appMk) {
        BaseAppletArgument appletArgument = new BaseAppletArgument();
        Arguments arguments = new Arguments();
        arguments.setArgumentsType(Arguments.ArgumentsType.APPLET);
        Arguments.Argument memArgument = new Arguments.Argument();
        memArgument.setName("APPLET_ARGUMENTS");
        List<String> argValues = new ArrayList<>();
        argValues.add(appMk);
        argValues.add(memArg);
        memArgument.setValues(argValues);
        arguments.addArgument(memArgument);
        appletArgument.setArguments(arguments);
        // Current time is the request end, the same as the end of the custom window.
        appletArgument.setCurrentTime(request.getEnd());
        TimeSelectionComponentArgument timeArg = new TimeSelectionComponentArgument();
        timeArg.setStart(request.getStart());
        timeArg.setEnd(request.getEnd());
        timeArg.setTimeSelection(TimeSelection.CUSTOM_SELECTION);
        appletArgument.setTimeSelectionComponentArgument(timeArg);
        if (enableK8S) {
            appletArgument.setId("OTHERS_APP_WITH_K8S");
        } else {
            appletArgument.setId("OTHERS_APP");
        }
        EntityKeyName edgeEntity = new EntityKeyName(appMk, "Others");
        appletArgument.addEntity(edgeEntity);
        return appletArgument;
    }

    @Override
    public GroupProcessor.Settings getTopologySettings() {
        final GroupProcessor.Settings _settings = new GroupProcessor.Settings();
        int defaultNodeLimit = (int) ProductFeatures.get(ProductFeatures.FeatureName.APP_MEM_NODE_LIMIT).get();
        int defaultEdgeLimit = (int) ProductFeatures.get(ProductFeatures.FeatureName.APP_MEM_EDGE_LIMIT).get();
        int defaultAppFlowLimit = (int) ProductFeatures.get(ProductFeatures.FeatureName.APP_FLOW_LIMIT).get();
        try {
            _settings.edgeFilter = new ApplicationEdgeFilter(resourceManager);
            _settings.nodeLimit = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value
                    , IPolicyManager.PROPERTY.APP_MEM_NODE_LIMIT.value, defaultNodeLimit);
            _settings.edgeLimit = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value
                    , IPolicyManager.PROPERTY.APP_MEM_EDGE_LIMIT.value, defaultEdgeLimit);
            _settings.appFlowLimit = policyManager.getSystemValue(0,
                    IPolicyManager.NAMESPACE.POLICY.value, APP_TOPOLOGY_FLOW_LIMIT, defaultAppFlowLimit);
            if (isAppTroubleshootingEnabled()) {
                _settings.includeFlows = true;
            }
        logger.info("settings node, edge, flow limit, includeFlows {} {} {} {}", _settings.nodeLimit, _settings.edgeLimit, _settings.appFlowLimit, _settings.includeFlows);
        } catch (Exception e) {
            logger.error("Error while reading policy. Falling back to old value Node = {}, Edge = {}", defaultNodeLimit, defaultEdgeLimit);
            _settings.nodeLimit = defaultNodeLimit;
            _settings.edgeLimit = defaultEdgeLimit;
            _settings.appFlowLimit = defaultAppFlowLimit;
        }
        return _settings;
    }

    @Override
    protected boolean isAppTroubleshootingEnabled() {
        return enableAppDegradationCorrelation;
    }
}
