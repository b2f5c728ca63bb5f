/*
 * Runs a top-talkers request as one compute-grid task and turns its per-metric output into one
 * list-view result set per metric. getQueryResult serializes the request, blocks on the task and
 * maps any failure to an empty result set with a status. Otherwise getFinalListViewSearchResultSet
 * builds group-by entries for the three listed metrics plus the flow count, and getQueryValues
 * turns each entry's key into display values and a drill-down query string. Resolved group values
 * are cached for the helper's lifetime, so later requests on the same instance reuse them.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.computegrid.ComputeGrid;
import com.pelvanix.components.computegrid.MessageUtil;
import com.pelvanix.computegrid.task.TopTalkersJobInput;
import com.pelvanix.datacontracts.AggregateSeriesUI;
import com.pelvanix.datacontracts.GroupByUI;
import com.pelvanix.datacontracts.ListViewSearchResultSet;
import com.pelvanix.datacontracts.analytics.toptalkers.TopTalkersRequest;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedTopTalkersQueryHelper {
    private final static Logger logger = LoggerFactory.getLogger(DistributedTopTalkersQueryHelper.class);

    private static final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");

    private final int customerId;
    private final ConfigStore configStore;
    /**
     * Caches resolved group values, keyed by the value; an entry is used only for the group name
     * and type it was resolved for. Entries are never cleared, so they last as long as this helper. Unlisted group names store
     * null here.
     */
    private final Map<Long, GroupNameInfo> oidToNameMkLookup;

    static final String FLOW_COUNT = "flow Count";
    /**
     * Order here sets the order of the returned result sets, with FLOW_COUNT added last; each name
     * must match a case in getAggregateVal and a key in the task's result map.
     */
    static final List<String> metrics = Lists.newArrayList(
            "flow.totalBytes.delta.summation.bytes",
            "flow.totalBytesRate.rate.average.bitsPerSecond",
            "flow.allowedSessionCount.delta.summation.number"
    );
    private final ComputeGrid computeGrid;

    public DistributedTopTalkersQueryHelper(int customerId, ConfigStore configStore, ComputeGrid computeGrid){
        this.customerId = customerId;
        this.configStore = configStore;
        this.computeGrid = computeGrid;
        oidToNameMkLookup = new HashMap<>();
    }

    public List<ListViewSearchResultSet> getQueryResult(TopTalkersRequest topTalkersRequest) {
        // Create Grid job
        ByteString requestBytes = MessageUtil.serializeBytes(topTalkersRequest);
        TopTalkersJobInput input = TopTalkersJobInput.newBuilder().setRequestPayload(requestBytes).build();
        ListenableFuture<TopTalkersTaskOutput> resFuture = computeGrid.execute(new DistributedTopTalkersTask(), input);
        try {
            // Blocks until the task finishes; an interrupted wait or a failed future lands in the
            // catch below and yields a CATCHALL_ERROR empty set.
            TopTalkersTaskOutput results = resFuture.get();
            if (results.exception != null) {
                // The status string must name a QueryException.Status constant; an unknown one
                // makes valueOf throw, which the catch turns into CATCHALL_ERROR.
                QueryException.Status status = QueryException.Status.valueOf(results.exception.getStatus());
                return TopTalkersUtils.getEmptyResultSet(status, results.exception.getMessage(),results.exception.getQueryParamsList());
            }
            return getFinalListViewSearchResultSet(results.metricsToResults, topTalkersRequest, results.cardinality);
        } catch (Exception e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyResultSet(QueryException.Status.CATCHALL_ERROR, e.getMessage(), null);
        }
    }

    /**
     * Builds four result sets, one per name in metrics and then FLOW_COUNT, each with one entry
     * per TopTalkersFinalResult of that metric; all sets share the same cardinality and
     * continuation token.
     */
    private List<ListViewSearchResultSet> getFinalListViewSearchResultSet(Map<String, List<TopTalkersFinalResult>> results,
                                                                          TopTalkersRequest request, long cardinality) {

        // Logic:
        // For each metric, get listViewResultSet and for each resultSet, set groupBy

        int continuationToken = cardinality < 10 ? (int) cardinality : 10;

        List<ListViewSearchResultSet> listViewResultSet = new ArrayList<>();
        List<String> finalMetricNames = Lists.newArrayList(metrics);
        finalMetricNames.add(FLOW_COUNT);
        logger.info("group by: {}", request.getGroupByProperties());
        for(String metric:finalMetricNames){
            ListViewSearchResultSet resultSet = new ListViewSearchResultSet();
            // Status is set to OK before entries are built; an entry whose values cannot be
            // resolved still appears, with empty values and empty query text, and does not change
            // the status.
            resultSet.setSearchStatus(QueryException.Status.OK.name(), "", null);
            listViewResultSet.add(resultSet);
            List<GroupByUI.Entry> entries = new ArrayList<>();
            // results must hold a list under every metric name, since a missing key hands null to
            // this loop.
            for(TopTalkersFinalResult result: results.get(metric)) {
                Number aggregateVal = getAggregateVal(metric, result);
                Map<String, Number> aggs = new HashMap<>();
                // Each entry carries its metric value under the SUM key only, whatever the metric,
                // the bits-per-second average included.
                aggs.put(Expression.UnaryEvalOp.SUM.name(), aggregateVal);
                AggregateSeriesUI agg = new AggregateSeriesUI(metric, null, null, null, aggs);
                // The entry count is the result's flow count for every metric, not the metric
                // value itself.
                long count = (long) TopTalkersFinalResult.getMetricsAggregateFlowCnt(result);
                StringBuilder query = new StringBuilder();
                Object values = getQueryValues(result.getKey(), query, request, metric);
                entries.add(new GroupByUI.Entry(values, count, query.toString(), Lists.newArrayList(agg)));
            }
            // The continuation token computed above is min(cardinality, 10): cardinality 4 gives
            // 4, cardinality 250 gives 10.
            resultSet.setGroupBy(new GroupByUI(cardinality, false, entries, continuationToken));
        }
        return listViewResultSet;
    }

    /**
     * Resolves one grouped value to display text and appends that group's query prefix. The cache
     * is keyed only by the value, so a hit also needs the same group name and type; otherwise the
     * value is resolved again and the new entry replaces the old one.
     */
    private GroupNameInfo getValuesForQuery(String groupName, long groupVal, int groupOt, StringBuilder queryPrefix, long ts){
        GroupNameInfo groupNameInfo = null;
        GroupNameInfo cached = oidToNameMkLookup.get(groupVal);
        if(cached != null && groupName.equals(cached.groupName) && groupOt == cached.groupOt){
            appendQueryPrefix(groupName, queryPrefix);
            return cached;
        }
        switch(groupName){
            case "srcVm":
            case "dstVm":
            case "vm":
            case "srcSg":
            case "dstSg":
            case "sg":
            case "l2Network":
            case "srcL2Net":
            case "dstL2Net":
            case "srcK8sInfo.k8sService":
            case "dstK8sInfo.k8sService":
            case "k8sService":
            case "srcK8sInfo.k8sNamespace":
            case "dstK8sInfo.k8sNamespace":
            case "k8sNamespace":
            case "srcK8sInfo.k8sNode":
            case "dstK8sInfo.k8sNode":
            case "k8sNode":
            case "k8sCluster":
            case "srcK8sInfo.k8sCluster":
            case "dstK8sInfo.k8sCluster":
            case "cloudNetwork":
            case "srcCloudNetwork":
            case "dstCloudNetwork":
            case "srcIpEntity":
            case "dstIPEntity":
            case "dstIpEntity":
            case "svcEp":
            case "srcCluster":
            case "dstCluster":
            case "cluster":
            case "srcEndpoint":
            case "dstEndpoint":
            case "endpoint":
                // Looked up as a model key of this type, named as of ts, which callers pass as the
                // request end time.
                groupNameInfo = getNameFromConfigStore(groupVal, groupOt, ts);
                break;
            case "srcSubnet":
            case "dstSubnet":
            case "subnet":
                // The value packs an address int and a prefix length in the two ints ByteUtils
                // extracts; a prefix part of 24 gives text ending in "/24".
                String ipWithPrefix = IpAddressUtils.intToIp(ByteUtils.getLeftInt(groupVal)) + "/" + ByteUtils.getRightInt(groupVal);
                // An empty name makes getValueObj treat the text as a raw value rather than a
                // model key with a name.
                groupNameInfo = new GroupNameInfo(ipWithPrefix, "");
                //value is in the form of ip/prefix
                break;
            case "port.ianaPortDisplay":
                int portSt = ByteUtils.getLeftInt(groupVal);
                int portEnd = ByteUtils.getRightInt(groupVal);
                String display = portInfoHelper.getIanaPortDisplay(portSt, portEnd);
                if (NullOrEmpty.isTrue(display)) {
                    // With no IANA display for the range, the end port is shown: start 8080 and
                    // end 8080 with no entry give "8080".
                    display = String.valueOf(portEnd);
                }
                groupNameInfo = new GroupNameInfo(display, "");
                break;
            default:
                break;
        }
        appendQueryPrefix(groupName, queryPrefix);
        if(groupNameInfo != null){
            // Records what this value was resolved for, so the cache check above can reject it for
            // another group or type.
            groupNameInfo.groupName = groupName;
            groupNameInfo.groupOt = groupOt;
        }
        oidToNameMkLookup.put(groupVal, groupNameInfo);
        return groupNameInfo;
    }

    /**
     * Builds the text before the quoted value: "port.ianaPortDisplay" gives "Port Display =",
     * "subnet" gives "subnet =", and any other name, such as "srcVm", gives "srcVm.modelkey =".
     */
    private void appendQueryPrefix(String groupName, StringBuilder queryPrefix) {
        switch (groupName) {
            case "port.ianaPortDisplay":
                queryPrefix.append("Port Display =");
                break;
            case "srcSubnet":
            case "dstSubnet":
            case "subnet":
                queryPrefix.append(groupName + " =");
                break;
            default:
                queryPrefix.append(groupName).append(".modelkey =");
        }
    }

    /**
     * With a non-empty first name, one group returns a map and two groups return a list of two
     * maps. Otherwise the first group's raw value is returned as a StringBuilder and put in the
     * query; with a second group, a list of both values is returned and both are put in the query.
     */
    private Object getValueObj(List<GroupNameInfo> groupNameInfos, List<StringBuilder> queryPrefix, StringBuilder query) {

        GroupNameInfo groupNameInfo1 = groupNameInfos.get(0);
        GroupNameInfo groupNameInfo2 = groupNameInfos.size() == 1 ? null : groupNameInfos.get(1);

        // The shape is chosen by the first group's name alone; when it is set, the second group is
        // also written as a map even if its own name is empty.
        if(NullOrEmpty.isFalse(groupNameInfo1.name)) {
            List<Map<String, String>> values1 = new ArrayList<>();
            Map<String, String> map1 = new HashMap<>();
            values1.add(map1);
            map1.put("modelKey", groupNameInfo1.mkOrValue);
            map1.put("name", groupNameInfo1.name);
            // Produces text such as srcVm.modelkey = 'k1': the prefix, a space, then the value in
            // single quotes.
            query.append(queryPrefix.get(0)).append(" \'")
                    .append(groupNameInfo1.mkOrValue)
                    .append("\'");

            if(null == groupNameInfo2) {
                return map1;
            }

            Map<String, String> map2 = new HashMap<>();
            values1.add(map2);
            map2.put("modelKey", groupNameInfo2.mkOrValue);
            map2.put("name", groupNameInfo2.name);
            query.append(" and ").append(queryPrefix.get(1))
                    .append(" \'")
                    .append(groupNameInfo2.mkOrValue)
                    .append("\'");

            return values1;
        }

        StringBuilder values1 = new StringBuilder(groupNameInfo1.mkOrValue);
        query.append(queryPrefix.get(0))
                .append(" \'")
                .append(groupNameInfo1.mkOrValue)
                .append("\'");
        if(null == groupNameInfo2) {
            return values1;
        }
        query.append(" and ").append(queryPrefix.get(1))
                .append(" \'")
                .append(groupNameInfo2.mkOrValue)
                .append("\'");
        List<Object> values = new ArrayList<>();
        values.add(values1);
        if(NullOrEmpty.isFalse(groupNameInfo2.name)) {
            Map<String, String> map2 = new HashMap<>();
            map2.put("modelKey", groupNameInfo2.mkOrValue);
            map2.put("name", groupNameInfo2.name);
            values.add(map2);
        } else {
            values.add(new StringBuilder(groupNameInfo2.mkOrValue));
        }
        return values;

    }

    /**
     * Returns the entry's display values and writes the drill-down query, for example Bytes, Bytes
     * Rate of flows where srcVm.modelkey = 'k1' and subnet = 'v2', then the flow document id and
     * time string. Returns an empty list with the query cleared when a value resolves to empty
     * text or any step fails.
     */
    private Object getQueryValues(AggregatesKey groupBy, StringBuilder query, TopTalkersRequest request, String metric) {
        Object values;
        try {
            // Only the session-count metric, matched ignoring case, adds Session Count to the
            // query's lead text.
            if ("flow.allowedSessionCount.delta.summation.number".equalsIgnoreCase(metric)) {
                query.append("Session Count, Bytes, Bytes Rate of flows where ");
            } else {
                query.append("Bytes, Bytes Rate of flows where ");
            }
            List<String> groups = request.getGroupByProperties();
            GroupNameInfo groupNameInfo1, groupNameInfo2;
            List<StringBuilder> queryPrefix = new ArrayList<>();
            List<GroupNameInfo> valPairs = new ArrayList<>();

            StringBuilder queryPrefix1 = new StringBuilder();
            groupNameInfo1 = getValuesForQuery(groups.get(0), groupBy.getOid1(), groupBy.getOt1(), queryPrefix1, request.getEnd());
            // An empty resolved value drops the whole entry's values and query text, not just this
            // group.
            if(NullOrEmpty.isTrue(groupNameInfo1.mkOrValue)) {
                query.setLength(0);
                return Collections.EMPTY_LIST;
            }
            queryPrefix.add(queryPrefix1);
            valPairs.add(groupNameInfo1);

            // An oid2 of -1 marks a single-group key; otherwise the request must list a second
            // group-by property.
            if(-1 != groupBy.getOid2()) {
                StringBuilder queryPrefix2 = new StringBuilder();
                groupNameInfo2 = getValuesForQuery(groups.get(1), groupBy.getOid2(), groupBy.getOt2(), queryPrefix2, request.getEnd());
                if(NullOrEmpty.isTrue(groupNameInfo2.mkOrValue)){
                    query.setLength(0);
                    return Collections.EMPTY_LIST;
                }

                queryPrefix.add(queryPrefix2);
                valPairs.add(groupNameInfo2);
            }

            values = getValueObj(valPairs, queryPrefix, query);

            // The flow document id is appended verbatim as one more and clause; the time string
            // follows after a space.
            if(NullOrEmpty.isFalse(request.getFlowDocumentId())) {
                query.append(" and ").append(request.getFlowDocumentId());
            }

            if(NullOrEmpty.isFalse(request.getTimeString())) {
                query.append(" ").append(request.getTimeString());
            }

            return values;
        } catch (Exception e) {
            logger.error("Error while forming final result: e", e);
            query.setLength(0);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Blocks on the async name lookup. A blank name or a failed lookup returns the model key text
     * with an empty name, which getValueObj then shows as a raw value; only a non-blank name is
     * paired with it.
     */
    private GroupNameInfo getNameFromConfigStore(long grpVal, int objectType, long ts){
        String name = "";
        ModelKey mk = new ModelKey(customerId, objectType, grpVal);
        GroupNameInfo groupNameInfo = new GroupNameInfo(mk.toString(), name);
        try {
            name = (String) ConfigStoreUtils.retrieveNameAsync(configStore, mk, ts).get();
            if(NullOrEmpty.isTrue(name)) {
                return groupNameInfo;
            }
            groupNameInfo = new GroupNameInfo(mk.toString(), name);
        }catch (Exception e){
            logger.error("Error while getting name from configstore for value : {} of type: {}, e: ", grpVal, objectType, e);
        }
        return groupNameInfo;
    }

    /**
     * Maps a metric name to its value in the result; an unknown name is logged and gives 0.
     */
    private Number getAggregateVal(String metric, TopTalkersFinalResult result) {
        switch(metric) {
            case "flow.totalBytes.delta.summation.bytes":
                return TopTalkersFinalResult.getMetricTotalBytesCnt(result);
            case "flow.totalBytesRate.rate.average.bitsPerSecond":
                return TopTalkersFinalResult.getMetricTotalByteRateCnt(result);
            case "flow.allowedSessionCount.delta.summation.number":
                return TopTalkersFinalResult.getMetricAllowedSessionCnt(result);
            case FLOW_COUNT:
                return (long) TopTalkersFinalResult.getMetricsAggregateFlowCnt(result);
            default:
                logger.error("Wrong metric type : {}", metric);
                return 0;
        }
    }

    /**
     * Holds the value text, either a model key string or decoded subnet or port text, and a name
     * that is empty when the value is shown raw; instances are mutable and shared through the
     * cache.
     */
    private class GroupNameInfo {

        String mkOrValue;
        String name;
        // Group and object type this value was resolved for.
        String groupName;
        int groupOt;

        public GroupNameInfo(String mkOrValue, String name) {
            this.mkOrValue = mkOrValue;
            this.name = name;
        }

    }

}
