/*
 * Helpers that turn a Query's filter into a document filter for the flow store, chain lists of
 * boolean expressions into nested AND or OR trees, and invert a query's filter. convert first
 * tries a direct translation of the expression through a FieldMapping. If that throws, it runs the
 * query as a search and filters on membership in the returned document keys instead. The
 * FieldMapping implementations map field names either through a copied table or unchanged.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.programs.search.ComparatorFilter;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.flowstore.Document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryUtils {

    public final static Logger logger = LoggerFactory.getLogger(QueryUtils.class);

    private QueryUtils() {
    }



    /**
     * There are three results. With no filter it returns a constant true filter that matches every
     * document. A translatable filter gives its direct translation. Otherwise it returns a
     * MEMBER_OF filter on membershipProperty that lists the keys of the search hits. Calling
     * getExpression may trigger the query's lazy parse.
     */
    public static Filter<Document, Boolean> convert(int customerId, Query query,
                                                    FieldMapping fieldMapping,
                                                    String membershipProperty,
                                                    SearchUtils searchUtils) {

        final String queryStr;
        SearchUtils.QueryResult queryResult;
        DocIds docIds;
        List<String> keys;

        Preconditions.checkNotNull(query, "query");
        Preconditions.checkNotNull(membershipProperty, "membershipProperty");
        Preconditions.checkNotNull(searchUtils, "searchUtils");

        queryStr = query.toString();

        if (logger.isDebugEnabled()) {
            logger.debug("Query for conversion to filter : {}", queryStr);
        }

        Filter<Document, Boolean> filter = null;

        if (query.getExpression() != null) {
            try {
                filter = ExpressionFilterConverter.convert(query.getExpression(), fieldMapping);
            } catch (Exception e) {
                String msg = String.format("Non translate-able search {%s} converting to membership search error {%s}", query.toString(), e.getMessage());
                logger.error(msg, e);
                try {
                    // The fallback runs the rendered query text, so projections, group-bys and the
                    // time clause also shape which documents match.
                    queryResult = (SearchUtils.QueryResult) searchUtils.runSearch(customerId, queryStr).get();
                    docIds = queryResult.getDocIds();
                    keys = DocIds.toMkStrs(docIds);
                    filter = new Filters.DocumentComparatorFilter(membershipProperty,
                            ComparatorFilter.Operator.MEMBER_OF, keys);
                } catch (Exception e1) {
                    logger.error("Error in fetching keys for {}", queryStr);
                    // Throwables.propagate rethrows unchecked exceptions as they are and wraps
                    // checked ones in RuntimeException, so a failed search ends in an exception
                    // rather than the constant-true filter.
                    Throwables.propagate(e1);
                }

            }
        }

        if (filter == null) {
            filter = new Filters.ConstantFilter(true);
        }

        logger.info("Translated Filter {}", filter.toString());
        return filter;
    }

    /**
     * Builds a left-deep tree, so [a, b, c, d] becomes AND(AND(AND(a, b), c), d). A null list or
     * one with fewer than two expressions fails the precondition.
     */
    public static Expression.AndExpression and(List<Expression.BooleanExpression> expressions) {
        Preconditions.checkArgument(expressions != null && expressions.size() >= 2, "at least 2 expressions");
        Expression.AndExpression and =
                new Expression.AndExpression(expressions.get(0), expressions.get(1));
        for (int i = 2; i < expressions.size(); i++) {
            and = new Expression.AndExpression(and, expressions.get(i));
        }
        return and;
    }

    /**
     * Same left-deep chaining as and, but with OR nodes.
     */
    public static Expression.OrExpression or(List<Expression.BooleanExpression> expressions) {
        Preconditions.checkArgument(expressions != null && expressions.size() >= 2, "at least 2 expressions");
        Expression.OrExpression or =
                new Expression.OrExpression(expressions.get(0), expressions.get(1));
        for (int i = 2; i < expressions.size(); i++) {
            or = new Expression.OrExpression(or, expressions.get(i));
        }
        return or;
    }

    public interface FieldMapping {
        String get(String src);
    }

    public static class MapFieldMapping implements FieldMapping {

        private final Map<String, String> map = new HashMap<>();

        /**
         * Copies the entries so that later changes to the source map do not affect the mapping. A
         * null or empty source gives a mapping where every lookup returns null.
         */
        public MapFieldMapping(Map<String, String> src) {
            if (NullOrEmpty.isFalse(src)) {
                this.map.putAll(src);
            }

        }

        @Override
        public String get(String key) {
            return map.get(key);
        }
    }

    public static class IdentityFieldMapping implements FieldMapping {
        @Override
        public String get(String key) {
            return key;
        }
    }


    /**
     * With no filter the result comes from notVmExpression instead of from inverting a filter.
     */
    public static Expression.BooleanExpression invertExpression(Query query, DataModel dataModel) {
        if (query.getExpression() != null) {
            return ExpressionUtils.invert(query.getExpression(), dataModel);
        } else
            return ExpressionUtils.notVmExpression(dataModel);
    }
}
