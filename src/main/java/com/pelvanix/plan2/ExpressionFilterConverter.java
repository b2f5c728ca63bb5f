/*
 * Turns a parsed boolean query expression into an in-memory filter over flow-store documents. The
 * static convert checks its arguments and hands the tree to FilterConverter, which walks it
 * through the visitor hooks of BooleanExpressionConverter. AND, OR and NOT recurse into their
 * operands; comparisons and exists checks become DocumentComparatorFilter leaves on the mapped
 * document field; constant booleans become constant filters. Nested queries, sub-queries, time
 * ranges, keywords, object-type, container-id and association clauses throw
 * UnsupportedOperationException, so an expression containing any of them fails during conversion
 * rather than while documents are being evaluated. Every variable in the expression needs an entry
 * in the FieldMapping.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.pelvanix.programs.search.ComparatorFilter;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters;
import com.pelvanix.query.parser.BooleanExpressionConverter;
import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BinaryOp;
import com.pelvanix.query.parser.Expression.BooleanExpression;
import com.pelvanix.query.parser.Expression.ConstBooleanExpression;
import com.pelvanix.query.parser.Expression.ConstantExpression;
import com.pelvanix.query.parser.Expression.ContainerIdClause;
import com.pelvanix.query.parser.Expression.ExistsExpression;
import com.pelvanix.query.parser.Expression.HasAssociatedEventExpression;
import com.pelvanix.query.parser.Expression.HasAssociatedObjectExpression;
import com.pelvanix.query.parser.Expression.KeywordsExpression;
import com.pelvanix.query.parser.Expression.NestedQueryBinaryExpression;
import com.pelvanix.query.parser.Expression.NestedQueryUnaryExpression;
import com.pelvanix.query.parser.Expression.NotExpression;
import com.pelvanix.query.parser.Expression.OnObjectTypeExpression;
import com.pelvanix.query.parser.Expression.OrExpression;
import com.pelvanix.query.parser.Expression.SubQueryExpression;
import com.pelvanix.query.parser.Expression.TimeRangeExpression;
import com.pelvanix.query.parser.Expression.VariableExpression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.storage.flowstore.Document;

public final class ExpressionFilterConverter {

    private ExpressionFilterConverter() {}

    /**
     * Convert to a document filter
     *
     * @param expression filter expression as a boolean clause
     * @param fieldMapping mapping from expression var to flow store field
     * @return associated document filter
     */
    public static Filter<Document, Boolean> convert(BooleanExpression expression,
                                                   QueryUtils.FieldMapping fieldMapping) {
        Preconditions.checkNotNull(expression, "expression");
        Preconditions.checkNotNull(fieldMapping, "fieldMapping");

        // A new converter is made per call and holds only the mapping, so calls do not share
        // state.
        FilterConverter converter = new FilterConverter(fieldMapping);
        return converter.convert(expression);
    }

    /**
     * Boolean converter with overrides to expression boolean visitor
     */
    public static class FilterConverter extends BooleanExpressionConverter<Filter<Document, Boolean>> {

        private final QueryUtils.FieldMapping fieldMapping;

        public FilterConverter(QueryUtils.FieldMapping fieldMapping) {
            // The public constructor repeats the null check because it can be called directly,
            // without going through convert.
            Preconditions.checkNotNull(fieldMapping, "field mapping");
            this.fieldMapping = fieldMapping;
        }

        /**
         * This override and the other throwing overrides below stop the whole conversion at the
         * first unsupported clause found anywhere in the tree, including one nested under an AND
         * or OR.
         */
        @Override
        protected Filter<Document, Boolean> convertNestedQueryUnaryExpression(NestedQueryUnaryExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertNestedQueryBinaryExpression(NestedQueryBinaryExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertSubQueryExpression(SubQueryExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertTimeRangeExpression(TimeRangeExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertHasAssociatedObjectExpression(HasAssociatedObjectExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertKeywordsExpression(KeywordsExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertExistsExpression(ExistsExpression e) {

            // A plain exists becomes a not-equal-to-null comparison on the mapped field.
            Filters.DocumentComparatorFilter notNull = new Filters.DocumentComparatorFilter(
                    convertVar(e.variable), ComparatorFilter.Operator.NEQ, null
            );

            // With checkValue set, the field must also differ from the type-specific null value
            // from getNullValue, and the two comparisons are combined with AND.
            if (e.checkValue) {
                Filters.DocumentComparatorFilter notNullValue = new Filters.DocumentComparatorFilter(
                    convertVar(e.variable), ComparatorFilter.Operator.NEQ, e.getNullValue()
                );
                return new Filters.AndDocumentBoolFilter(notNull, notNullValue);
            }
            else {
                return notNull;
            }
        }

        @Override
        protected Filter<Document, Boolean> convertContainerIdClause(ContainerIdClause e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertOnObjectTypeExpression(OnObjectTypeExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertHasAssociatedEventExpression(HasAssociatedEventExpression e) {
            throw new UnsupportedOperationException("not supported for filter");
        }

        @Override
        protected Filter<Document, Boolean> convertBaseBinaryExpr(BaseBinaryExpression e) {
            // For example, a variable IN a list of a and b becomes a MEMBER_OF comparison between
            // the mapped field and the values extracted from the list constant.
            return new Filters.DocumentComparatorFilter(convertVar(e.variable), convertOp(e.op), convertVal(e.value));
        }

        private Object convertVal(ConstantExpression value) {
            // Unwraps the constant expression into the plain value or values the comparator
            // compares against.
            return ParserUtils.extractValues(value);
        }

        private ComparatorFilter.Operator convertOp(BinaryOp op) {
            // The MATCH_CASE variants map onto the same EQ and NEQ as the plain operators; any
            // operator not listed here throws a RuntimeException that names it.
            switch (op) {
                case EQ:
                    return ComparatorFilter.Operator.EQ;
                case NEQ:
                    return ComparatorFilter.Operator.NEQ;
                case IN:
                    return ComparatorFilter.Operator.MEMBER_OF;
                case NOT_IN:
                    return ComparatorFilter.Operator.NOT_MEMBER_OF;
                case EQ_MATCH_CASE:
                    return ComparatorFilter.Operator.EQ;
                case NEQ_MATCH_CASE:
                    return ComparatorFilter.Operator.NEQ;
                default:
                    throw new RuntimeException("Unsupported operator " + op.name());
            }
        }

        private String convertVar(VariableExpression variable) {

            // Looks up the variable's full path in the mapping; a path with no entry fails here
            // with a NullPointerException whose message names that path.
            String field = fieldMapping.get(variable.getFullPath());
            Preconditions.checkNotNull(field, "%s mapping missing", variable.getFullPath());
            return field;
        }

        @Override
        protected Filter<Document, Boolean> convertNotExpr(NotExpression e) {
            // The operand is converted first and the resulting filter is inverted by FilterUtils.
            return FilterUtils.invert(convert(e.inverted));
        }

        @Override
        protected Filter<Document, Boolean> convertAndExpr(AndExpression e) {
            // Each side goes back through convert, so nested ANDs and ORs build a filter tree of
            // the same shape as the expression.
            return new Filters.AndDocumentBoolFilter(convert(e.left), convert(e.right));
        }

        @Override
        protected Filter<Document, Boolean> convertOrExpr(OrExpression e) {
            return new Filters.OrDocumentBoolFilter(convert(e.left), convert(e.right));
        }

        @Override
        protected Filter<Document, Boolean> convertConstBooleanExpression(ConstBooleanExpression e) {
            // A constant expression maps to a filter that returns the same value for every
            // document.
            return e.value ? new Filters.ConstantFilter(true) : new Filters.ConstantFilter(false);
        }
    }

}
