/*
 * Computes top-talker rankings over network flows. It searches the flows matching the request's
 * group-by properties and filters, loads three per-flow metrics for the request's time range, and
 * has the flow store feed those flows through a TopTalkersQueryProcessor that folds them into
 * groups. The groups are then ranked separately for each metric and for flow count, with the four
 * rankings run in parallel on a shared executor. Each ranking becomes a ListViewSearchResultSet
 * whose entries carry display values, a flow count, a follow-up query string and a SUM aggregate.
 * Group values are resolved to names and model keys through the config store and cached per helper
 * instance, and a failure at any step becomes an empty result set carrying a status.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.TooManyGroupsException;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.AggregateSeriesUI;
import com.pelvanix.datacontracts.GroupByUI;
import com.pelvanix.datacontracts.ListViewSearchResultSet;
import com.pelvanix.datacontracts.analytics.toptalkers.TopTalkersRequest;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.topology.ResourceNotAvailableException;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIdUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopTalkersQueryHelper {
    private static final Logger logger = LoggerFactory.getLogger(TopTalkersQueryHelper.class);
    private static final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");
    /**
     * Pseudo-metric name for the fourth ranking, which orders groups by how many flows they
     * aggregate rather than by a stored flow metric.
     */
    private static final String FLOW_COUNT = "flow Count";
    // Order of metrics is important
    private static final List<String> metrics = Lists.newArrayList(
        "flow.totalBytes.delta.summation.bytes",
        "flow.totalBytesRate.rate.average.bitsPerSecond",
        "flow.allowedSessionCount.delta.summation.number"
    );
    /**
     * Static fixed-size executor shared by every helper instance; getTopK submits one ranking task
     * per metric to it.
     */
    private static final ListeningExecutorService pool = PelvanixExecutors.instance().getFixedSizeExecutor("top-talker-program-exec");

    /**
     * Used for metric queries, settings and name lookups; getQueryResult reads its own customer id
     * from the request for the flow search and flow processing.
     */
    private final int customerId;
    private final DataModel dataModel;
    private final FlowStore flowStore;
    private final SearchUtils searchUtils;
    private final ResourceManager resourceManager;
    private final IPolicyManager policyManager;
    private final ConfigStore configStore;
    /**
     * Cache of resolved group values for this helper instance. It is keyed by the group value, an
     * entry is used only for the group name and type it was resolved for, and it is never cleared.
     */
    private final Map<Long, GroupNameInfo> oidToNameMkLookup;

    public TopTalkersQueryHelper(int customerId, DataModel dataModel, FlowStore flowStore,
                                 SearchUtils searchUtils,
                                 ResourceManager resourceManager,
                                 IPolicyManager policyManager,
                                 ConfigStore configStore) {
        this.customerId = customerId;
        this.dataModel = dataModel;
        this.flowStore = flowStore;
        this.searchUtils = searchUtils;
        this.resourceManager = resourceManager;
        this.policyManager = policyManager;
        this.configStore = configStore;

        // Plain HashMap, so the cache is only safe while one thread at a time uses this instance;
        // the ranking tasks never touch it.
        oidToNameMkLookup = new HashMap<>();
    }

    public List<ListViewSearchResultSet> getQueryResult(TopTalkersRequest topTalkersRequest) {
        TimeTracker tracker = new TimeTracker();
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            tracker.start("total");
            // This local shadows the field, so the flow search and processFlows use the request's
            // customer while metric and name lookups use the field.
            int customerId = topTalkersRequest.getCustomerId();
            long startTs = topTalkersRequest.getStart();
            long endTs = topTalkersRequest.getEnd();
            tracker.start("search_flow");
            // Search first: every later step works only on the flows this query returns, so an
            // empty result ends the request with an OK status.
            long[] requests = getFlowObjIds(topTalkersRequest, customerId);
            tracker.stop("search_flow");
            if (NullOrEmpty.isTrue(requests)) {
                logger.info("Empty flows list");
                return TopTalkersUtils.getEmptyResultSet(QueryException.Status.OK, "No flows found", null);
            }

            tracker.start("flow_metric");
            // Maps each flow object id to a double[3] of total bytes, byte rate and session count,
            // in the order of the metrics list.
            Long2ObjectMap flow2MetricMap = getMetricMap(requests, startTs, endTs);
            tracker.stop("flow_metric");

            tracker.start("processor_create");
            // The processor gets the group limit from the policy, the group-by properties, the
            // per-flow metrics, the allowed group model keys and the filter operator; processFlows
            // below drives it and fills its aggregates.
            TopTalkersQueryProcessor topTalkersQueryProcessor = new TopTalkersQueryProcessor(
                getSettings(),
                topTalkersRequest.getGroupByProperties(),
                flow2MetricMap,
                topTalkersRequest.getAllowedGroupMks(),
                topTalkersRequest.getFilterOp()
            );
            tracker.stop("processor_create");

            tracker.start("process_flow_metrics");
            FlowStore.RequestSummary summary = flowStore.processFlows(customerId,
                requests, topTalkersQueryProcessor,
                null, -1);
            logger.info("Flow processing summary {}", summary);
            // Read only after processFlows returns, because the processor builds this map while
            // the flow store feeds it.
            Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregatesMap = topTalkersQueryProcessor.getAggregates();
            tracker.stop("process_flow_metrics");
            if (NullOrEmpty.isTrue(aggregatesMap)) {
                logger.info("Empty group by metric aggregate. returning ");
                return TopTalkersUtils.getEmptyResultSet(QueryException.Status.OK, "Empty Group by metric aggregate", null);
            }
            tracker.start("get_top_k");
            // Produces one list per ranking key (three metrics plus FLOW_COUNT), each holding at
            // most maxItemCount groups.
            Map<String, List<TopTalkersFinalResult>> results = getTopK(aggregatesMap, topTalkersRequest.getMaxItemCount());
            tracker.stop("get_top_k");
            tracker.start("form_search_resultset");
            // The total number of groups, before the top-k cut, is passed on as the cardinality
            // shown to the UI.
            List listViewResultSet = getFinalListViewSearchResultSet(results, topTalkersRequest, aggregatesMap.size());
            tracker.stop("form_search_resultset");
            return listViewResultSet;
        } catch (QueryException e) {
            return TopTalkersUtils.getEmptyResultSet(e.status, e.getMessage(), e.params);
        } catch (TooManyGroupsException e) {
            String key = I18nUtil.getJsonKey(
                QueryException.Status.TOO_MANY_RESULTS.name(),
                new Object[]{e.getGroupCount(), e.getMaxGroupCount()});
            return TopTalkersUtils.getEmptyResultSet(
                QueryException.Status.TOO_MANY_RESULTS_AGG, I18nUtil.getMixedKeyMessage(I18nComponent.EXCEPT_MESGS, key), null);
        } catch (FlowStore.FlowStoreCacheNotInitialisedException e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyResultSet(QueryException.Status.FLOW_STORE_CACHE_NOT_INITIALIZED, e.getMessage(), null);
        } catch (ResourceNotAvailableException e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyResultSet(QueryException.Status.RESOURCE_NOT_AVAILABLE, e.getMessage(), null);
        } catch (Exception e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyResultSet(QueryException.Status.CATCHALL_ERROR, e.getMessage(), null);
        } finally {
            // Runs on every path, including early returns and exceptions, so the timing logs are
            // always written.
            tracker.stop("total");
            stopwatch.stop();
            logger.info("Time elapsed for topTalkers: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            logger.info("Tracker time : {}", tracker.toString());
        }
    }

    /**
     * Collects the three flow metrics over [startTs, endTs] and merges them into one double[] per
     * flow. Index 0 holds bytes, index 1 byte rate and index 2 session count, and any metric with
     * no data for a flow stays 0.
     */
    private Long2ObjectMap getMetricMap(long[] requests, long startTs, long endTs) throws Exception {
        TimeTracker tracker = new TimeTracker();
        tracker.start("total");
        TimeSeriesFilter timeSeriesFilter = new TimeSeriesFilter(startTs, endTs);
        MetricsHelper metricsHelper = new MetricsHelper(dataModel, resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getSchema());
        // The search result is read as pairs, with flow object ids at even indexes, so half the
        // array length is the expected set size.
        HashLongSet flowObjIds = Koloboke.Mutable.longSet(requests.length / 2);
        // Steps by 2 to take only the even slots, e.g. {f1, x1, f2, x2} yields the set {f1, f2}.
        for (int i = 0; i < requests.length; i += 2) {
            flowObjIds.add(requests[i]);
        }

        List<Long2DoubleMap> allMetRes = new ArrayList<>();
        // Iterating as ordered list of metric.
        String metricName = metrics.get(0);
        tracker.start(metricName.replace('.','_'));
        // Each query blocks on its future, so the three metric queries run one after another
        // rather than in parallel.
        allMetRes.add((Long2DoubleMap) metricsHelper.query(customerId, ObjectType.FLOW_INFO_VALUE, flowObjIds, metricName, null, null, timeSeriesFilter).get());
        tracker.stop(metricName.replace('.','_'));

        metricName = metrics.get(1);
        tracker.start(metricName.replace('.','_'));
        allMetRes.add((Long2DoubleMap) metricsHelper.query(customerId, ObjectType.FLOW_INFO_VALUE, flowObjIds, metricName, null, null, timeSeriesFilter).get());
        tracker.stop(metricName.replace('.','_'));

        tracker.start("Forming a single map with 2 metrics");
        Long2ObjectMap finalMap = new Long2ObjectOpenHashMap();
        // The first two metrics are merged while iterating every searched flow, so each flow gets
        // an array even if it has no data, defaulting to 0.
        for (long flowId : flowObjIds) {
            double[] metrics = new double[]{0, 0, 0};

            metrics[0] = allMetRes.get(0).getOrDefault(flowId, 0);
            metrics[1] = allMetRes.get(1).getOrDefault(flowId, 0);

            finalMap.put(flowId, metrics);
        }
        tracker.stop("Forming a single map with 2 metrics");

        // Reuses the list so that index 0 now holds the third metric's results.
        allMetRes.clear();
        metricName = metrics.get(2);
        tracker.start(metricName.replace('.','_'));
        allMetRes.add((Long2DoubleMap) metricsHelper.query(
            customerId, ObjectType.FLOW_INFO_VALUE, flowObjIds, metricName, null, null, timeSeriesFilter).get());
        tracker.stop(metricName.replace('.','_'));

        tracker.start("Filling map");
        // Only flows present in the session-count result are updated; the arrays of all other
        // flows keep 0 at index 2.
        for (long flowId : allMetRes.get(0).keySet()) {
            double[] metric = (double[]) finalMap.get(flowId);
            metric[2] = allMetRes.get(0).get(flowId);
        }
        tracker.stop("Filling map");

        tracker.stop("total");
        logger.info("tracker:{}", tracker.toString());
        return finalMap;
    }

    /**
     * Builds one result set per ranking, in the order of the metrics list followed by FLOW_COUNT,
     * so callers can pick a ranking by its position.
     */
    private List getFinalListViewSearchResultSet(Map<String, List<TopTalkersFinalResult>> results, TopTalkersRequest request, long cardinality) {
        // Continuation token is capped at 10.
        int continuationToken = cardinality < 10 ? (int) cardinality : 10;
        List<ListViewSearchResultSet> listViewResultSet = new ArrayList<>();
        List<String> finalMetricNames = Lists.newArrayList(metrics);
        finalMetricNames.add(FLOW_COUNT);
        logger.info("group by: {}", request.getGroupByProperties());
        for (String metric : finalMetricNames) {
            ListViewSearchResultSet resultSet = new ListViewSearchResultSet();
            resultSet.setSearchStatus(QueryException.Status.OK.name(), "", null);
            listViewResultSet.add(resultSet);
            List<GroupByUI.Entry> entries = new ArrayList<>();
            // Entries keep the order produced by the sorter for that metric.
            for (TopTalkersFinalResult result : results.get(metric)) {
                Number aggregateVal = getAggregateVal(metric, result);
                Map<String, Number> aggs = new HashMap<>();
                aggs.put(Expression.UnaryEvalOp.SUM.name(), aggregateVal);

                AggregateSeriesUI agg = new AggregateSeriesUI(metric, null, null, null, aggs);
                // The entry count is always the group's flow count, whatever metric this list is
                // ranked by.
                long count = (long) TopTalkersFinalResult.getMetricsAggregateFlowCnt(result);
                StringBuilder query = new StringBuilder();
                // Fills the query builder with the follow-up query for this group; on failure the
                // builder is left empty and the values are an empty list.
                Object values = getQueryValues(result.getKey(), query, request, metric);
                entries.add(new GroupByUI.Entry(values, count, query.toString(), Lists.newArrayList(agg)));
            }
            resultSet.setGroupBy(new GroupByUI(cardinality, false, entries, continuationToken));
        }
        return listViewResultSet;
    }

    /**
     * Resolves one group value into a display value and name, and appends that group's query
     * prefix to queryPrefix. Entity groups go to the config store at time ts, subnets and port
     * ranges are decoded from the packed long, and any other group name gives null. Every result,
     * null included, is stored in the cache under the raw value.
     */
    private GroupNameInfo getValuesForQuery(String groupName, long groupVal, int groupOt, StringBuilder queryPrefix, long ts) {
        GroupNameInfo groupNameInfo = null;

        // Reuse a previously resolved value of the same group and type.
        GroupNameInfo cached = oidToNameMkLookup.get(groupVal);
        // The cache key is only the value, so the same number from a different group or object
        // type must not reuse another group's entry; such a miss overwrites that entry.
        if (cached != null && groupName.equals(cached.groupName) && groupOt == cached.groupOt) {
            // The prefix still has to be appended on a cache hit, since each call gets a fresh
            // builder.
            appendQueryPrefix(groupName, queryPrefix);
            return cached;
        }

        switch (groupName) {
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
            case "endpoint": {
                // These groups hold an object id, so the value is a model key built from the
                // customer, object type and id, plus a name looked up in the config store.
                groupNameInfo = getNameFromConfigStore(groupVal, groupOt, ts);
                break;
            }
            case "srcSubnet":
            case "dstSubnet":
            case "subnet": {
                // The left 32 bits hold the address and the right 32 bits the prefix length,
                // giving text such as "a.b.c.d/24". The name stays empty, so getValueObj treats
                // the group as unnamed.
                String ipWithPrefix = IpAddressUtils.intToIp(ByteUtils.getLeftInt(groupVal)) + "/"
                    + ByteUtils.getRightInt(groupVal);
                groupNameInfo = new GroupNameInfo(ipWithPrefix, "");
                break;
            }
            case "port.ianaPortDisplay": {
                // The packed value holds a port range; when no IANA display exists the end port
                // alone is shown, e.g. a range ending at 8080 shows "8080".
                int portSt = ByteUtils.getLeftInt(groupVal);
                int portEnd = ByteUtils.getRightInt(groupVal);
                String display = portInfoHelper.getIanaPortDisplay(portSt, portEnd);
                if (NullOrEmpty.isTrue(display)) {
                    display = String.valueOf(portEnd);
                }
                groupNameInfo = new GroupNameInfo(display, "");
                break;
            }
        }

        // The prefix is appended even when the group name is unhandled and the result is null.
        appendQueryPrefix(groupName, queryPrefix);
        if (groupNameInfo != null) {
            groupNameInfo.groupName = groupName;
            groupNameInfo.groupOt = groupOt;
        }
        // A null result is cached too, but the null check above never matches it, so it is
        // recomputed on the next call.
        oidToNameMkLookup.put(groupVal, groupNameInfo);
        return groupNameInfo;
    }

    /**
     * Appends the query prefix for the given group.
     */
    private void appendQueryPrefix(String groupName, StringBuilder queryPrefix) {
        // Produces the left side of a query condition; the caller appends the quoted value.
        switch (groupName) {
            case "port.ianaPortDisplay": {
                queryPrefix.append("Port Display =");
                break;
            }

            case "srcSubnet":
            case "dstSubnet":
            case "subnet": {
                queryPrefix.append(groupName + " =");
                break;
            }

            // For entity groups, for example, "srcVm" gives "srcVm.modelkey =" and is matched
            // against a model key string.
            default:
                queryPrefix.append(groupName).append(".modelkey =");
        }
    }

    /**
     * The shape of the returned value depends on whether the first group has a name. A named first
     * group gives one map, or a list of two maps when there are two groups. Otherwise the raw
     * value of the first group is returned as text.
     */
    private Object getValueObj(List<GroupNameInfo> groupNameInfos, List<StringBuilder> queryPrefix, StringBuilder query) {

        // Only one or two groups are handled; any entry past index 1 is ignored.
        GroupNameInfo groupNameInfo1 = groupNameInfos.get(0);
        GroupNameInfo groupNameInfo2 = groupNameInfos.size() == 1 ? null : groupNameInfos.get(1);

        // Only the first group's name decides the shape: with two groups a list of both maps is
        // returned even if the second name is empty.
        if(NullOrEmpty.isFalse(groupNameInfo1.name)) {

            List<Map<String, String>> values = new ArrayList<>();
            Map<String, String> map1 = new HashMap<>();
            values.add(map1);
            map1.put("modelKey", groupNameInfo1.mkOrValue);
            map1.put("name", groupNameInfo1.name);

            // Produces, for example, "srcVm.modelkey = '<mk>'", and with two groups adds " and
            // dstVm.modelkey = '<mk2>'".
            query.append(queryPrefix.get(0)).append(" '").append(groupNameInfo1.mkOrValue).append("'");

            if(null == groupNameInfo2) {
                return map1;
            }

            Map<String, String> map2 = new HashMap<>();
            values.add(map2);
            map2.put("modelKey", groupNameInfo2.mkOrValue);
            map2.put("name", groupNameInfo2.name);
            query.append(" and ").append(queryPrefix.get(1)).append(" '").append(groupNameInfo2.mkOrValue).append("'");
            return values;
        }

        // Unnamed groups, such as subnets and port displays, return a StringBuilder of the raw
        // display value, not a map.
        StringBuilder values = new StringBuilder(groupNameInfo1.mkOrValue);
        query.append(queryPrefix.get(0)).append(" '").append(groupNameInfo1.mkOrValue).append("'");
        if (null != groupNameInfo2) {
            query.append(" and ").append(queryPrefix.get(1)).append(" '").append(groupNameInfo2.mkOrValue).append("'");
        }
        return values;
    }

    /**
     * Builds the display values for one grouped result and writes into query a follow-up flow
     * query that selects that group's flows. On an unresolved value or any exception it clears the
     * query and returns an empty list.
     */
    private Object getQueryValues(AggregatesKey groupBy, StringBuilder query, TopTalkersRequest request, String metric) {
        try {
            // The session-count ranking names an extra column in the query header.
            if ("flow.allowedSessionCount.delta.summation.number".equalsIgnoreCase(metric)) {
                query.append("Session Count, Bytes, Bytes Rate of flows where ");
            } else {
                query.append("Bytes, Bytes Rate of flows where ");
            }
            List<String> groups = request.getGroupByProperties();
            List<StringBuilder> queryPrefix = new ArrayList<>();
            List<GroupNameInfo> valPairs = new ArrayList<>();

            StringBuilder queryPrefix1 = new StringBuilder();
            // The request end time is the moment at which names are resolved in the config store.
            GroupNameInfo groupNameInfo1 = getValuesForQuery(groups.get(0), groupBy.getOid1(), groupBy.getOt1(), queryPrefix1, request.getEnd());
            // A missing value means the group could not be resolved, so no partial query is left
            // behind.
            if (NullOrEmpty.isTrue(groupNameInfo1.mkOrValue)) {
                query.setLength(0);
                return Collections.EMPTY_LIST;
            }
            queryPrefix.add(queryPrefix1);
            valPairs.add(groupNameInfo1);

            // An oid2 of -1 marks a single-property group-by, so only one condition is built.
            if (-1 != groupBy.getOid2()) {
                StringBuilder queryPrefix2 = new StringBuilder();
                GroupNameInfo groupNameInfo2 = getValuesForQuery(groups.get(1), groupBy.getOid2(), groupBy.getOt2(), queryPrefix2, request.getEnd());
                if (NullOrEmpty.isTrue(groupNameInfo2.mkOrValue)) {
                    query.setLength(0);
                    return Collections.EMPTY_LIST;
                }

                queryPrefix.add(queryPrefix2);
                valPairs.add(groupNameInfo2);
            }

            Object values = getValueObj(valPairs, queryPrefix, query);

            //appending flowdocumentid and timestring.
            if (NullOrEmpty.isFalse(request.getFlowDocumentId())) {
                // Adds the same filter fragments that getFlowObjIds used, so the follow-up query
                // is limited in the same way as the original flow search.
                query.append(" and ").append(request.getFlowDocumentId());
            }
            if (NullOrEmpty.isFalse(request.getTimeString())) {
                query.append(" ").append(request.getTimeString());
            }
            return values;
        } catch (Exception e) {
            // Exceptions such as a null group result or a missing second group-by property end
            // here with an empty value and query.
            logger.error("Error while forming final result: e", e);
            query.setLength(0);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Always returns an object whose mkOrValue is the model key string; the name stays empty when
     * the store has none or the lookup throws.
     */
    private GroupNameInfo getNameFromConfigStore(long grpVal, int objectType, long ts) {
        String name = "";
        ModelKey mk = new ModelKey(customerId, objectType, grpVal);
        GroupNameInfo groupNameInfo = new GroupNameInfo(mk.toString(), name);
        try {
            // Blocks on the async lookup; the name is taken as of time ts.
            name = (String) ConfigStoreUtils.retrieveNameAsync(configStore, mk, ts).get();
            if (NullOrEmpty.isTrue(name)) {
                return groupNameInfo;
            }

            groupNameInfo = new GroupNameInfo(mk.toString(), name);
        } catch (Exception e) {
            logger.error("Error while getting name from configstore for value : {} of type: {}, e: ", grpVal, objectType, e);
        }
        return groupNameInfo;
    }

    /**
     * Searches the group's collection for a model key matching key and returns the first hit's
     * model key and name. With no hits or on error the pair is (key, empty string); on a hit it is
     * (model key, name).
     */
    private Pair<String, String> getNameAndModelKey(String key, String groupName) {
        // Unless a hit replaces it, name keeps the raw key as its value.
        String name = key, modelKey = "";
        Pair<String, String> pair = new Pair<>(name, modelKey);

        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        context.setMaxDocIdCountForProj(0);

        // The pattern is the key preceded by ':', as in "vm where modelkey like ':<key>'".
        String query = groupName + " where modelkey like ':" + key + "'";

        try {
            SearchUtils.QueryResult searchResult = (SearchUtils.QueryResult) searchUtils.runSearch(customerId, query, Sets.newHashSet("name"), context).get();
            DocIds docIds = searchResult.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                return pair;
            }

            // Only the first document is used when several match.
            modelKey = DocIdUtils.getFirstDocMkStr(docIds);
            Set<Object> values = DocIdUtils.getFirstDocField(docIds, "name");
            if (NullOrEmpty.isFalse(values)) {
                name = values.iterator().next().toString();
            }

            pair = new Pair<>(modelKey, name);
        } catch (Exception e) {
            logger.error("Error while retrieving list of flow docs Query: {}, Error: {}", query, e);
        }

        return pair;
    }

    /**
     * Picks the figure that matches the ranking key; an unknown key is logged and reported as 0.
     */
    private Number getAggregateVal(String metric, TopTalkersFinalResult result) {
        Number number;
        switch (metric) {
            case "flow.totalBytes.delta.summation.bytes":
                number = TopTalkersFinalResult.getMetricTotalBytesCnt(result);
                break;
            case "flow.totalBytesRate.rate.average.bitsPerSecond":
                number = TopTalkersFinalResult.getMetricTotalByteRateCnt(result);
                break;
            case "flow.allowedSessionCount.delta.summation.number":
                number = TopTalkersFinalResult.getMetricAllowedSessionCnt(result);
                break;
            // The flow count comes back as a double and is cast to long for display.
            case FLOW_COUNT:
                number = (long) TopTalkersFinalResult.getMetricsAggregateFlowCnt(result);
                break;
            default:
                logger.error("Wrong metric type : {}", metric);
                number = 0;
                break;
        }

        return number;
    }

    /**
     * Ranks all groups once per ranking key, descending, keeping at most limit groups each. Each
     * key runs as its own task on the shared pool, and the call waits for all of them. If any task
     * fails the error is logged and the map is returned holding only the keys whose tasks
     * finished.
     */
    private Map<String, List<TopTalkersFinalResult>> getTopK(Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregatesMap, int maxItemCount) {
        // A negative maxItemCount means no cap: for 50 groups, -1 gives 50, and 10 gives 10; for 3
        // groups, 10 gives 3.
        int limit = maxItemCount < 0 ? aggregatesMap.size() : Math.min(maxItemCount, aggregatesMap.size());
        SortSpec.Dir dir = SortSpec.Dir.DESC;
        // Concurrent because the pool threads write their lists into it at the same time.
        Map<String, List<TopTalkersFinalResult>> finalSorted = new ConcurrentHashMap<>();

        // Order all metric.
        List<String> finalMetricNames = Lists.newArrayList(metrics);
        finalMetricNames.add(FLOW_COUNT);

        List<ListenableFuture<Boolean>> tasks = new ArrayList<>();
        try {
            for (String metricName : finalMetricNames) {
                if (aggregatesMap.size() == 0) continue;
                // The tasks only read aggregatesMap, which is shared, and each writes its own key
                // into finalSorted.
                ListenableFuture<Boolean> task = pool.submit(() -> processInBatch(metricName, aggregatesMap, limit, dir, finalSorted));
                tasks.add(task);
            }
            // allAsList fails as soon as one task fails, so the wait ends early and the exception
            // is logged below.
            Futures.allAsList(tasks).get();
        } catch (Exception e) {
            logger.error("Error while getting sorted top k. e : ", e);
        }

        return finalSorted;
    }

    /**
     * Pushes every group through a bounded heap, so memory stays at limit entries rather than the
     * full group count. It builds a fresh TopTalkersFinalResult per group for each ranking key,
     * stores the sorted list under metricName, and rethrows on error so its future fails.
     */
    private boolean processInBatch(String metricName, Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregatesMap, int limit, SortSpec.Dir dir, Map<String, List<TopTalkersFinalResult>> finalSorted) {
        try {
            List<TopTalkersFinalResult> result = new ArrayList<>();
            Comparator<TopTalkersFinalResult> comparator = getTopTalkersComparator(metricName);
            // DESC with a capacity of limit keeps the limit largest values under this comparator.
            HeapBasedSorter<TopTalkersFinalResult> sorter = new HeapBasedSorter<>(limit, dir, comparator);

            for (ObjectIterator iterator = aggregatesMap.keySet().iterator(); iterator.hasNext(); ) {
                AggregatesKey key = (AggregatesKey) iterator.next();
                sorter.add(new TopTalkersFinalResult(key, aggregatesMap.get(key)));
            }

            // The list takes the order in which the sorter iterates.
            Iterables.addAll(result, sorter);
            finalSorted.put(metricName, result);
            return true;
        } catch (Exception e) {
            logger.error("Error while getting sorted top k for metric : {}, e : ", metricName, e);
            // The rethrow makes the future fail, which ends the wait in getTopK.
            throw e;
        }
    }

    /**
     * Maps a ranking key to a comparator on the matching aggregate; an empty key falls back to
     * total bytes and an unknown key gives null.
     */
    private Comparator<TopTalkersFinalResult> getTopTalkersComparator(String column) {

        if (NullOrEmpty.isTrue(column))
            return Comparator.comparing(TopTalkersFinalResult::getMetricTotalBytesCnt);

        switch (column) {
            case "flow.totalBytes.delta.summation.bytes":
                return Comparator.comparing(TopTalkersFinalResult::getMetricTotalBytesCnt);
            case "flow.totalBytesRate.rate.average.bitsPerSecond":
                return Comparator.comparing(TopTalkersFinalResult::getMetricTotalByteRateCnt);
            case "flow.allowedSessionCount.delta.summation.number":
                return Comparator.comparing(TopTalkersFinalResult::getMetricAllowedSessionCnt);
            case FLOW_COUNT:
                return Comparator.comparing(TopTalkersFinalResult::getMetricsAggregateFlowCnt);
            default:
                return null;
        }
    }

    /**
     * The customer's policy value for the top-talkers group limit wins, with the product feature
     * setting used as the default.
     */
    private TopTalkersQueryProcessor.Settings getSettings() {
        long defaultGroupLimit = (Long) ProductFeatures.get(ProductFeatures.FeatureName.FLOW_ANALYTICS_TOP_TALKERS_GROUP_LIMIT).get();
        long groupLimit = policyManager.getSystemValue(customerId, 
            IPolicyManager.NAMESPACE.ANALYTICS.value, 
            IPolicyManager.PROPERTY.FLOW_ANALYTICS_TOPTALKERS_GRP_LIMIT.value,
            defaultGroupLimit);
        return new TopTalkersQueryProcessor.Settings(groupLimit);
    }

    /**
     * Builds a flow search that requires each group-by property to be set and appends the
     * request's flow document filter and time string verbatim. It runs the search in a filter-only
     * context and converts the matching documents into the long array used by getMetricMap. Search
     * errors are logged and rethrown, so getQueryResult maps them to a status.
     */
    private long[] getFlowObjIds(TopTalkersRequest topTalkersRequest, int customerId) throws Exception {
        String flowQuery = "flows ";
        // Only the first one or two group-by properties are used. For example, ["srcVm", "dstVm"]
        // gives "flows  where srcVm is set  and dstVm is set ".
        flowQuery += " where " + topTalkersRequest.getGroupByProperties().get(0) + " is set ";
        if (topTalkersRequest.getGroupByProperties().size() == 2) {
            flowQuery += " and " + topTalkersRequest.getGroupByProperties().get(1) + " is set ";
        }

        //Appending flow DocumentId
        if (NullOrEmpty.isFalse(topTalkersRequest.getFlowDocumentId())) {
            // The document id is added as a raw query fragment, relying on the trailing space of
            // the previous part.
            flowQuery += "and " + topTalkersRequest.getFlowDocumentId();
        }

        //Appending time string
        if (NullOrEmpty.isFalse(topTalkersRequest.getTimeString())) {
            flowQuery += " " + topTalkersRequest.getTimeString();
        }

        logger.info("flows search query : {}", flowQuery);
        QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        SearchUtils.QueryResult searchResult;
        long[] requests;
        try {
            searchResult = (SearchUtils.QueryResult) searchUtils.runSearch(customerId, flowQuery, null, context).get();
            // The resulting array is what getMetricMap reads in pairs.
            requests = FlowProviderViaQuery.convert(searchResult.getDocIds());
        } catch (Exception e) {
            logger.error("Error while retrieving list of flow docs Query: {}", flowQuery);
            throw e;
        }

        return requests;
    }

    /**
     * A resolved group value: mkOrValue holds a model key string or a decoded display value, and
     * name holds a display name that is empty when none is known.
     */
    private class GroupNameInfo {
        /**
         * Used both as the display value and as the quoted value in follow-up queries; an empty
         * value makes getQueryValues drop the entry.
         */
        String mkOrValue;
        /**
         * Whether this is empty decides whether getValueObj returns maps or plain text.
         */
        String name;
        /**
         * Group and object type this value was resolved for.
         */
        String groupName;
        int groupOt;

        public GroupNameInfo(String mkOrValue, String name) {
            this.mkOrValue = mkOrValue;
            this.name = name;
        }
    }
}
