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
 * (size -1 for all) with the values of the asked properties. totalHits counts every match.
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
        long time = context.getTimeRange() != null && context.getTimeRange().upperBound != null ? context.getTimeRange().getUpperBound() : context.getNowTs();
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
            for (String p : properties) {
                fields.put(p, new LinkedHashSet<>(evaluator.values(e, splitPath(p))));
            }
            docs.add(new DocIds.DocId(e.getModelKey().getCustomerId(), e.getModelKey().getObjectType(),
                    e.getModelKey().getObjectId(), time, e.getName(), fields));
        }
        return new SearchUtils.QueryResult(new DocIds(docs), semantics.limit >= 0 ? Math.min(total, semantics.limit) : total);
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
