package com.pelvanix.model.search;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A search query in the search language: "[projections of] type where expression [restrict to
 * latest version] between timestamp lower and timestamp upper", e.g.
 * "srcIP, dstIP of flows where (flowaction = allow) restrict to latest version between timestamp 1
 * and timestamp 2".
 */
public class Query {

    /** How the sub-expressions of a {@link BoolExpression} are combined. */
    public enum BoolType {
        AND,
        OR,
        NOT
    }

    /** A condition of a query. */
    public abstract static class Expression {
        /** @return the condition in the search language */
        public abstract String toQueryString();

        @Override
        public String toString() {
            return toQueryString();
        }
    }

    /** A condition given as text, e.g. "flowaction = allow". */
    public static class SimpleExpression extends Expression {
        public final String expression;

        public SimpleExpression(String expression) {
            this.expression = expression;
        }

        @Override
        public String toQueryString() {
            return "(" + expression + ")";
        }
    }

    /**
     * Conditions joined by AND or OR; NOT negates its conditions joined by AND. With no conditions
     * it stands for nothing and gives "".
     */
    public static class BoolExpression extends Expression {
        public final BoolType type;
        public final List<Expression> expressions = new ArrayList<>();

        public BoolExpression(BoolType type) {
            this.type = type;
        }

        public boolean hasExpressions() {
            return !expressions.isEmpty();
        }

        /**
         * @return a copy whose lists are its own, down to nested boolean expressions, so that adding
         * to the copy leaves this one as it is; simple expressions are shared, as they do not change
         */
        public BoolExpression copy() {
            BoolExpression copy = new BoolExpression(type);
            for (Expression e : expressions) {
                copy.expressions.add(e instanceof BoolExpression ? ((BoolExpression) e).copy() : e);
            }
            return copy;
        }

        @Override
        public String toQueryString() {
            List<String> parts = expressions.stream().map(Expression::toQueryString).filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
            if (parts.isEmpty()) {
                return "";
            }
            if (type == BoolType.NOT) {
                return "(not (" + String.join(" and ", parts) + "))";
            }
            return "(" + String.join(type == BoolType.OR ? " or " : " and ", parts) + ")";
        }
    }

    /** The time range of a query, in ms since epoch, and whether only latest versions count. */
    public static class TimeClause {
        public Long lowerBound;
        public Long upperBound;
        public boolean shouldRestrict;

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

        public boolean isShouldRestrict() {
            return shouldRestrict;
        }

        @Override
        public String toString() {
            return getTimeString(shouldRestrict, lowerBound, upperBound);
        }
    }

    /** What is searched for, e.g. "flows". */
    public final String from;
    /** A name for the query, e.g. the part of a plan it computes; not part of the query text. */
    public final String label;
    public final List<String> projections = new ArrayList<>();
    public Expression expression;
    public Long lowerBound;
    public Long upperBound;
    public boolean restrictToLatest;

    public Query(String from, String label) {
        this.from = from;
        this.label = label;
    }

    /**
     * @return the time part of a query: "[restrict to latest version ]between timestamp lower and
     * timestamp upper"; a missing lower bound is 0 and a missing upper bound is now; with neither
     * bound only the restriction (or "") is given
     */
    public static String getTimeString(boolean restrictToLatest, Long lowerBound, Long upperBound) {
        String restrict = restrictToLatest ? "restrict to latest version" : "";
        if (lowerBound == null && upperBound == null) {
            return restrict;
        }
        long lower = lowerBound == null ? 0L : lowerBound;
        long upper = upperBound == null ? System.currentTimeMillis() : upperBound;
        String between = String.format("between timestamp %d and timestamp %d", lower, upper);
        return restrict.isEmpty() ? between : restrict + " " + between;
    }

    public static String getTimeString(boolean restrictToLatest, long lowerBound, long upperBound) {
        return getTimeString(restrictToLatest, Long.valueOf(lowerBound), Long.valueOf(upperBound));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!projections.isEmpty()) {
            sb.append(String.join(",", projections)).append(" of ");
        }
        sb.append(from);
        String where = expression == null ? "" : expression.toQueryString();
        if (!where.isEmpty()) {
            sb.append(" where ").append(where);
        }
        String time = getTimeString(restrictToLatest, lowerBound, upperBound);
        if (!time.isEmpty()) {
            sb.append(' ').append(time);
        }
        return sb.toString();
    }
}
