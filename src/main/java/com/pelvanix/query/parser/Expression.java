package com.pelvanix.query.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The expression tree of a search query's filter. toQueryStr() writes an expression back in the
 * query language, so that a tree built in code can be run as text.
 */
public abstract class Expression {

    /** Comparison operators of a binary expression, with their text in queries. */
    public enum BinaryOp {
        EQ("="),
        NEQ("!="),
        LT("<"),
        LE("<="),
        GT(">"),
        GE(">="),
        IN("in"),
        NOT_IN("not in"),
        LIKE("like"),
        /** = with case taken into account */
        EQ_MATCH_CASE("=="),
        /** != with case taken into account */
        NEQ_MATCH_CASE("!==");

        private final String text;

        BinaryOp(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public abstract String toQueryStr();

    @Override
    public String toString() {
        return toQueryStr();
    }

    /** An expression that is true or false for an object. */
    public abstract static class BooleanExpression extends Expression {
    }

    /** A property path of the object, e.g. "vnics.layer2Network.modelKey". */
    /** The aggregations a query applies to a property's values over a group ("sum(bytes)"). */
    public enum UnaryEvalOp {
        SUM,
        AVG,
        MAX,
        MIN,
        LATEST,
        PERCENTILE_90,
        PERCENTILE_95
    }

    public static class VariableExpression extends Expression {
        private final String fullPath;

        public VariableExpression(String fullPath) {
            this.fullPath = fullPath.trim();
        }

        public String getFullPath() {
            return fullPath;
        }

        /** @return the path's parts */
        public List<String> getPath() {
            List<String> parts = new ArrayList<>();
            for (String p : fullPath.split("\\.")) {
                parts.add(p.trim());
            }
            return parts;
        }

        @Override
        public String toQueryStr() {
            return fullPath;
        }
    }

    /** A constant of a comparison. */
    public abstract static class ConstantExpression extends Expression {
        /** @return the constant's values (one for a single constant) */
        public abstract List<Object> getValues();
    }

    public static class StringConstantExpression extends ConstantExpression {
        private final String value;
        private final boolean quoted;

        public StringConstantExpression(String value) {
            this(value, true);
        }

        /** @param quoted whether the value is written in quotes (a string) rather than bare (a number, a name) */
        public StringConstantExpression(String value, boolean quoted) {
            this.value = value;
            this.quoted = quoted;
        }

        public String getValue() {
            return value;
        }

        @Override
        public List<Object> getValues() {
            List<Object> values = new ArrayList<>();
            values.add(value);
            return values;
        }

        @Override
        public String toQueryStr() {
            return quoted ? "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'" : value;
        }
    }

    public static class ListConstantExpression extends ConstantExpression {
        private final List<ConstantExpression> items = new ArrayList<>();

        /** @param items constants, or plain values taken as quoted strings */
        public ListConstantExpression(List<?> items) {
            for (Object item : items) {
                this.items.add(item instanceof ConstantExpression ? (ConstantExpression) item
                        : new StringConstantExpression(String.valueOf(item), true));
            }
        }

        public List<ConstantExpression> getItems() {
            return items;
        }

        @Override
        public List<Object> getValues() {
            List<Object> values = new ArrayList<>();
            for (ConstantExpression item : items) {
                values.addAll(item.getValues());
            }
            return values;
        }

        @Override
        public String toQueryStr() {
            StringBuilder sb = new StringBuilder("(");
            for (ConstantExpression item : items) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(item.toQueryStr());
            }
            return sb.append(')').toString();
        }
    }

    /** variable op value, e.g. name = 'web' or modelKey in ('1:2:3'). */
    public static class BaseBinaryExpression extends BooleanExpression {
        public final VariableExpression variable;
        public final BinaryOp op;
        public final ConstantExpression value;

        public BaseBinaryExpression(VariableExpression variable, BinaryOp op, ConstantExpression value) {
            this.variable = variable;
            this.op = op;
            this.value = value;
        }

        @Override
        public String toQueryStr() {
            return variable.toQueryStr() + " " + op.getText() + " " + value.toQueryStr();
        }
    }

    /** variable is set (checkValue true) or variable is not set (false). */
    public static class ExistsExpression extends BooleanExpression {
        public final VariableExpression variable;
        public final boolean checkValue;

        /** variable is set */
        public ExistsExpression(VariableExpression variable) {
            this(variable, true);
        }

        public ExistsExpression(VariableExpression variable, boolean checkValue) {
            this.variable = variable;
            this.checkValue = checkValue;
        }

        /** @return the value an unset property reads as: null */
        public Object getNullValue() {
            return null;
        }

        @Override
        public String toQueryStr() {
            return variable.toQueryStr() + (checkValue ? " is set" : " is not set");
        }
    }

    public static class AndExpression extends BooleanExpression {
        public final BooleanExpression left;
        public final BooleanExpression right;

        public AndExpression(Expression left, Expression right) {
            this.left = (BooleanExpression) left;
            this.right = (BooleanExpression) right;
        }

        @Override
        public String toQueryStr() {
            return "(" + left.toQueryStr() + ") and (" + right.toQueryStr() + ")";
        }
    }

    public static class OrExpression extends BooleanExpression {
        public final BooleanExpression left;
        public final BooleanExpression right;

        public OrExpression(Expression left, Expression right) {
            this.left = (BooleanExpression) left;
            this.right = (BooleanExpression) right;
        }

        @Override
        public String toQueryStr() {
            return "(" + left.toQueryStr() + ") or (" + right.toQueryStr() + ")";
        }
    }

    public static class NotExpression extends BooleanExpression {
        public final BooleanExpression inverted;

        public NotExpression(Expression inverted) {
            this.inverted = (BooleanExpression) inverted;
        }

        @Override
        public String toQueryStr() {
            return "not (" + inverted.toQueryStr() + ")";
        }
    }

    /** true or false. */
    public static class ConstBooleanExpression extends BooleanExpression {
        public final boolean value;

        public ConstBooleanExpression(boolean value) {
            this.value = value;
        }

        @Override
        public String toQueryStr() {
            return value ? "true" : "false";
        }
    }

    /** A whole query in the query language, run as a search of its own, e.g. (vm where name = 'web'). */
    public static class SubQueryExpression extends BooleanExpression {
        public final String query;

        public SubQueryExpression(String query) {
            this.query = query;
        }

        @Override
        public String toQueryStr() {
            return "(" + query + ")";
        }
    }

    /** An operator on the results of a sub query, e.g. exists (vm where name = 'web'). */
    public static class NestedQueryUnaryExpression extends BooleanExpression {
        public final String op;
        public final SubQueryExpression subQuery;

        public NestedQueryUnaryExpression(String op, SubQueryExpression subQuery) {
            this.op = op;
            this.subQuery = subQuery;
        }

        @Override
        public String toQueryStr() {
            return op + " " + subQuery.toQueryStr();
        }
    }

    /** A property compared with the results of a sub query, e.g. vm in (vm where name = 'web'). */
    public static class NestedQueryBinaryExpression extends BooleanExpression {
        public final VariableExpression variable;
        public final BinaryOp op;
        public final SubQueryExpression subQuery;

        public NestedQueryBinaryExpression(VariableExpression variable, BinaryOp op, SubQueryExpression subQuery) {
            this.variable = variable;
            this.op = op;
            this.subQuery = subQuery;
        }

        @Override
        public String toQueryStr() {
            return variable.toQueryStr() + " " + op.getText() + " " + subQuery.toQueryStr();
        }
    }

    /** A time property within a period: variable between lower and upper bound (ms since epoch). */
    public static class TimeRangeExpression extends BooleanExpression {
        public final VariableExpression variable;
        public final TimeRange op;

        public TimeRangeExpression(VariableExpression variable, TimeRange op) {
            this.variable = variable;
            this.op = op;
        }

        @Override
        public String toQueryStr() {
            return variable.toQueryStr() + " between " + op.lowerBound + " and " + op.upperBound;
        }
    }

    /** The object has an associated object of the type matching the filter. */
    public static class HasAssociatedObjectExpression extends BooleanExpression {
        public final String objectType;
        public final BooleanExpression filter;

        public HasAssociatedObjectExpression(String objectType, BooleanExpression filter) {
            this.objectType = objectType;
            this.filter = filter;
        }

        @Override
        public String toQueryStr() {
            return "has " + objectType + (filter == null ? "" : " where " + filter.toQueryStr());
        }
    }

    /** The object has an open event of the type. */
    public static class HasAssociatedEventExpression extends BooleanExpression {
        public final String eventType;

        public HasAssociatedEventExpression(String eventType) {
            this.eventType = eventType;
        }

        @Override
        public String toQueryStr() {
            return "has event " + eventType;
        }
    }

    /** Free text: the object's text holds every keyword. */
    public static class KeywordsExpression extends BooleanExpression {
        public final List<String> keywords;

        public KeywordsExpression(List<String> keywords) {
            this.keywords = keywords;
        }

        @Override
        public String toQueryStr() {
            return String.join(" ", keywords);
        }
    }

    /** The object lies in the container (folder, cluster, VPC ...) of the model key. */
    public static class ContainerIdClause extends BooleanExpression {
        public final String containerModelKey;

        public ContainerIdClause(String containerModelKey) {
            this.containerModelKey = containerModelKey;
        }

        @Override
        public String toQueryStr() {
            return "in container '" + containerModelKey + "'";
        }
    }

    /** The object is of the type (a name as in queries). */
    public static class OnObjectTypeExpression extends BooleanExpression {
        public final String objectType;

        public OnObjectTypeExpression(String objectType) {
            this.objectType = objectType;
        }

        @Override
        public String toQueryStr() {
            return "on " + objectType;
        }
    }
}
