/*
 * Represents a search over one object type as an optional filter expression, projections, at most
 * two group-by fields and an optional time window, and renders it back to query text. Some
 * constructors parse full query text at once through QueryParser and take the object type, the
 * filter and, in one form, the time range from the parsed result. Others keep only a filter
 * string, which getExpression parses the first time it is asked for. setExpression keeps the
 * parsed filter and its string form in step, and copy rebuilds a Query from the string form.
 */
package com.pelvanix.plan2;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.QueryResultLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTimeZone;

public class Query {
    private final List<String> projections = new ArrayList<>();
    private final List<String> groupBys = new ArrayList<>();
    private final ObjectType type;
    /**
     * Volatile so that a filter published by the lazy parse in getExpression is seen fully by
     * other threads; it stays null until it is set or parsed.
     */
    private volatile Expression.BooleanExpression expression;
    /**
     * Text form of the filter; it is the source for the lazy parse, for toString and for copy.
     */
    private String expressionStr;
    private final DataModel model;
    private final TimeClause timeClause;
    private final QueryResultLoader queryResultLoader;

    public String getExpressionStr() {
        return expressionStr;
    }


    /**
     * Convenience form with no projections and no group-bys; the filter string stays unparsed
     * until getExpression is called.
     */
    public Query(@NotNull ObjectType type, String expression, TimeClause timeClause, DataModel model, QueryResultLoader queryResultLoader) {
        this(Collections.emptyList(), Collections.emptyList(), type, expression, timeClause, model, queryResultLoader);
    }


    /**
     * Parses the whole query text now, so the object type comes from the text rather than from an
     * argument, and projections and group-bys stay empty. A non-null time clause must have both
     * bounds, or the precondition throws.
     */
    public Query(String query, TimeClause timeClause, DataModel model, QueryResultLoader queryResultLoader) {
        Preconditions.checkNotNull(model, "data model");
        validateTimeClause(timeClause);
        QuerySemantics semantics = parse(query, model, queryResultLoader);
        setExpression(semantics.filter);
        this.type = semantics.objectType.objectType;
        this.timeClause = timeClause;
        this.model = model;
        this.queryResultLoader = queryResultLoader;
    }


    /**
     * Like the previous constructor, but the time window comes from the parsed query. A range in
     * the text becomes a TimeClause in epoch milliseconds with restriction to the latest version
     * switched on, and a query without a range leaves the clause null.
     */
    public Query(String query, DataModel model, QueryResultLoader queryResultLoader) {
        Preconditions.checkNotNull(model, "data model");
        QuerySemantics semantics = parse(query, model, queryResultLoader);
        setExpression(semantics.filter);
        if (semantics.timeRange != null) {
            long lower = semantics.timeRange.lowerBound.getMillis();
            long upper = semantics.timeRange.upperBound.getMillis();
            this.timeClause = new TimeClause(lower, upper, true);
        } else {
            this.timeClause = null;
        }
        this.type = semantics.objectType.objectType;
        this.model = model;
        this.queryResultLoader = queryResultLoader;
    }


    public Query(List<String> projections, List<String> groupBys, @NotNull ObjectType type,
                 String expression, TimeClause timeClause, DataModel model, QueryResultLoader queryResultLoader) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(model, "data model");
        // Null or empty group-by lists are accepted, while a list of three or more fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(NullOrEmpty.isTrue(groupBys) || groupBys.size() <= 2, "atmost 2 group by");
        validateTimeClause(timeClause);
        if (NullOrEmpty.isFalse(projections)) {
            this.projections.addAll(projections);
        }
        if (NullOrEmpty.isFalse(groupBys)) {
            this.groupBys.addAll(groupBys);
        }
        this.type = type;
        this.model = model;

        // Only the string is stored and parsing waits for getExpression, which needs type, model
        // and queryResultLoader to be set already.
        this.expressionStr = expression;
        this.timeClause = timeClause;
        this.queryResultLoader = queryResultLoader;
    }

    private void validateTimeClause(TimeClause timeClause) {
        if (timeClause != null) {
            Preconditions.checkNotNull(timeClause.getLowerBound(), "lower bound");
            Preconditions.checkNotNull(timeClause.getUpperBound(), "upper bound");
        }
    }

    /**
     * Re-parses the filter inside the full rendered query, so projections, group-bys and the time
     * clause are all part of the text given to the parser; only the resulting filter is kept.
     */
    private Expression.BooleanExpression parse(ObjectType type, String expression, DataModel model) {
        // Both parse paths use UTC and turn facets off, so the same text parses the same way in
        // either.
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setIncludeFacets(false);
        QueryParser parser = new QueryParser(toString(type, expression), model, queryResultLoader, context);
        return parser.interpret().filter;
    }

    private static QuerySemantics parse(String query, DataModel model, QueryResultLoader queryResultLoader) {
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setIncludeFacets(false);
        QueryParser parser = new QueryParser(query, model, queryResultLoader, context);
        return parser.interpret();
    }

    public ObjectType getType() {
        return type;
    }

    public Expression.BooleanExpression getExpression() {
        // lazy init use query str
        if (this.expression == null && expressionStr != null) {
            // Double-checked locking: the second test inside the lock stops two threads that both
            // saw null from parsing twice, and the volatile field makes the result visible to
            // other threads.
            synchronized (this) {
                if (this.expression == null && this.expressionStr != null) {
                    this.expression = parse(this.type, this.expressionStr, this.model);
                }
            }
        }
        return this.expression;
    }

    public void setExpression(Expression.BooleanExpression expression) {
        this.expression = expression;
        // A null expression clears the string too, so a later getExpression returns null instead
        // of re-parsing an old filter.
        this.expressionStr = expression == null ? null : expression.toQueryStr();
    }

    public DataModel getModel() {
        return model;
    }


    public TimeClause getTimeClause() {
        return timeClause;
    }

    public Query copy() {
        // The time clause is rebuilt so the copy does not share it. The filter is passed as text,
        // so the copy parses its own expression object on first use.
        TimeClause tc = timeClause == null ? null
                : new TimeClause(timeClause.lowerBound, timeClause.upperBound, timeClause.shouldRestrict);
        return new Query(this.projections,
                this.groupBys, this.type, this.expressionStr, tc, this.model, this.queryResultLoader);
    }

    @Override
    public String toString() {
        return toString(this.type, this.expressionStr);
    }

    /**
     * Example: projections [name, ip], a type whose singular name is host, filter os = linux,
     * group-by zone and a restricted clause from 100 to 200 give "name,ip of host where os = linux
     * group by zone  restrict to latest version  between timestamp 100 and timestamp 200".
     */
    private String toString(ObjectType type, String expression) {
        StringBuilder sb = new StringBuilder();
        if (NullOrEmpty.isFalse(projections)) {
            sb.append(Joiner.on(",").join(projections)).append(" of ");
        }
        sb.append(model.getTypeInfo(type).getSingularName());
        if (expression != null)
            sb.append(" where ").append(expression);
        if (NullOrEmpty.isFalse(groupBys))
            sb.append(" group by ").append(Joiner.on(",").join(groupBys)).append(" ");
        if (timeClause != null) {
            if (timeClause.isShouldRestrict())
                sb.append(" ").append("restrict to latest version").append(" ");
            if (timeClause.getLowerBound() != null && timeClause.getUpperBound() != null)
                sb.append(String.format(" between timestamp %d and timestamp %d", timeClause.getLowerBound(), timeClause.getUpperBound()));
        }
        return sb.toString();
    }

    /**
     * Time window held as nullable Long bounds (milliseconds when built from parsed text), plus a
     * flag that adds the restrict-to-latest-version phrase when the query is rendered.
     */
    public static class TimeClause {

        private Long lowerBound;
        private Long upperBound;
        private boolean shouldRestrict;

        public TimeClause(Long lowerBound, Long upperBound, boolean shouldRestrict) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.shouldRestrict = shouldRestrict;
        }

        public Long getLowerBound() {
            return lowerBound;
        }

        public Long getUpperBound() {
            return upperBound;
        }

        boolean isShouldRestrict() {
            return shouldRestrict;
        }

        @Override
        public String toString() {
            return "TimeClause{" +
                    "lowerBound=" + lowerBound +
                    ", upperBound=" + upperBound +
                    ", shouldRestrict=" + shouldRestrict +
                    '}';
        }
    }


}
