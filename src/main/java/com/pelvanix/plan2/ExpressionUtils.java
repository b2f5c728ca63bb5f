package com.pelvanix.plan2;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.parser.Expression.BooleanExpression;
import com.pelvanix.query.parser.Expression.ExistsExpression;
import com.pelvanix.query.parser.Expression.NotExpression;
import com.pelvanix.query.parser.Expression.VariableExpression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.runner.QueryPlanner;
import com.pelvanix.storage.flowstore.FlowConstants;

import java.util.List;

/**
 * Helpers for building query strings and boolean expressions used in plan filters.
 */
public final class ExpressionUtils {

    private ExpressionUtils() {}

    /**
     * Create boolean AND of a list of boolean expressions
     *
     * @param expressions list of expressions that comprise the AND,
     *                    must not be empty
     * @return a boolean AND that looks like (exp1) AND (exp2) ...
     */
    public static String and(List<String> expressions) {
        // Null or empty input throws IllegalArgumentException. Null entries are skipped, e.g.
        // ["a", null, "b"] gives "(a) and (b)", and [null] gives "()".
        Preconditions.checkArgument(NullOrEmpty.isFalse(expressions), "expressions needed");
        String join = Joiner.on(") and (").skipNulls().join(expressions);
        return "(" + join + ")";
    }

    /**
     * Create boolean OR of a list of boolean expressions
     *
     * @param expressions list of expressions that comprise the OR,
     *                    must not be empty
     * @return a boolean OR that looks like (exp1) OR (exp2) ...
     */
    public static String or(List<String> expressions) {
        // Same rules as and(): no empty list, null entries skipped.
        Preconditions.checkArgument(NullOrEmpty.isFalse(expressions), "expressions needed");
        String join = Joiner.on(") or (").skipNulls().join(expressions);
        return "(" + join + ")";
    }

    /**
     * Inverts the given boolean expression
     * If input expression is null, then the invert of "VM exists" is used as the base expression
     * to invert
     *
     * @param expression the expression to invert for member filtering
     * @param dataModel dataModel
     * @return an inverted expression of the input filter
     */
    public static BooleanExpression invert(BooleanExpression expression, DataModel dataModel) {
        BooleanExpression exp = null;
        if (expression == null) {
            // if there is no filter, then we want all vnics. So NOT(all VMs)
            exp = allVmExpression(dataModel);
        } else {
            exp = expression;
        }
        // pushNotPredicateDown moves the NOT toward the leaves. Its result is cast back to
        // BooleanExpression.
        return (BooleanExpression) QueryPlanner.pushNotPredicateDown(new NotExpression(exp));
    }

    /**
     * Create an exists clause of the given property
     *
     * @param prop the entire property, like physicalConnected.endpointIpEntities.modelKey
     * @param ot the starting ot
     * @param dataModel dm
     * @param exists when false, builds a not exists clause
     * @return exists boolean expression
     */
    public static BooleanExpression propExistsClause(String prop, ObjectType ot, DataModel dataModel,
            boolean exists) {
        VariableExpression var = var(prop, ot, dataModel);
        ExistsExpression existsExpr = new ExistsExpression(var);
        // A non-existence clause is built by wrapping the exists clause in NOT.
        return exists ? existsExpr : new NotExpression(existsExpr);
    }

    /**
     * Make a variable from the property
     *
     * @param prop the entire property, like physicalConnected.endpointIpEntities.modelKey
     * @param ot the starting ot
     * @param dataModel dm
     * @return the variable for the property full path
     */
    public static VariableExpression var(String prop, ObjectType ot, DataModel dataModel) {
        return ParserUtils.parseVariable(dataModel, ot, prop, true);
    }

    /**
     * @return a expression that filters for non-VM vNICs
     */
    public static BooleanExpression notVmExpression(DataModel dataModel) {
        // Passes the VM expression explicitly, giving the same result as invert(null, dataModel).
        return invert(allVmExpression(dataModel), dataModel);
    }

    /**
     * @return an expression that selects for all vnics that have a VM
     */
    private static ExistsExpression allVmExpression(DataModel dataModel) {
        // "Has a VM" means the VM modelKey variable exists.
        return new ExistsExpression(var("modelKey", ObjectType.VM, dataModel));
    }

    /**
     * Create BooleanExpression filter for isVNicToVNicVirtualFlow
     */
    static BooleanExpression virtualExpression(DataModel dataModel, boolean src) {
        // src selects the side. A flow is virtual on that side if it has either a VM or a
        // Kubernetes service.
        BooleanExpression vmExp = propExistsClause(
                FlowConstants.vmFullPath(src), ObjectType.FLOW_INFO, dataModel, true);

        BooleanExpression k8sServiceExp = propExistsClause(
                FlowConstants.k8sServiceFullPath(src), ObjectType.FLOW_INFO, dataModel, true);

        return QueryUtils.or(
                Lists.newArrayList(vmExp, k8sServiceExp));
    }
}
