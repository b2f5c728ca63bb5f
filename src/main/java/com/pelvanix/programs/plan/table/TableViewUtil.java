/*
 * Static helpers that turn a group-to-group traffic graph into table form. They build the flow
 * search string and graph request from the incoming query parameters, and default GroupProcessor
 * settings whose node and edge limits come from per-customer policy. skipRelation chooses one of
 * the shouldSkipFor rules to drop relations outside the requested scope. Header columns and facet
 * fields come from the object type of the group-by model key, and rows are sorted by a column
 * title from that header. computeMetrics needs relations that already hold their flow ids and
 * writes per-relation totals into each relation's aggMetrics.
 */
package com.pelvanix.programs.plan.table;

import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections4.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every member is static and shares only the constants below.
 */
public class TableViewUtil {
    public static final Logger logger = LoggerFactory.getLogger(TableViewUtil.class);
    /**
     * Source and destination application and tier property paths, paired up by
     * getSrcDestNamesForGroup.
     */
    static final String SRC_APPLICATION = "srcIpEntity.application";
    static final String DST_APPLICATION = "dstIPEntity.application";
    static final String SRC_TIER = "srcIpEntity.tier";
    static final String DST_TIER = "dstIPEntity.tier";
    /**
     * Scope names compared against the upper-cased showGroupsFor value in skipRelation.
     */
    private static final String NONE = "NONE";
    private static final String ALL = "ALL";
    private static final String PHYSICAL = "PHYSICAL";
    private static final String VIRTUAL = "VIRTUAL";
    private static final String INTERNET = "INTERNET";

    /**
     * Appended to every facet list by getDefaultFacetFields, whatever the group-by type.
     */
    static final String FACET_FIREWALL_ACTION = "attribute.reportedAction";
    static final String FACET_PROTECTION_STATUS = "protectionStatus";
    static final String CIDR = "cidr";
    /**
     * Display name getDisplayNameForGroup returns for every internal-others group, whatever its
     * own name.
     */
    private static final String OTHERS_INTERNAL = "Others_Internal";

    /**
     * Returns the string form of a flow Query, built either from a stored document id or from the
     * scope of the graph request.
     */
    public static String getFlowSearchString(ResourceManager resourceManager,
                                             MultivaluedMap<String, String> queryParams,
                                             List<String> mks, long ts, int cid) {
        // Only the first extraFilters value is used; a missing or empty list gives a null filter.
        String extraFilter = NullOrEmpty.isFalse(queryParams.get("extraFilters")) ? queryParams.get("extraFilters").get(0) : null;
        GraphRequest request = getGraphRequest(mks, ts, cid, queryParams);
        QueryResultLoader queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());
        Query flowQuery;
        // The document-id path is taken only when the request carries an id that
        // PlanUtils.validateDocId accepts; otherwise the query is built from the request scope.
        if (request.getFetchFlowsDocumentId() == null || !PlanUtils.validateDocId(request.getFetchFlowsDocumentId())) {
            flowQuery = PlanUtils.getFlowQueryForScope(request, queryResultLoader, resourceManager.getDataModel(), logger, null, true, extraFilter);
        } else {
            flowQuery = PlanUtils.getFlowQueryForDocumentId(request, resourceManager.getDataModel(), queryResultLoader, extraFilter);
        }
        return flowQuery.toString();
    }

    /**
     * Builds the request for the graph named by the model keys, customer id and query parameters.
     */
    public static GraphRequest getGraphRequest(
            List<String> mks,
            long ts,
            int cid,
            MultivaluedMap<String, String> queryParams) {
        GraphIdentifier<ModelKey> graphIdentifier = PlanUtils.getGraphIdentifier(cid, mks, queryParams);
        // The read session uses the config store of the resource manager held by
        // FunctionLibraryQueryParams, not one passed in, and is opened at ts.
        IReadSession session = SessionFactory.getInstance().getReadSession(FunctionLibraryQueryParams.getResourceManager().getConfigStore(), ts);
        // The request is stamped with the session's init time rather than with ts itself.
        GraphRequest request = PlanUtils.getRequestFromGraphId(graphIdentifier, session.getSessionInitTime());
        return request;
    }

    /**
     * Settings used by the table view when processing groups: limits from policy and a fixed set
     * of include flags.
     */
    static GroupProcessor.Settings getDefaultSettings(PolicyManager policyManager, int cid) {
        GroupProcessor.Settings settings = new GroupProcessor.Settings();
        // Product feature defaults, used when policy has no value for this customer or cannot be
        // read.
        final int defaultNodeLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_NODE_LIMIT).get();
        final int defaultEdgeLimit = (Integer) ProductFeatures.get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_EDGE_LIMIT).get();
        // Both limits are read from the MICRO_SEG_LIMITS namespace under tableViewNodeLimit and
        // tableViewEdgeLimit for this cid.
        try {
            settings.nodeLimit = policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, "tableViewNodeLimit", defaultNodeLimit).intValue();
            settings.edgeLimit = policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, "tableViewEdgeLimit", defaultEdgeLimit).intValue();
        } catch (Exception e) {
            //We dont want to stop service if their is a error reading the config from PolicyManager
            logger.error("Error while reading policy. Falling back to old value Node = {}, Edge = {}", defaultNodeLimit, defaultEdgeLimit);
            // Any failure resets both limits to their defaults, even when the node limit was read
            // before the edge limit failed.
            settings.nodeLimit = defaultNodeLimit;
            settings.edgeLimit = defaultEdgeLimit;
        }
        // These flags are fixed and do not depend on policy; the withScope membership query they
        // request is what getGroupMap reads.
        settings.includeFlows = true;
        settings.includeEndpoints = true;
        settings.includePorts = true;
        settings.includeMembershipQueryWithScope = true;
        settings.extractGroupModelKey = true;
        settings.addRulesToFlows = false;
        settings.countFlowsPerRule = false;
        return settings;
    }

    /**
     * The shared/shared vcenters need to skip
     *
     * @param from group
     * @param to   group
     */
    public static boolean shouldSkipForAll(Group from, Group to) {
        // A data center or internet parent node is skipped unless it is itself a child of its
        // matching top group. For example, a physical parent node whose childOf(DC_PHYSICAL) is
        // false makes the method return true.
        if ((from.isDcPhysicalParentNode() && !from.childOf(PlanConstants.DC_PHYSICAL))
                || (from.isDcVirtualParentNode() && !from.childOf(PlanConstants.DC_VIRTUAL))
                || (from.isInternet() && !from.childOf("Internet"))) {
            return true;
        }
        // Same parent-node rule as above, applied to the destination.
        if ((to.isDcPhysicalParentNode() && !to.childOf(PlanConstants.DC_PHYSICAL))
                || (to.isDcVirtualParentNode() && !to.childOf(PlanConstants.DC_VIRTUAL))
                || (to.isInternet() && !to.childOf("Internet"))) {
            return true;
        }

        // do not allow shared resources to be a source or a destination
        if (from.isSharedVirtual() || to.isSharedVirtual()
                || from.isSharedPhysical() || to.isSharedPhysical()) {
            // Shared virtual or physical groups on either side are dropped in this scope.
            return true;
        }
        return false;
    }

    /**
     * Keeps only relations whose ends are outside both data center groups; an internet group must
     * also be a child of "Internet".
     */
    public static boolean shouldSkipForInternet(Group from, Group to) {
        // if from is external, skip
        if (from.isInternet() && !from.childOf("Internet")) {
            return true;
        }
        if (to.isInternet() && !to.childOf("Internet")) {
            return true;
        }
        // skip when either side belongs to a data center group
        if (from.childOf(PlanConstants.DC_PHYSICAL) || from.childOf(PlanConstants.DC_VIRTUAL)
                || to.childOf(PlanConstants.DC_PHYSICAL) || to.childOf(PlanConstants.DC_VIRTUAL)) {
            // Any end under the physical or virtual data center group drops the relation in this
            // scope.
            return true;
        }
        return false;
    }

    /**
     * Based on TableView Tab
     *
     * @param from group
     * @param to   group
     */
    public static boolean shouldSkipForVirtual(Group from, Group to) {
        // do not allow DC_VIRTUAL parent node to be a direct source
        // or a destination.
        if ((from.isDcVirtualParentNode() && !from.childOf(PlanConstants.DC_VIRTUAL))
                || (to.isDcVirtualParentNode() && !to.childOf(PlanConstants.DC_VIRTUAL))) {
            // Only the virtual parent-node rule applies here; a physical parent node is not caught
            // by this branch.
            return true;
        } else {
            // do not allow shared resources to be a source or a destination
            if (from.isSharedVirtual() || to.isSharedVirtual()) {
                return true;
            } else {
                // In this scope an end under the physical data center or "Internet" drops the
                // relation, so only virtual and ungrouped ends remain.
                if (from.childOf(PlanConstants.DC_PHYSICAL) || from.childOf("Internet")
                        || to.childOf(PlanConstants.DC_PHYSICAL) || to.childOf("Internet")) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * This is based on existing PHYSICAL scope.
     *
     * @param from group
     * @param to   group
     */
    public static boolean shouldSkipForPhysical(Group from, Group to) {
        // The physical counterpart of shouldSkipForVirtual: a physical parent node not under
        // DC_PHYSICAL is skipped.
        if ((from.isDcPhysicalParentNode() && !from.childOf(PlanConstants.DC_PHYSICAL))
                || (to.isDcPhysicalParentNode() && !to.childOf(PlanConstants.DC_PHYSICAL))) {
            return true;
        }

        if (from.isSharedPhysical() || to.isSharedPhysical()
        ) {
            return true;
        }
        // Ends under the virtual data center or "Internet" are excluded, leaving physical and
        // ungrouped ends.
        if (from.childOf(PlanConstants.DC_VIRTUAL) || from.childOf("Internet")
                || to.childOf(PlanConstants.DC_VIRTUAL) || to.childOf("Internet")) {
            return true;
        }
        return false;
    }

    public static boolean shouldSkipForNone(Group from, Group to) {
        // Drops any relation touching a physical, virtual or internet child group, so only groups
        // outside all three remain.
        if ((from.childOf(PlanConstants.DC_PHYSICAL) || from.childOf(PlanConstants.DC_VIRTUAL) || from.childOf("Internet"))
                || (to.childOf(PlanConstants.DC_PHYSICAL) || to.childOf(PlanConstants.DC_VIRTUAL) || to.childOf("Internet"))) {
            return true;
        }
        return false;
    }

    /**
     * Maps the object type of the group-by model key to a "source, destination" pair of flow
     * fields; an unlisted type throws IllegalArgumentException carrying the input string.
     */
    public static String getSrcDestNamesForGroup(String groupByString) {
        ModelKey groupByMK = ModelKey.create(groupByString);
        switch (ObjectType.valueOf(groupByMK.getObjectType())) {
            case L2_NETWORK:
                return "srcL2Net, dstL2Net";
            case ARKIN_APPLICATION:
                return SRC_APPLICATION + ", " + DST_APPLICATION;
            case ARKIN_TIER:
                return SRC_TIER + ", " + DST_TIER;
            case SUBNET_CRITERIA:
                return "srcSubnet.cidr, dstSubnet.cidr";
            case GROUP:
                return "srcGroup, dstGroup";
            case CLUSTER:
                return "srcCluster, dstCluster";
            case VM:
                return "srcVm, dstVm";
            // Unlike every other case this returns one field, so getHeader falls back to the
            // generic source and destination keys.
            case PORT_CRITERIA:
                return "port.display";
            case SECURITY_TAG:
                return "srcSt, dstSt";
            case SECURITY_GROUP:
                return "srcSg, dstSg";
            case IPSET:
                return "srcIpSet, dstIpSet";
            case AWS_VPC:
                return "srcVpc, dstVpc";
            case AZURE_VIRTUAL_NETWORK:
                return "srcCloudNetwork, dstCloudNetwork";
            case KUBERNETES_SERVICE:
                return "srcK8sInfo.k8sService, dstK8sInfo.k8sService";
            case KUBERNETES_NODE:
                return "srcK8sInfo.k8sNode, dstK8sInfo.k8sNode";
            case KUBERNETES_CLUSTER:
                return "srcK8sInfo.k8sCluster, dstK8sInfo.k8sCluster";
            case KUBERNETES_NAMESPACE:
                return "srcK8sInfo.k8sNamespace, dstK8sInfo.k8sNamespace";
            // No space after the comma; getHeader trims each part, so this still yields two clean
            // keys.
            case VELOCLOUD_EDGE:
                return "srcSdwanEdge,dstSdwanEdge";
            default:
                throw new IllegalArgumentException(groupByString);
        }

    }

    /**
     * For a CLUSTER key this yields "srcCluster, dstCluster,attribute.reportedAction,
     * protectionStatus".
     */
    public static String getDefaultFacetFields(String groupByString) {
        String additionalFacets = getSrcDestNamesForGroup(groupByString);
        String defaultFacets = "," + FACET_FIREWALL_ACTION + ", " + FACET_PROTECTION_STATUS;
        return additionalFacets + defaultFacets;
    }

    public static ArrayList<TableView.Column> getHeader(String groupByString) {
        String srcKey;
        String destKey;
        // A two-part result supplies the column keys. PORT_CRITERIA gives one part and takes the
        // else branch.
        String[] keyArr = getSrcDestNamesForGroup(groupByString).split(",");
        if (keyArr.length == 2) {
            srcKey = keyArr[0].trim();
            destKey = keyArr[1].trim();
        } else {
            srcKey = "source";
            destKey = "destination";
        }
        ArrayList<TableView.Column> header = new ArrayList<>();
        // The column titles here are the names that getTableRowComparator switches on.
        header.add(new TableView.Column("Source", srcKey, TableView.DataType.STRING));
        header.add(new TableView.Column("Destination", destKey, TableView.DataType.STRING));
        header.add(new TableView.Column("Related Flows", "related.flows", TableView.DataType.INT));
        header.add(new TableView.Column("Sum of Bytes", "sum.bytes", TableView.DataType.LONG));
        header.add(new TableView.Column("Max of Traffic Rate", "max.traffic.rate", TableView.DataType.DOUBLE));
        header.add(new TableView.Column("Count of Sessions", "count.sessions", TableView.DataType.INT));
        return header;
    }

    //Skip row
    public static boolean skipRelation(Group from, Group to, String showGroupsFor) {
        // Matching is case-insensitive through toUpperCase; a null value throws
        // NullPointerException.
        switch (showGroupsFor.toUpperCase()) {
            case NONE:
                return TableViewUtil.shouldSkipForNone(from, to);
            case PHYSICAL:
                return TableViewUtil.shouldSkipForPhysical(from, to);
            case VIRTUAL:
                return TableViewUtil.shouldSkipForVirtual(from, to);
            case INTERNET:
                return TableViewUtil.shouldSkipForInternet(from, to);
            case ALL:
                return TableViewUtil.shouldSkipForAll(from, to);
            default:
                // An unrecognized scope keeps every relation.
                return false;
        }
    }

    /**
     * Indexes groups by id, so a later group with the same id replaces an earlier one. It also
     * writes each group's values and membership query into the property bag returned by
     * PlanUtils.filterPropertyBag.
     */
    public static Map<String, Group> getGroupMap(Collection<Group> groups) {
        Map<String, Group> groupMap = new HashMap<>();
        for (Group group : groups) {
            logger.debug("Adding group {} key {}", group.id, group.modelKey);
            groupMap.put(group.id, group);
            PropertyBag propertyBag = PlanUtils.filterPropertyBag(group.propertyBag, null);
            for (String key : group.values.keySet()) {
                // The "port" value is stored under the key "PORTS"; every other key is copied
                // unchanged.
                if ("port".equals(key)) {
                    propertyBag.setProperty("PORTS", group.values.get(key));
                } else {
                    propertyBag.setProperty(key, group.values.get(key));
                }
            }
            // A group without a withScope membership query makes toString throw
            // NullPointerException.
            String membershipQuery = group.membershipQueryMap.get(MembershipType.withScope).toString();
            logger.debug("Group ID {} Membership Query {}", group.id, membershipQuery);
            propertyBag.setProperty("query", membershipQuery);
        }
        return groupMap;
    }

    /**
     * Takes a column title from getHeader. A null, empty or unknown title sorts by source and then
     * destination.
     */
    static Comparator<TableRow> getTableRowComparator(String column) {
        if (NullOrEmpty.isTrue(column)) {
            return Comparator.comparing(TableRow::getSource).thenComparing(TableRow::getDestination);
        }
        switch (column) {
            case "Source":
                return Comparator.comparing(TableRow::getSource).thenComparing(TableRow::getDestination);
            case "Destination":
                return Comparator.comparing(TableRow::getDestination).thenComparing(TableRow::getSource);
            case "Related Flows":
                // Numeric columns sort ascending and break ties by source, then destination; two
                // rows with 5 related flows are ordered by source name.
                return Comparator.comparingInt(TableRow::getRelatedFlows).thenComparing(TableRow::getSource).thenComparing(TableRow::getDestination);
            case "Sum of Bytes":
                return Comparator.comparingLong(TableRow::getSumOfBytes).thenComparing(TableRow::getSource).thenComparing(TableRow::getDestination);
            case "Max of Traffic Rate":
                return Comparator.comparingDouble(TableRow::getMaxOfTrafficRate).thenComparing(TableRow::getSource).thenComparing(TableRow::getDestination);
            case "Count of Sessions":
                return Comparator.comparingInt(TableRow::getCountOfSessions).thenComparing(TableRow::getSource).thenComparing(TableRow::getDestination);
        }
        return Comparator.comparing(TableRow::getSource).thenComparing(TableRow::getDestination);
    }

    /**
     * Builds the name shown for a group. External-others groups get "_" and the PARENT_GROUP_ID
     * property appended; children of external groups get that id in parentheses. A group named G
     * with parent id P becomes "G_P" or "G (P)".
     */
    public static String getDisplayNameForGroup(Group group) {
        if (group.isInternalOthers()) {
            return OTHERS_INTERNAL;
        } else if (group.isExternalOthers()) {
            return group.name + "_" + group.propertyBag.getProperty("PARENT_GROUP_ID");
        } else if (group.isChildOfExternal()) {
            return group.name + " (" + group.propertyBag.getProperty("PARENT_GROUP_ID") + ")";
        } else {
            return group.name;
        }
    }

    /**
     * Returns an array of the same length and order as the input. Each trimmed header first goes
     * through TableConstants.mapping, then a FLOW_INFO property lookup in the data model; if
     * neither matches, the trimmed text is kept.
     */
    public static String[] toFriendlyNames(String[] csvHeader, final DataModel dataModel) {
        int size = csvHeader.length;
        String[] transFormed = new String[size];

        List<Trie<String, DataModel.PropertyNameAndType>> propsMap = dataModel.getPropertiesMapFor(ObjectType.FLOW_INFO);
        for (int i = 0; i < size; i++) {
            String code = csvHeader[i].trim();
            if (TableConstants.mapping.containsKey(code)) {
                code = TableConstants.mapping.get(code);
            } else {
                // look up the property in the data model.
                DataModel.PropertyNameAndType propName = dataModel.findNameAndType(code, propsMap);
                if (propName != null) {
                    code = propName.friendlyName;
                }
            }
            transFormed[i] = code;
        }
        return transFormed;
    }

    /**
     * Gathers every flow id across the relations and fetches three flow metrics for all of them in
     * one query each over the time window. Each relation then gets a flow count, byte and session
     * sums, and the peak traffic rate.
     */
    static void computeMetrics(
            Collection<Relation> relations,
            DataModel dataModel,
            ResourceManager resourceManager,
            int cid,
            Query.TimeClause queryTime,
            TimeTracker tracker) throws Exception {

        // A set, so a flow shared by several relations is queried once.
        HashLongSet allKeys = Koloboke.Updatable.longSet();
        tracker.start("metrics_compute");
        for (Relation relation : relations) {
            if (NullOrEmpty.isFalse(relation.memberObjectIds)) {
                allKeys.addAll(relation.memberObjectIds);
            }
        }

        MetricsHelper metricsHelper = new MetricsHelper(dataModel, resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getSchema());

        tracker.start("flow_metric_bytes");
        // Each result is used as a map from flow id to metric value; the time clause bounds are
        // cast to long for the filter.
        Long2DoubleMap bytesMap = (Long2DoubleMap) metricsHelper.query(cid, ObjectType.FLOW_INFO_VALUE, allKeys, "flow.totalBytes.delta.summation.bytes", null, null, new TimeSeriesFilter((long) queryTime.getLowerBound(), (long) queryTime.getUpperBound())).get();
        tracker.stop("flow_metric_bytes");
        tracker.start("flow_metric_byteRate");
        Long2DoubleMap byteRateMap = (Long2DoubleMap) metricsHelper.query(cid, ObjectType.FLOW_INFO_VALUE, allKeys, "flow.totalBytesRate.rate.average.bitsPerSecond", null, null, new TimeSeriesFilter((long) queryTime.getLowerBound(), (long) queryTime.getUpperBound())).get();
        tracker.stop("flow_metric_byteRate");
        tracker.start("flow_metric_allowedSession");
        Long2DoubleMap allowedSessionMap = (Long2DoubleMap) metricsHelper.query(cid, ObjectType.FLOW_INFO_VALUE, allKeys, "flow.allowedSessionCount.delta.summation.number", null, null, new TimeSeriesFilter((long) queryTime.getLowerBound(), (long) queryTime.getUpperBound())).get();
        tracker.stop("flow_metric_allowedSession");
        for (Relation r : relations) {
            double totalBytes = 0;
            double allowedSessions = 0;
            double maxTrafficRate = 0;
            int flowCount = 0;
            // Unlike the collecting loop above, this loop has no empty check and reads
            // memberObjectIds directly.
            for (Long flowId : r.memberObjectIds) {
                // Flows missing from a metric map add 0. Flows with 100 and 300 bytes and rates 5
                // and 8 give totalBytes 400, maxTrafficRate 8 and flowCount 2.
                totalBytes += bytesMap.getOrDefault(flowId.longValue(), 0.0);
                // The maximum starts at 0, so a relation with no rate data reports 0.
                maxTrafficRate = Math.max(byteRateMap.getOrDefault(flowId.longValue(), 0.0), maxTrafficRate);
                allowedSessions += allowedSessionMap.getOrDefault(flowId.longValue(), 0.0);
                // Every id is counted, including flows with no metric data.
                flowCount++;
            }
            // The count is stored as a double because aggMetrics holds doubles; the other three
            // entries reuse the metric names as keys.
            r.aggMetrics.put("relatedFlows", (double) flowCount);
            r.aggMetrics.put("flow.totalBytes.delta.summation.bytes", totalBytes);
            r.aggMetrics.put("flow.totalBytesRate.rate.average.bitsPerSecond", maxTrafficRate);
            r.aggMetrics.put("flow.allowedSessionCount.delta.summation.number", allowedSessions);
        }
        tracker.stop("metrics_compute");
    }
}
