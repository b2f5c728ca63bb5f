/*
 * Fetches property values for the model keys selected by a list of scopes, running one search per
 * scope. The public fetchProperties builds a filter-only UTC query context, adds an optional time
 * range, and hands off to the per-scope loop. That loop runs each scope's query and merges the
 * per-scope results into one table. parseToDataProviderResponse converts a raw search result into
 * that table and can also be called on its own.
 */
package com.pelvanix.programs.appsuggestion;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.appsuggestion.PrbScope;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.Query;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPropertyDataProvider {
    private SearchUtils searchUtils;
    private static final Logger logger = LoggerFactory.getLogger(QueryPropertyDataProvider.class);

    public QueryPropertyDataProvider(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    public PropertyDataProviderResponse fetchProperties(int customerId, List<PrbScope> scopes, Set<String> properties, Query.TimeClause timeClause) throws Exception {
        QueryContext queryContext = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        // Without a time clause, the context carries no time range.
        if (timeClause != null) {
            queryContext.setTimeRange(getUTCTimeRange(timeClause));
        }

        return fetchProperties(customerId, scopes, properties, queryContext, 0, -1);
    }

    private TimeRange getUTCTimeRange(Query.TimeClause timeClause) {
        TimeRange timeRange = new TimeRange();
        // A missing bound stays null rather than taking a default value.
        timeRange.upperBound = timeClause.getUpperBound() != null ? new DateTime(timeClause.getUpperBound(), DateTimeZone.UTC) : null;
        timeRange.lowerBound = timeClause.getLowerBound() != null ? new DateTime(timeClause.getLowerBound(), DateTimeZone.UTC) : null;
        return timeRange;
    }

    private PropertyDataProviderResponse fetchProperties(int customerId, List<PrbScope> scopes, Set<String> properties, QueryContext queryContext, int from, int size) throws Exception {
        PropertyDataProviderResponse response = new PropertyDataProviderResponse();

        for (PrbScope scope : scopes) {
            // If two scopes return the same model key and property, their value sets are merged.
            fetchProperties(customerId, scope, properties, queryContext, from, size).getPropertyTable().cellSet().forEach(cell -> {
                // A fresh set is built for each cell, so the per-scope set is never shared with
                // the merged result.
                Set<String> merged = new HashSet<>(cell.getValue());
                Set<String> existing = response.getPropertyTable().get(cell.getRowKey(), cell.getColumnKey());
                if (existing != null) {
                    merged.addAll(existing);
                }
                response.getPropertyTable().put(cell.getRowKey(), cell.getColumnKey(), merged);
            });
        }

        return response;
    }

    private PropertyDataProviderResponse fetchProperties(int customerId, PrbScope scope, Set<String> properties, QueryContext queryContext, int from, int size) throws Exception {
        String entityName = searchUtils.getDataModel().getTypeInfo(ObjectType.valueOf(scope.getObjectType())).getSingularName();
        // The entity type's singular name is prefixed to the scope's own filter expression.
        String query = entityName + " where " + scope.getQuery();
        // The call waits on get() for the search result before anything is parsed.
        SearchUtils.QueryResult queryResult = (SearchUtils.QueryResult) searchUtils.runSearch(customerId, query, properties, queryContext, from, size).get();
        logger.info("Number of result for search query '{}': {}", query, queryResult.docIds.size());

        return parseToDataProviderResponse(queryResult, properties);
    }

    public static PropertyDataProviderResponse parseToDataProviderResponse(SearchUtils.QueryResult queryResult, Set<String> properties) {
        PropertyDataProviderResponse response = new PropertyDataProviderResponse();

        // The list fixes one order for the requested properties, so values[i] in the callback
        // lines up with props.get(i).
        List<String> props = new ArrayList<>(properties);
        queryResult.getDocIds().docIdFieldsIter(props, (idx, cid, ot, oid, ts, name, values) -> {
            // The model key is built from the document's customer id, object type and object id.
            String mk = ModelKey.createKey(cid, ot, oid);

            for (int i = 0; i < props.size(); ++i) {
                Set<Object> vals = values[i];
                Set<String> vStr = new HashSet<>();

                // A property with no values still gets an entry holding an empty set, so every
                // result document has a cell for every requested property.
                if (NullOrEmpty.isFalse(vals)) {
                    vals.forEach(t -> vStr.add(t.toString()));
                }

                response.addEntry(mk, props.get(i), vStr);
            }

            return true;
        });

        return response;
    }
}
