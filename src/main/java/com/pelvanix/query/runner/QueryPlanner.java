package com.pelvanix.query.runner;

import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BinaryOp;
import com.pelvanix.query.parser.Expression.ConstBooleanExpression;
import com.pelvanix.query.parser.Expression.ExistsExpression;
import com.pelvanix.query.parser.Expression.NotExpression;
import com.pelvanix.query.parser.Expression.OrExpression;

/** Rewrites filter expressions into forms that are cheaper to run. */
public final class QueryPlanner {

    private QueryPlanner() {
    }

    /**
     * Moves negations toward the leaves: not (a and b) becomes (not a) or (not b), not (a or b)
     * becomes (not a) and (not b), a double negation goes away, and a negated comparison, exists
     * or constant becomes its opposite (= and !=, in and not in, is set and is not set). A negation
     * of any other leaf stays in front of it.
     */
    public static Expression pushNotPredicateDown(Expression expression) {
        if (expression instanceof AndExpression) {
            AndExpression and = (AndExpression) expression;
            return new AndExpression(pushNotPredicateDown(and.left), pushNotPredicateDown(and.right));
        }
        if (expression instanceof OrExpression) {
            OrExpression or = (OrExpression) expression;
            return new OrExpression(pushNotPredicateDown(or.left), pushNotPredicateDown(or.right));
        }
        if (!(expression instanceof NotExpression)) {
            return expression;
        }
        Expression inner = ((NotExpression) expression).inverted;
        if (inner instanceof NotExpression) {
            return pushNotPredicateDown(((NotExpression) inner).inverted);
        }
        if (inner instanceof AndExpression) {
            AndExpression and = (AndExpression) inner;
            return new OrExpression(pushNotPredicateDown(new NotExpression(and.left)),
                    pushNotPredicateDown(new NotExpression(and.right)));
        }
        if (inner instanceof OrExpression) {
            OrExpression or = (OrExpression) inner;
            return new AndExpression(pushNotPredicateDown(new NotExpression(or.left)),
                    pushNotPredicateDown(new NotExpression(or.right)));
        }
        if (inner instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) inner;
            return new ExistsExpression(exists.variable, !exists.checkValue);
        }
        if (inner instanceof ConstBooleanExpression) {
            return new ConstBooleanExpression(!((ConstBooleanExpression) inner).value);
        }
        if (inner instanceof BaseBinaryExpression) {
            BaseBinaryExpression binary = (BaseBinaryExpression) inner;
            BinaryOp negated = negate(binary.op);
            if (negated != null) {
                return new BaseBinaryExpression(binary.variable, negated, binary.value);
            }
        }
        return expression;
    }

    /** @return the operator true exactly where op is false, or null when there is none */
    private static BinaryOp negate(BinaryOp op) {
        switch (op) {
            case EQ:
                return BinaryOp.NEQ;
            case NEQ:
                return BinaryOp.EQ;
            case IN:
                return BinaryOp.NOT_IN;
            case NOT_IN:
                return BinaryOp.IN;
            case EQ_MATCH_CASE:
                return BinaryOp.NEQ_MATCH_CASE;
            case NEQ_MATCH_CASE:
                return BinaryOp.EQ_MATCH_CASE;
            default:
                // < and >= differ on objects without the property, so they keep their negation
                return null;
        }
    }
}
