/*
 * Maps each node of a parsed query's boolean expression tree to a value of type T by dispatching
 * on the node's runtime class. A subclass chooses T and supplies one conversion for each of the
 * fifteen kinds. convert is the one entry point: a tree is walked when the subclass's conversions
 * for nodes with children call back into it. The dispatcher itself holds no fields, so any state
 * shared across a walk lives in the subclass.
 */
package com.pelvanix.query.parser;

import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BooleanExpression;
import com.pelvanix.query.parser.Expression.ConstBooleanExpression;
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

/**
 * Turns a boolean expression tree into something else, one kind of node at a time: convert()
 * calls the method of the node's kind, and the methods of and, or and not call convert() on their
 * children.
 *
 * @param <T> what an expression turns into
 */
public abstract class BooleanExpressionConverter<T> {

    /**
     * Checks run top to bottom and the first instanceof match wins. A node whose class extends
     * more than one of these kinds goes to the earliest branch, so reordering branches can
     * silently change which conversion handles it. A new expression kind needs both a branch here
     * and an abstract method below.
     */
    public T convert(BooleanExpression e) {
        // And, or and not come before the general binary case. If any of them is a subclass of
        // BaseBinaryExpression, moving this branch below it would send those nodes to
        // convertBaseBinaryExpr instead.
        if (e instanceof AndExpression) {
            return convertAndExpr((AndExpression) e);
        } else if (e instanceof OrExpression) {
            return convertOrExpr((OrExpression) e);
        } else if (e instanceof NotExpression) {
            return convertNotExpr((NotExpression) e);
        } else if (e instanceof BaseBinaryExpression) {
            return convertBaseBinaryExpr((BaseBinaryExpression) e);
        } else if (e instanceof ExistsExpression) {
            return convertExistsExpression((ExistsExpression) e);
        } else if (e instanceof ConstBooleanExpression) {
            return convertConstBooleanExpression((ConstBooleanExpression) e);
        } else if (e instanceof TimeRangeExpression) {
            return convertTimeRangeExpression((TimeRangeExpression) e);
        } else if (e instanceof NestedQueryUnaryExpression) {
            return convertNestedQueryUnaryExpression((NestedQueryUnaryExpression) e);
        } else if (e instanceof NestedQueryBinaryExpression) {
            return convertNestedQueryBinaryExpression((NestedQueryBinaryExpression) e);
        } else if (e instanceof SubQueryExpression) {
            return convertSubQueryExpression((SubQueryExpression) e);
        } else if (e instanceof HasAssociatedObjectExpression) {
            return convertHasAssociatedObjectExpression((HasAssociatedObjectExpression) e);
        } else if (e instanceof HasAssociatedEventExpression) {
            return convertHasAssociatedEventExpression((HasAssociatedEventExpression) e);
        } else if (e instanceof KeywordsExpression) {
            return convertKeywordsExpression((KeywordsExpression) e);
        } else if (e instanceof ContainerIdClause) {
            return convertContainerIdClause((ContainerIdClause) e);
        } else if (e instanceof OnObjectTypeExpression) {
            return convertOnObjectTypeExpression((OnObjectTypeExpression) e);
        }
        // Reached when no branch matches, including for null: a null node fails every instanceof
        // test, and e.getClass() then throws NullPointerException instead of this exception.
        throw new IllegalArgumentException("Unknown kind of expression " + e.getClass().getName());
    }

    protected abstract T convertNestedQueryUnaryExpression(NestedQueryUnaryExpression e);

    protected abstract T convertNestedQueryBinaryExpression(NestedQueryBinaryExpression e);

    protected abstract T convertSubQueryExpression(SubQueryExpression e);

    protected abstract T convertTimeRangeExpression(TimeRangeExpression e);

    protected abstract T convertHasAssociatedObjectExpression(HasAssociatedObjectExpression e);

    protected abstract T convertKeywordsExpression(KeywordsExpression e);

    protected abstract T convertExistsExpression(ExistsExpression e);

    protected abstract T convertContainerIdClause(ContainerIdClause e);

    protected abstract T convertOnObjectTypeExpression(OnObjectTypeExpression e);

    protected abstract T convertHasAssociatedEventExpression(HasAssociatedEventExpression e);

    protected abstract T convertBaseBinaryExpr(BaseBinaryExpression e);

    /**
     * An implementation gets the negated child's result by calling convert on it, so a
     * NotExpression wrapping an AndExpression runs convertNotExpr and then convertAndExpr.
     */
    protected abstract T convertNotExpr(NotExpression e);

    protected abstract T convertAndExpr(AndExpression e);

    protected abstract T convertOrExpr(OrExpression e);

    /**
     * Constant true or false nodes have no children, so this conversion ends the recursion and
     * does not need to call convert.
     */
    protected abstract T convertConstBooleanExpression(ConstBooleanExpression e);
}
