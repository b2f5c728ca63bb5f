/*
 * Rewrites a boolean query expression, replacing each variable path with a field name from a
 * caller-supplied map while keeping operators, values and tree shape. The static convert checks
 * both arguments and passes the tree to an inner converter built on BooleanExpressionConverter. In
 * that converter, And, Or and Not nodes recurse through convert, while comparison, exists and
 * time-range nodes rename their variable. Constant nodes pass through unchanged. Any other kind of
 * node handled here, such as nested queries, sub-queries, keywords or associations, aborts the
 * conversion with UnsupportedOperationException.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.pelvanix.query.parser.BooleanExpressionConverter;
import com.pelvanix.query.parser.Expression;

import java.util.HashMap;
import java.util.Map;

public final class FlowExpressionConverter {
    private FlowExpressionConverter() {}

    public static Expression.BooleanExpression convert(Expression.BooleanExpression expression, Map<String, String> fieldMapping) {
        Preconditions.checkNotNull(expression, "expression");
        Preconditions.checkNotNull(fieldMapping, "fieldMapping");
        // A fresh converter per call holds its own copy of the mapping entries.
        FlowExpressionConverterImpl converter = new FlowExpressionConverterImpl(fieldMapping);
        return converter.convert(expression);
    }

    public static class FlowExpressionConverterImpl extends BooleanExpressionConverter<Expression.BooleanExpression> {
        /**
         * Filled by putAll in the constructor, so later changes to the caller's map do not reach a
         * converter that already exists.
         */
        private final Map<String, String> fieldMapping = new HashMap<>();

        public FlowExpressionConverterImpl(Map<String, String> fieldMapping) {
            // A null map leaves this empty, so the first variable lookup in convertVar fails; the
            // static entry point rejects null before getting here.
            if (fieldMapping != null) {
                this.fieldMapping.putAll(fieldMapping);
            }
        }

        @Override
        protected Expression.BooleanExpression convertNestedQueryUnaryExpression(Expression.NestedQueryUnaryExpression e) {
            // Reaching a node of this kind aborts conversion of the whole tree; each other
            // override that throws behaves the same way.
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertNestedQueryBinaryExpression(Expression.NestedQueryBinaryExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertSubQueryExpression(Expression.SubQueryExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertTimeRangeExpression(Expression.TimeRangeExpression e) {
            // The operator is kept and only the variable is renamed.
            return new Expression.TimeRangeExpression(convertVar(e.variable), e.op);
        }

        @Override
        protected Expression.BooleanExpression convertHasAssociatedObjectExpression(Expression.HasAssociatedObjectExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertKeywordsExpression(Expression.KeywordsExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertExistsExpression(Expression.ExistsExpression e) {
            // checkValue is carried over unchanged.
            return new Expression.ExistsExpression(convertVar(e.variable), e.checkValue);
        }

        @Override
        protected Expression.BooleanExpression convertContainerIdClause(Expression.ContainerIdClause e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertOnObjectTypeExpression(Expression.OnObjectTypeExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertHasAssociatedEventExpression(Expression.HasAssociatedEventExpression e) {
            throw new UnsupportedOperationException("not valid");
        }

        @Override
        protected Expression.BooleanExpression convertBaseBinaryExpr(Expression.BaseBinaryExpression e) {
            // Operator and value are copied as they are; for example, a comparison on path x with
            // value 5 becomes the same comparison, with value 5, on the field fieldMapping.get(x).
            return new Expression.BaseBinaryExpression(convertVar(e.variable), e.op, e.value);
        }

        private Expression.VariableExpression convertVar(Expression.VariableExpression variable) {
            // Keys must be full paths. A path with no entry makes Guava's checkNotNull throw
            // NullPointerException naming that path, which ends the conversion.
            String field = fieldMapping.get(variable.getFullPath());
            Preconditions.checkNotNull(field, "[%s] mapping missing", variable.getFullPath());
            return new Expression.VariableExpression(field);
        }

        @Override
        protected Expression.BooleanExpression convertNotExpr(Expression.NotExpression e) {
            // Recursing through convert renames every leaf under the negation as well.
            return new Expression.NotExpression(convert(e.inverted));
        }

        @Override
        protected Expression.BooleanExpression convertAndExpr(Expression.AndExpression e) {
            return new Expression.AndExpression(convert(e.left), convert(e.right));
        }

        @Override
        protected Expression.BooleanExpression convertOrExpr(Expression.OrExpression e) {
            return new Expression.OrExpression(convert(e.left), convert(e.right));
        }

        @Override
        protected Expression.BooleanExpression convertConstBooleanExpression(Expression.ConstBooleanExpression e) {
            // Returned as is, since it holds no variable to rename.
            return e;
        }
    }
}
