/*
 * Checks QueryPlanner.pushNotPredicateDown, which moves a negation toward the leaves of a filter
 * tree. By De Morgan, not (a and b) becomes (not a) or (not b), with each leaf negated in its own
 * form. Two negations cancel, while a lone ordering comparison keeps its not.
 */
package com.pelvanix.query.runner;

import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BinaryOp;
import com.pelvanix.query.parser.Expression.ExistsExpression;
import com.pelvanix.query.parser.Expression.NotExpression;
import com.pelvanix.query.parser.Expression.StringConstantExpression;
import com.pelvanix.query.parser.Expression.VariableExpression;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QueryPlannerTest {

    @Test
    public void negationOfAConjunctionReachesTheLeaves() {
        Expression name = new BaseBinaryExpression(new VariableExpression("name"), BinaryOp.EQ,
                new StringConstantExpression("web"));
        Expression ip = new ExistsExpression(new VariableExpression("ipAddress"));
        Expression pushed = QueryPlanner.pushNotPredicateDown(new NotExpression(new AndExpression(name, ip)));
        // Equality turns into != and an existence test turns into 'is not set'.
        assertEquals("(name != 'web') or (ipAddress is not set)", pushed.toQueryStr());
    }

    @Test
    public void doubleNegationAndOrderingComparisons() {
        Expression size = new BaseBinaryExpression(new VariableExpression("size"), BinaryOp.LT,
                new StringConstantExpression("3", false));
        assertEquals("size < 3",
                QueryPlanner.pushNotPredicateDown(new NotExpression(new NotExpression(size))).toQueryStr());
        // Less-than is not flipped to >=, so the not stays wrapped around it.
        assertEquals("not (size < 3)", QueryPlanner.pushNotPredicateDown(new NotExpression(size)).toQueryStr());
    }
}
