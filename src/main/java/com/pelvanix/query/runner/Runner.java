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
 * Runs a parsed query for a customer: reads the documents of the query's type at the context's
 * time, keeps those the filter matches, orders them when asked, and returns the page from..from+size
 * (size -1 for all) with the values of the asked properties. totalHits counts every match. A
 * "group by" query also gets its groups; a context that asks to store the results gets them stored
 * (every match, not only the page) under a new result context key.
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
        long time = context.getTimeRange() != null ? context.getTimeRange().getUpperBound() : context.getNowTs();
        FilterEvaluator evaluator = new FilterEvaluator(loader, time);
        List<IEntity> matches = new ArrayList<>();
        for (IEntity doc : loader.loadDocuments(customerId, semantics.objectType.objectType, time)) {
            if (evaluator.matches(doc, semantics.filter)) {
                matches.add(doc);
            }
        }
        if (matches.size() > context.getMaxHitsFetchMk()) {
            throw new QueryException(QueryException.Status.TOO_MANY_RESULTS,
                    matches.size() + " results, more than " + context.getMaxHitsFetchMk());
        }
        if (semantics.orderBy != null) {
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
            if (semantics.projection != null) {
                asked.addAll(semantics.projection);
            }
            for (String p : asked) {
                Set<Object> values = new LinkedHashSet<>();
                for (Object v : evaluator.values(e, splitPath(p))) {
                    // as an index holds them: model keys and references as key strings, enums as names
                    values.add(v instanceof com.pelvanix.model.core.system.ModelKey || v instanceof com.pelvanix.model.core.Reference
                            || v instanceof Enum ? FilterEvaluator.text(v) : v);
                }
                fields.put(p, values);
            }
            docs.add(new DocIds.DocId(e.getModelKey().getCustomerId(), e.getModelKey().getObjectType(),
                    e.getModelKey().getObjectId(), time, e.getName(), fields));
        }
        QueryNode.GroupByResult groups = semantics.groupBy == null ? null : group(evaluator, matches);
        QueryResultContext stored = null;
        if (context.isStoreQueryResults()) {
            List<DocIds.DocId> all = new ArrayList<>();
            for (IEntity e : matches) {
                all.add(new DocIds.DocId(e.getModelKey().getCustomerId(), e.getModelKey().getObjectType(),
                        e.getModelKey().getObjectId(), time, e.getName(), new LinkedHashMap<>()));
            }
            stored = loader.storeQueryResult(customerId, context, semantics.objectType.objectType, new DocIds(all));
        }
        return new SearchUtils.QueryResult(new DocIds(docs), semantics.limit >= 0 ? Math.min(total, semantics.limit) : total,
                groups, stored);
    }

    /**
     * Groups the matches by the values of the group-by properties: a match falls in one group per
     * combination of its values (none when it lacks a value of one of them). Groups come largest
     * first, then in the order first met; the query's limit bounds their number.
     */
    private QueryNode.GroupByResult group(FilterEvaluator evaluator, List<IEntity> matches) {
        Map<List<Object>, long[]> counts = new LinkedHashMap<>();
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
            }
        }
        List<QueryNode.GroupByResult.Entry> entries = new ArrayList<>();
        for (Map.Entry<List<Object>, long[]> c : counts.entrySet()) {
            Object value = c.getKey().size() == 1 ? c.getKey().get(0) : c.getKey().toArray();
            entries.add(new QueryNode.GroupByResult.Entry(value, c.getValue()[0]));
        }
        entries.sort(Comparator.comparingLong((QueryNode.GroupByResult.Entry en) -> en.count).reversed());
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
            IEntity entity = loader.loadDocument(mk, context.getTimeRange() != null ? context.getTimeRange().getUpperBound()
                    : context.getNowTs());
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
