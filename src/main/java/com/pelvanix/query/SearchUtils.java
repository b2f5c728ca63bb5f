package com.pelvanix.query;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.AggregateSeries;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.query.runner.QueryResultContext;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupOrBuilder;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.query.runner.ArkinGroupUtils;
import org.apache.commons.lang3.tuple.Pair;

import org.joda.time.DateTimeZone;

/**
 * Runs search queries (see {@link QueryParser} for the language) for a customer against the search
 * index that mirrors the config store.
 */
public class SearchUtils {

    /**
     * What a search found: the documents of the page asked for, how many matched in all, the groups
     * of a "group by" query (null otherwise) and, when the context asked to store the results, the
     * key they were stored under (null otherwise).
     */
    public static class QueryResult {
        public final DocIds docIds;
        public final Integer totalHits;
        public final QueryNode.GroupByResult groupByResult;
        public final QueryResultContext queryResultContext;
        /** The aggregates of the metrics the query projects, over all its documents. */
        public final Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates;

        public QueryResult(DocIds docIds, Integer totalHits) {
            this(docIds, totalHits, null, null);
        }

        public QueryResult(DocIds docIds, Integer totalHits, QueryNode.GroupByResult groupByResult,
                           QueryResultContext queryResultContext) {
            this(docIds, totalHits, groupByResult, queryResultContext, new LinkedHashMap<>());
        }

        public QueryResult(DocIds docIds, Integer totalHits, QueryNode.GroupByResult groupByResult,
                           QueryResultContext queryResultContext,
                           Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates) {
            this.docIds = docIds;
            this.totalHits = totalHits;
            this.groupByResult = groupByResult;
            this.queryResultContext = queryResultContext;
            this.aggregates = aggregates;
        }

        public DocIds getDocIds() {
            return docIds;
        }

        public Integer getTotalHits() {
            return totalHits;
        }

        /** The parsed query the result is of (e.g. its metric time range). */
        public QuerySemantics querySemantics;
    }

    private static final int MAX_HITS_FETCH_MK = 100_000;
    private static final int MAX_HITS_NO_MK_PER_SHARD = 10_000;

    private final DataModel dataModel;
    private final Schema schema;
    private final ConfigStore configStore;
    private final MetricStore metricStore;
    private final ESClient esClient;
    private final QueryResultLoader queryResultLoader;
    private FlowStore flowStore;

    public SearchUtils(DataModel dataModel, Schema schema, ConfigStore configStore, MetricStore metricStore,
                       ESClient esClient, boolean cacheResults) {
        this(dataModel, schema, configStore, metricStore, esClient, cacheResults, false);
    }

    /**
     * The flags concern the caching and sharding of a search cluster; the in-memory index reads the
     * config store directly, so every search sees its current content.
     */
    public SearchUtils(DataModel dataModel, Schema schema, ConfigStore configStore, MetricStore metricStore,
                       ESClient esClient, boolean cacheResults, boolean useShards) {
        this.dataModel = dataModel;
        this.schema = schema;
        this.configStore = configStore;
        this.metricStore = metricStore;
        this.esClient = esClient;
        this.queryResultLoader = new QueryResultLoader(esClient, metricStore, configStore, dataModel, schema);
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public QueryResultLoader getQueryResultLoader() {
        return queryResultLoader;
    }

    /** @return the most results a search returns model keys for */
    public int getMaxHitsFetchMk() {
        return MAX_HITS_FETCH_MK;
    }

    public int getMaxHitsNoMkPerShard() {
        return MAX_HITS_NO_MK_PER_SHARD;
    }

    /** @return a context for the time; filterOnly gives one that returns model keys only */
    public QueryContext createContext(boolean filterOnly, long time) {
        QueryContext context = filterOnly ? QueryContext.createFilterOnlyContext(DateTimeZone.UTC)
                : QueryContext.create(DateTimeZone.UTC);
        context.setNowTs(time);
        context.setMaxHitsFetchMk(getMaxHitsFetchMk());
        context.setMaxHitsNoMkPerShard(getMaxHitsNoMkPerShard());
        return context;
    }

    public ListenableFuture<QueryResult> runSearch(int customerId, String query) {
        return runSearch(customerId, query, null, null, 0, -1);
    }

    public ListenableFuture<QueryResult> runSearch(int customerId, String query, Collection<?> properties) {
        return runSearch(customerId, query, properties, null, 0, -1);
    }

    public ListenableFuture<QueryResult> runSearch(int customerId, String query, Collection<?> properties,
                                                   QueryContext context) {
        return runSearch(customerId, query, properties, context, 0, -1);
    }

    /** Runs the query over the objects as they were at the end of the period. */
    public ListenableFuture<QueryResult> runSearch(int customerId, String query, long startTs, long endTs,
                                                   boolean filterOnly) {
        QueryContext context = createContext(filterOnly, endTs);
        context.setTimeRange(new TimeRange(startTs, endTs));
        return runSearch(customerId, query, null, context, 0, -1);
    }

    /**
     * Runs the query and returns the results from..from+size (size -1 for all) with the values of
     * the properties.
     */
    public ListenableFuture<QueryResult> runSearch(int customerId, String query, Collection<?> properties,
                                                   QueryContext context, int from, int size) {
        QueryContext ctx = context == null ? createContext(false, System.currentTimeMillis()) : context;
        ctx.setQuery(query);
        try {
            QuerySemantics semantics = new QueryParser(query, dataModel, queryResultLoader, ctx).interpret();
            return getQueryResult(customerId, semantics, from, size, properties, ctx);
        } catch (QueryException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** Runs parsed query semantics. */
    public ListenableFuture<QueryResult> getQueryResult(int customerId, QuerySemantics semantics, int from, int size,
                                                        Collection<?> properties, QueryContext context) {
        List<String> props = new ArrayList<>();
        if (properties != null) {
            for (Object p : properties) {
                props.add(String.valueOf(p));
            }
        }
        return Futures.transform(new Runner(customerId, esClient, metricStore, configStore, dataModel, schema,
                queryResultLoader, semantics, from, size, props, context).execute(), result -> {
                    if (result != null) {
                        result.querySemantics = semantics;
                    }
                    return result;
                }, MoreExecutors.directExecutor());
    }

    /** @return how many objects the query matches at the current time */
    public int getSearchCountResult(int customerId, String query, QueryContext.QuerySource source) {
        QueryContext context = createContext(true, System.currentTimeMillis());
        context.setQuerySource(source);
        return Futures.getUnchecked(runSearch(customerId, query, null, context, 0, 0)).totalHits;
    }

    /** @return the config store that the search index mirrors */
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /** The flow store that flow searches read flows from. */
    public void setFlowStore(FlowStore flowStore) {
        this.flowStore = flowStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    /** @return every object of the type that a search over the period finds (see runSearch with a period) */
    public DocIds getAllObjectsBetween(int customerId, ObjectType objectType, long startTs, long endTs) {
        return Futures.getUnchecked(runSearch(customerId, objectType.name(), startTs, endTs, true)).getDocIds();
    }

    /**
     * @return per group (application or tier), its members at the time that are among the
     * candidates (all its members when candidates is null or empty); groups with no denormalized
     * object at the time are left out
     */
    public Multimap<ModelKey, ModelKey> getGroupMembers(List<ModelKey> groups, long time, Set<ModelKey> candidates) {
        Multimap<ModelKey, ModelKey> members = LinkedHashMultimap.create();
        for (ModelKey group : groups) {
            ArkinGroup arkinGroup = ArkinGroupUtils.fetchDenormObject(configStore, group, time);
            if (arkinGroup == null) {
                continue;
            }
            for (String member : memberKeys(arkinGroup)) {
                ModelKey mk = ModelKey.create(member);
                if (candidates == null || candidates.isEmpty() || candidates.contains(mk)) {
                    members.put(group, mk);
                }
            }
        }
        return members;
    }

    /**
     * @return per member (among the candidates; any member when candidates is null or empty), the
     * groups of those given that it belongs to at the time (see getGroupMembers)
     */
    public Multimap<ModelKey, ModelKey> getMemberGroups(List<ModelKey> groups, long time, Set<ModelKey> candidates) {
        Multimap<ModelKey, ModelKey> memberGroups = LinkedHashMultimap.create();
        for (java.util.Map.Entry<ModelKey, ModelKey> e : getGroupMembers(groups, time, candidates).entries()) {
            memberGroups.put(e.getValue(), e.getKey());
        }
        return memberGroups;
    }

    /**
     * @return per member key, the groups (of those given) it belongs to at the time; and, when
     * populateIPInfo, per group the IPs of its IP members and per IP member its name
     */
    public Pair<Multimap<String, ReferenceDO>, ArkinGroupUtils.ArkinGroupIPInfo> getMemberGroupsLite(
            Set<ReferenceDO> groups, Long time, boolean populateIPInfo) {
        Multimap<String, ReferenceDO> memberGroups = LinkedHashMultimap.create();
        ArkinGroupUtils.ArkinGroupIPInfo ipInfo = new ArkinGroupUtils.ArkinGroupIPInfo();
        for (ReferenceDO group : groups) {
            ArkinGroup arkinGroup = ArkinGroupUtils.fetchDenormObject(configStore, ModelKey.create(group.getModelKey()),
                    time);
            if (arkinGroup == null) {
                continue;
            }
            for (String member : memberKeys(arkinGroup)) {
                memberGroups.put(member, group);
            }
            if (populateIPInfo) {
                for (ReferenceDO ip : arkinGroup.getTranslatedMemberIpList()) {
                    ipInfo.memberIPsInfo.put(group.getModelKey(), ip.getName());
                    ipInfo.ipNameInfo.put(ModelKey.create(ip.getModelKey()), ip.getName());
                }
            }
        }
        return Pair.of(memberGroups, ipInfo);
    }

    /**
     * @return the members of the group at the time by object type: its direct members, the objects
     * its criteria (search queries) find, and the members of its sub groups; at most limit of them
     * (all when limit is negative), each once
     */
    public Multimap<ObjectType, ReferenceDO> getMembersForGroupByType(int customerId, ArkinGroupOrBuilder group, long time,
                                                                      int limit) {
        Multimap<ObjectType, ReferenceDO> members = LinkedHashMultimap.create();
        addMembers(customerId, group, time, limit, members, new java.util.HashSet<>(), new java.util.HashSet<>());
        return members;
    }

    /** @return the members of the group at the time (see getMembersForGroupByType) of the type */
    public Multimap<ObjectType, ReferenceDO> getMembersForGroup(int customerId, ArkinGroupOrBuilder group,
                                                                ObjectType objectType, long time) {
        Multimap<ObjectType, ReferenceDO> members = LinkedHashMultimap.create();
        members.putAll(objectType, getMembersForGroupByType(customerId, group, time, -1).get(objectType));
        return members;
    }

    /** "VM where name = 'a'": the criterion's type and its search expression (a leading "where" or none). */
    private static String criterionQuery(com.pelvanix.model.denormalized.MembershipDef criterion) {
        com.pelvanix.model.denormalized.SearchMembershipDef search =
                criterion.getExtension(com.pelvanix.model.denormalized.SearchMembershipDef.searchMembershipDef);
        String expression = search.getExpression().trim().replaceFirst("(?i)^where\\s+", "");
        return search.getType().name() + (expression.isEmpty() ? "" : " where " + expression);
    }

    private void addMembers(int customerId, ArkinGroupOrBuilder group, long time, int limit,
                            Multimap<ObjectType, ReferenceDO> members, Set<String> seen, Set<String> groupsSeen) {
        if (!groupsSeen.add(group.getModelKey())) {
            return;
        }
        List<ReferenceDO> found = new ArrayList<>(group.getGroupDef().getDirectMemberList());
        for (com.pelvanix.model.denormalized.MembershipDef criterion : group.getGroupDef().getCriteriaList()) {
            DocIds docIds = Futures.getUnchecked(runSearch(customerId, criterionQuery(criterion), null,
                    createContext(true, time))).getDocIds();
            for (int i = 0; i < docIds.size(); i++) {
                DocIds.DocId d = docIds.get(i);
                found.add(ReferenceDO.newBuilder().setModelKey(ModelKey.createKey(d.customerId, d.objectType, d.objectId))
                        .setName(d.name == null ? "" : d.name).build());
            }
        }
        for (ReferenceDO member : found) {
            if (limit >= 0 && members.size() >= limit) {
                return;
            }
            if (seen.add(member.getModelKey())) {
                members.put(ObjectType.forNumber(ModelKey.create(member.getModelKey()).getObjectType()), member);
            }
        }
        for (ReferenceDO sub : group.getGroupDef().getSubGroupList()) {
            ArkinGroup subGroup = ArkinGroupUtils.fetchDenormObject(configStore, ModelKey.create(sub.getModelKey()), time);
            if (subGroup != null) {
                addMembers(customerId, subGroup, time, limit, members, seen, groupsSeen);
            }
        }
    }

    /**
     * @return the IP ranges of the groups' IP members at the time (an IP member is named by its
     * address, network or range), each once, as signed-int IPv4 ranges; groups with no
     * denormalized object at the time add none
     */
    public List<IPNumericRange> getIpRangesForGroups(int customerId, List<ModelKey> groups, long time) {
        Set<IPNumericRange> ranges = new LinkedHashSet<>();
        for (ModelKey group : groups) {
            ArkinGroup arkinGroup = ArkinGroupUtils.fetchDenormObject(configStore, group, time);
            if (arkinGroup == null) {
                continue;
            }
            for (ReferenceDO ip : arkinGroup.getTranslatedMemberIpList()) {
                com.pelvanix.model.core.IpAddressRange range = IpAddressUtils.parseSingleIpRange(ip.getName().trim());
                if (range != null) {
                    ranges.add(IPNumericRange.newBuilder().setStart(range.getStart()).setEnd(range.getEnd())
                            .setIpRangeString(range.getIpRangeString()).build());
                }
            }
        }
        return new ArrayList<>(ranges);
    }

    /** @return the key strings of the group's members: its virtual members, member VMs and member IPs */
    private static Set<String> memberKeys(ArkinGroup arkinGroup) {
        Set<String> keys = new LinkedHashSet<>();
        for (ReferenceDO member : arkinGroup.getTranslatedVirtualMembersList()) {
            keys.add(member.getModelKey());
        }
        for (ReferenceDO member : arkinGroup.getTranslatedMemberVmList()) {
            keys.add(member.getModelKey());
        }
        for (ReferenceDO member : arkinGroup.getTranslatedMemberIpList()) {
            keys.add(member.getModelKey());
        }
        return keys;
    }

    public static ListenableFuture<DocIds> queryResultToDocIds(ListenableFuture<QueryResult> result) {
        return Futures.transform(result, QueryResult::getDocIds, MoreExecutors.directExecutor());
    }
}
