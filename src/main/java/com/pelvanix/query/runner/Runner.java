package com.pelvanix.query.runner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a parsed query for a customer: reads the documents of the query's type at the end of the
 * query's period (the context's time when it names none), keeps those the filter matches, orders
 * them when asked, and returns the page from..from+size (size -1 for all) with the values of the
 * asked properties; any other property path of a result is read from its document when asked for
 * (e.g. "manager.name" of a result that projects "manager"). totalHits counts every match. A
 * "list(x) of type" query returns the objects x of the matches instead. A "group by" query also gets
 * its groups, with the aggregates of the metrics it projects or orders by; a context that asks to
 * store the results gets them stored (every match, not only the page) under a new result context key.
 */
public class Runner {

    private final int customerId;
    private final QueryResultLoader loader;
    private final QuerySemantics semantics;
    private final int from;
    private final int size;
    private final Collection<String> properties;
    private final QueryContext context;

    public Runner(int customerId, ESClient esClient, MetricStore metricStore, ConfigStore configStore, DataModel dataModel,
                  Schema schema, QueryResultLoader loader, QuerySemantics semantics, Collection<String> properties,
                  QueryContext context) {
        this(customerId, esClient, metricStore, configStore, dataModel, schema, loader, semantics, 0, -1, properties,
                context);
    }

    public Runner(int customerId, ESClient esClient, MetricStore metricStore, ConfigStore configStore, DataModel dataModel,
                  Schema schema, QueryResultLoader loader, QuerySemantics semantics, int from, int size,
                  Collection<String> properties, QueryContext context) {
        this.customerId = customerId;
        this.loader = loader != null ? loader : new QueryResultLoader(esClient, metricStore, configStore, dataModel, schema);
        this.semantics = semantics;
        this.from = Math.max(0, from);
        this.size = size;
        this.properties = properties == null ? new ArrayList<>() : properties;
        this.context = context == null ? new QueryContext() : context;
    }

    /** @return the documents of a result */
    public static ListenableFuture<DocIds> toDocIdsFuture(ListenableFuture<SearchUtils.QueryResult> result) {
        return SearchUtils.queryResultToDocIds(result);
    }

    public ListenableFuture<SearchUtils.QueryResult> execute() {
        try {
            return Futures.immediateFuture(run());
        } catch (RuntimeException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private SearchUtils.QueryResult run() {
        com.pelvanix.query.parser.TimeRange range = semantics.timeRange != null ? semantics.timeRange : context.getTimeRange();
        long time = range != null ? range.getUpperBound() : context.getNowTs();
        FilterEvaluator evaluator = new FilterEvaluator(loader, time);
        List<IEntity> matches = new ArrayList<>();
        for (IEntity doc : loader.loadDocuments(customerId, semantics.objectType.objectType, time)) {
            if (evaluator.matches(doc, semantics.filter)) {
                matches.add(doc);
            }
        }
        if (semantics.listProjection) {
            matches = listed(evaluator, matches, time);
        }
        if (matches.size() > context.getMaxHitsFetchMk()) {
            throw new QueryException(QueryException.Status.TOO_MANY_RESULTS,
                    matches.size() + " results, more than " + context.getMaxHitsFetchMk());
        }
        if (semantics.orderBy != null && !isAggregate(semantics.orderBy)) {
            String orderBy = FilterEvaluator.normalize(semantics.orderBy);
            Comparator<IEntity> byProperty = Comparator.comparing(
                    e -> {
                        Object v = FilterEvaluator.property(e, orderBy);
                        return v == null ? "" : FilterEvaluator.text(v);
                    }, Runner::compareValues);
            matches.sort(semantics.orderDescending ? byProperty.reversed() : byProperty);
        }
        int total = matches.size();
        int end = total;
        if (semantics.limit >= 0) {
            end = Math.min(end, semantics.limit);
        }
        if (semantics.countOnly) {
            end = 0;
        } else if (size >= 0) {
            end = Math.min(end, from + size);
        }
        List<DocIds.DocId> docs = new ArrayList<>();
        for (int i = from; i < end; i++) {
            IEntity e = matches.get(i);
            Map<String, Set<Object>> fields = new LinkedHashMap<>();
            List<String> asked = new ArrayList<>(properties);
            if (semantics.projection != null && !semantics.listProjection) {
                semantics.projection.stream().filter(p -> !isAggregate(p)).forEach(asked::add);
            }
            for (String p : asked) {
                fields.put(p, indexValues(evaluator, e, p));
            }
            docs.add(new DocIds.DocId(e.getModelKey().getCustomerId(), e.getModelKey().getObjectType(),
                    e.getModelKey().getObjectId(), time, e.getName(), fields, p -> indexValues(evaluator, e, p)));
        }
        QueryNode.GroupByResult groups = semantics.groupBy == null ? null : group(evaluator, matches, range, time);
        QueryResultContext stored = null;
        if (context.isStoreQueryResults()) {
            List<DocIds.DocId> all = new ArrayList<>();
            for (IEntity e : matches) {
                all.add(new DocIds.DocId(e.getModelKey().getCustomerId(), e.getModelKey().getObjectType(),
                        e.getModelKey().getObjectId(), time, e.getName(), new LinkedHashMap<>()));
            }
            stored = loader.storeQueryResult(customerId, context, semantics.objectType.objectType, new DocIds(all));
        }
        Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates = new java.util.LinkedHashMap<>();
        for (String aggregate : aggregatesAsked(false)) {
            putAggregate(aggregates, aggregate, matches, range, time);
        }
        return new SearchUtils.QueryResult(new DocIds(docs), semantics.limit >= 0 ? Math.min(total, semantics.limit) : total,
                groups, stored, aggregates);
    }

    /** @return the values of the path of the document as an index holds them: model keys and references as key strings, enums as names */
    private static Set<Object> indexValues(FilterEvaluator evaluator, IEntity e, String path) {
        Set<Object> values = new LinkedHashSet<>();
        for (Object v : evaluator.values(e, splitPath(path))) {
            values.add(v instanceof com.pelvanix.model.core.system.ModelKey || v instanceof com.pelvanix.model.core.Reference
                    || v instanceof Enum ? FilterEvaluator.text(v) : v);
        }
        return values;
    }

    /** @return the objects the listed properties of the matches refer to, each once, in the order first met */
    private List<IEntity> listed(FilterEvaluator evaluator, List<IEntity> matches, long time) {
        Map<String, IEntity> listed = new LinkedHashMap<>();
        for (IEntity e : matches) {
            for (String p : semantics.projection) {
                for (Object v : evaluator.values(e, splitPath(p))) {
                    com.pelvanix.model.core.system.ModelKey mk = v instanceof com.pelvanix.model.core.Reference
                            ? ((com.pelvanix.model.core.Reference) v).getModelKey()
                            : v instanceof com.pelvanix.model.core.system.ModelKey ? (com.pelvanix.model.core.system.ModelKey) v
                            : v instanceof IEntity ? ((IEntity) v).getModelKey() : null;
                    if (mk != null && !listed.containsKey(mk.getKey())) {
                        IEntity object = v instanceof IEntity ? (IEntity) v : loader.loadDocument(mk, time);
                        if (object != null) {
                            listed.put(mk.getKey(), object);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(listed.values());
    }

    private static boolean isAggregate(String text) {
        return com.pelvanix.query.parser.QueryParser.isAggregate(text);
    }

    /** @return the aggregations the query projects and, for its groups, the one it orders by */
    private List<String> aggregatesAsked(boolean forGroups) {
        List<String> asked = new ArrayList<>();
        if (semantics.projection != null) {
            semantics.projection.stream().filter(Runner::isAggregate).forEach(asked::add);
        }
        if (forGroups && semantics.orderBy != null && isAggregate(semantics.orderBy) && !asked.contains(semantics.orderBy)) {
            asked.add(semantics.orderBy);
        }
        return asked;
    }

    /**
     * Puts the aggregate ("sum(metric)") of the metric over the documents' points within the period
     * (at the finest resolution held), under the metric's name and the operation's name (SUM, ...);
     * no metric store or no points puts none.
     * @return the aggregate's value, or null when none is put
     */
    private Double putAggregate(Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates, String aggregate,
                                List<IEntity> documents, com.pelvanix.query.parser.TimeRange range, long time) {
        java.util.regex.Matcher m = com.pelvanix.query.parser.QueryParser.aggregate(aggregate);
        com.pelvanix.storage.metrics.MetricStore metricStore = loader.getMetricStore();
        if (metricStore == null || documents.isEmpty()) {
            return null;
        }
        long since = range != null ? range.getLowerBound() : 0;
        String metric = metricName(metricStore, m.group(2).trim(), documents, since);
        List<double[]> points = new ArrayList<>();
        for (IEntity e : documents) {
            com.pelvanix.model.core.system.ModelKey mk = e.getModelKey();
            Set<Integer> resolutions = metricStore.getResolutions(mk.getObjectType(), metric, since);
            if (resolutions.isEmpty()) {
                continue;
            }
            for (com.pelvanix.storage.metrics.MetricStore.MetricPoint point : com.google.common.util.concurrent.Futures.getUnchecked(
                    metricStore.getMetricTimeSeries(new com.pelvanix.storage.common.ConfigKey(mk.getCustomerId(),
                            mk.getObjectType(), mk.getObjectId()), metric, resolutions.iterator().next(),
                            new com.pelvanix.storage.common.TimeSeriesFilter(since, time + 1)))) {
                points.add(new double[] {point.timeInstant, point.value});
            }
        }
        if (points.isEmpty()) {
            return null;
        }
        String op = m.group(1).toUpperCase(java.util.Locale.ROOT);
        java.util.DoubleSummaryStatistics stats = points.stream().mapToDouble(p -> p[1]).summaryStatistics();
        double value;
        switch (op) {
            case "SUM": value = stats.getSum(); break;
            case "AVG": value = stats.getAverage(); break;
            case "MAX": value = stats.getMax(); break;
            case "MIN": value = stats.getMin(); break;
            case "LATEST": value = points.stream().max(Comparator.comparingDouble(p -> p[0])).get()[1]; break;
            default: {
                double[] sorted = points.stream().mapToDouble(p -> p[1]).sorted().toArray();
                int percent = Integer.parseInt(op.substring(op.indexOf('_') + 1));
                value = sorted[Math.max(0, (int) Math.ceil(percent / 100.0 * sorted.length) - 1)];
            }
        }
        aggregates.computeIfAbsent(new AggregateSeries.Spec(metric, null, null), k -> new AggregateSeries.Data())
                .aggs.put(op, value);
        return value;
    }

    /**
     * @return the metric a query names: a known metric's name as it is, else the known metric whose
     * counter (its second part) ends with the name, ignoring case ("Bytes" for
     * flow.totalBytes.delta.summation.bytes), among those the store holds points of for the
     * documents' types; else the name as it is
     */
    private static String metricName(com.pelvanix.storage.metrics.MetricStore metricStore, String name,
                                     List<IEntity> documents, long since) {
        if (com.pelvanix.model.datamodel.MetricRegistry.ALL.containsKey(name)) {
            return name;
        }
        Set<Integer> types = new LinkedHashSet<>();
        documents.forEach(e -> types.add(e.getModelKey().getObjectType()));
        for (String metric : com.pelvanix.model.datamodel.MetricRegistry.ALL.keySet()) {
            String[] parts = metric.split("\\.");
            if (parts.length > 1 && parts[1].toLowerCase(java.util.Locale.ROOT).endsWith(name.toLowerCase(java.util.Locale.ROOT))
                    && types.stream().anyMatch(t -> !metricStore.getResolutions(t, metric, since).isEmpty())) {
                return metric;
            }
        }
        return name;
    }

    /**
     * Groups the matches by the values of the group-by properties: a match falls in one group per
     * combination of its values (none when it lacks a value of one of them). Groups come largest
     * first, then in the order first met, or by the aggregate the query orders by (groups with no
     * points of its metric last); the query's limit bounds their number.
     */
    private QueryNode.GroupByResult group(FilterEvaluator evaluator, List<IEntity> matches,
                                          com.pelvanix.query.parser.TimeRange range, long time) {
        Map<List<Object>, long[]> counts = new LinkedHashMap<>();
        Map<List<Object>, List<IEntity>> members = new LinkedHashMap<>();
        for (IEntity e : matches) {
            List<List<Object>> combinations = new ArrayList<>();
            combinations.add(new ArrayList<>());
            for (String property : semantics.groupBy) {
                List<List<Object>> next = new ArrayList<>();
                for (Object value : new LinkedHashSet<>(evaluator.values(e, splitPath(property)))) {
                    for (List<Object> c : combinations) {
                        List<Object> longer = new ArrayList<>(c);
                        longer.add(groupValue(value));
                        next.add(longer);
                    }
                }
                combinations = next;
            }
            for (List<Object> c : combinations) {
                counts.computeIfAbsent(c, k -> new long[1])[0]++;
                members.computeIfAbsent(c, k -> new ArrayList<>()).add(e);
            }
        }
        List<QueryNode.GroupByResult.Entry> entries = new ArrayList<>();
        Map<QueryNode.GroupByResult.Entry, Double> orderValues = new java.util.IdentityHashMap<>();
        for (Map.Entry<List<Object>, long[]> c : counts.entrySet()) {
            Object value = c.getKey().size() == 1 ? c.getKey().get(0) : c.getKey().toArray();
            QueryNode.GroupByResult.Entry entry = new QueryNode.GroupByResult.Entry(value, c.getValue()[0]);
            for (String aggregate : aggregatesAsked(true)) {
                Double v = putAggregate(entry.aggregates2, aggregate, members.get(c.getKey()), range, time);
                if (aggregate.equals(semantics.orderBy) && v != null) {
                    orderValues.put(entry, v);
                }
            }
            entries.add(entry);
        }
        entries.sort(Comparator.comparingLong((QueryNode.GroupByResult.Entry en) -> en.count).reversed());
        if (semantics.orderBy != null && isAggregate(semantics.orderBy)) {
            Comparator<QueryNode.GroupByResult.Entry> byAggregate = Comparator.comparing(orderValues::get,
                    Comparator.nullsLast(semantics.orderDescending ? Comparator.<Double>reverseOrder()
                            : Comparator.<Double>naturalOrder()));
            entries.sort(byAggregate);
        }
        if (semantics.limit >= 0 && entries.size() > semantics.limit) {
            entries = new ArrayList<>(entries.subList(0, semantics.limit));
        }
        return new QueryNode.GroupByResult(semantics.groupBy, entries);
    }

    /** A reference or model key groups as a LiteReference (key and name), an enum as its name. */
    private Object groupValue(Object value) {
        if (value instanceof com.pelvanix.model.core.Reference) {
            com.pelvanix.model.core.Reference ref = (com.pelvanix.model.core.Reference) value;
            return new com.pelvanix.model.core.LiteReference(FilterEvaluator.text(ref), ref.getName());
        }
        if (value instanceof com.pelvanix.model.core.system.ModelKey) {
            com.pelvanix.model.core.system.ModelKey mk = (com.pelvanix.model.core.system.ModelKey) value;
            com.pelvanix.query.parser.TimeRange range = semantics.timeRange != null ? semantics.timeRange : context.getTimeRange();
            IEntity entity = loader.loadDocument(mk, range != null ? range.getUpperBound() : context.getNowTs());
            return new com.pelvanix.model.core.LiteReference(mk.getKey(), entity == null ? null : entity.getName());
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private static List<String> splitPath(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("\\.")) {
            parts.add(p.trim());
        }
        return parts;
    }

    /** Numbers numerically, other text ignoring case. */
    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }
}
