/*
 * Builds flow-store query expressions that describe traffic from one group to another. Each
 * group's scoped membership filter is rewritten onto source-side or destination-side flow fields.
 * Extra clauses on virtual versus physical addresses, type tags and ports are then ANDed on
 * according to the kind of group. buildFlowQueryExpression joins the two sides as query text, and
 * the protocol variant ANDs a protocol clause onto that. typeTagClause is the shared building
 * block for the tag equality and inequality tests.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.model.core.PortRange;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.programs.plan.rules.OthersSubGroupUtil;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.storage.flowstore.FlowConstants;

import java.util.ArrayList;
import java.util.List;

public final class RelationQueryHelper {


    private RelationQueryHelper() {

    }


    /**
     * Defaults the group object type to MICRO_SEG_ENDPOINT.
     */
    public static String buildFlowQueryExpression(Group from, Group to, boolean flowScope, DataModel dataModel) {
        return buildFlowQueryExpression(from, to, flowScope, dataModel, ObjectType.MICRO_SEG_ENDPOINT);
    }

    public static String buildFlowQueryExpression(Group from, Group to, boolean flowScope, DataModel dataModel, ObjectType groupType) {
        Preconditions.checkNotNull(from, "from group");
        Preconditions.checkNotNull(to, "to group");
        Preconditions.checkNotNull(dataModel, "dataModel");
        Expression.BooleanExpression fromExp = buildGroupFlowExpression(from, true, flowScope, dataModel, groupType);
        Expression.BooleanExpression toExp = buildGroupFlowExpression(to, false, flowScope, dataModel, groupType);
        // The two sides are joined as query strings rather than as expression trees, so the result
        // is text that must be parsed later.
        return ExpressionUtils.and(Lists.newArrayList(fromExp.toQueryStr(), toExp.toQueryStr()));
    }

    public static String buildFlowProtocolQueryExpression(Group from, Group to, boolean flowScope, DataModel dataModel, Protocol protocol) {
        Preconditions.checkNotNull(from, "from group");
        Preconditions.checkNotNull(to, "to group");
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(protocol, "protocol");
        // Goes through the four-argument overload, so the field mapping always uses
        // MICRO_SEG_ENDPOINT whatever the groups are.
        String totalFlowExp =
                buildFlowQueryExpression(from, to, flowScope, dataModel);
        // The clause text is "Protocol = " followed by the protocol's toString value.
        String protocolExp = String.format("Protocol = %s", protocol.toString());
        return ExpressionUtils.and(Lists.newArrayList(totalFlowExp, protocolExp));
    }

    public static Expression.BooleanExpression buildGroupFlowExpression(Group group, boolean src, boolean flowScope, DataModel dataModel) {
        return buildGroupFlowExpression(group, src, flowScope, dataModel, ObjectType.MICRO_SEG_ENDPOINT);
    }

    public static Expression.BooleanExpression buildGroupFlowExpression(Group group, boolean src, boolean flowScope,
                                                                        DataModel dataModel, ObjectType groupOT) {
        // The group must have a withScope membership query; without one this lookup yields null
        // and the call throws. The expression may be parsed lazily here.
        Expression.BooleanExpression expression =
                group.membershipQueryMap.get(MembershipType.withScope).getExpression();
        // src picks source-side or destination-side flow field names, so one membership filter can
        // serve both ends of a flow.
        expression = FlowExpressionConverter.convert(expression, FlowConstants.getFieldMapping(groupOT, src, flowScope));
        // Branch order matters. isOthers is tested before the shared, DC and internet kinds, so an
        // others group that is also one of those gets only the others clauses. Internal groups
        // that are not others need no extra clause.
        if (group.isInternal() && !group.isOthers()) {
            return expression;
        } else if (group.isOthers()) {
            // Only one of the DC, internet or app-others clauses is added, in that order of
            // priority. An others group of none of these kinds keeps just the mapped filter, plus
            // a port clause if it is a subgroup.
            if (group.isDCPhysicalExpanded() || group.isDCVirtualExpanded()) {
                expression = addDCClause(expression, dataModel, group, src, false);
            } else if (group.isInternetExpanded()) {
                expression = addSrcOrDstInternetClause(expression, dataModel, src);
            } else if (group.isAppOthers()) {
                expression = addClauseForAppOthers(expression, dataModel, src);
            }
            if (OthersSubGroupUtil.isOthersSubGroup(group)) {
                expression = addOthersSubGroupClause(expression, group, dataModel);
            }

            return expression;
        } else if (group.isShared() && !group.isInternal()) {
            // A shared group that is not internal must carry the shared-service tag and must pass
            // the virtual or non-virtual address test that matches whether the group is physical.
            // For a DC physical group it must also carry that side's physical-IP tag.
            Expression.BooleanExpression virtualExpression = ExpressionUtils.virtualExpression(dataModel, src);
            List<Expression.BooleanExpression> expressionList = Lists.newArrayList(expression,
                    typeTagClause(dataModel, false, FlowTag
                            .TAG_SHARED_SERVICE.name()));
            if (group.isPhysical()) {
                expressionList.add(ExpressionUtils.invert(virtualExpression, dataModel));
            } else {
                expressionList.add(virtualExpression);
            }
            if (group.isDcPhysical()) {
                expressionList.add(typeTagClause(dataModel, false, (src ? FlowTag.TAG_SRC_IP_PHYSICAL
                        : FlowTag.TAG_DST_IP_PHYSICAL).name()));
            }
            return QueryUtils.and(expressionList);
        } else if (group.isDc()) {
            if (src) {
                return addDCClause(expression, dataModel, group, src, false);
            } else {
                return addDCClause(expression, dataModel, group, src, true);
            }
        } else if (group.isInternet()) {
            return addSrcOrDstInternetClause(expression, dataModel, src);
        } else if (group.isDCVirtualExpanded()) {
            return addDCClause(expression, dataModel, group, src, false);
        } else if (group.isDCPhysicalExpanded()) {
            return addDCClause(expression, dataModel, group, src, false);
        } else if (group.isInternetExpanded()) {
            return addSrcOrDstInternetClause(expression, dataModel, src);
        } else if (group.isAppExternal()) {
            return expression;
        } else {
            // Any group kind not matched above is rejected.
            throw new UnsupportedOperationException("Group " + group);
        }
    }

    /**
     * A single port gives port = start, for example port = 443. A range from 1000 to 2000 gives
     * port >= 1000 AND port <= 2000. Port numbers are written as string constants.
     */
    private static Expression.BooleanExpression addOthersSubGroupClause(Expression.BooleanExpression expression, Group group, DataModel dataModel) {
        PortRange portRange = OthersSubGroupUtil.getPortRange(group);
        Expression.BooleanExpression portExpr;
        if (portRange.getStart() == portRange.getEnd()) {
            portExpr = new Expression.BaseBinaryExpression(ExpressionUtils.var("port", ObjectType.FLOW_INFO, dataModel), Expression.BinaryOp.EQ,
                    new Expression.StringConstantExpression(Integer.toString(portRange.getStart()), false));
        } else {
            portExpr = new Expression.AndExpression(new Expression.BaseBinaryExpression(ExpressionUtils.var("port", ObjectType.FLOW_INFO, dataModel), Expression.BinaryOp.GE,
                    new Expression.StringConstantExpression(Integer.toString(portRange.getStart()), false)),
                    new Expression.BaseBinaryExpression(ExpressionUtils.var("port", ObjectType.FLOW_INFO, dataModel), Expression.BinaryOp.LE,
                            new Expression.StringConstantExpression(Integer.toString(portRange.getEnd()), false)));
        }
        return new Expression.AndExpression(expression, portExpr);
    }

    /**
     * Requires the flow to be neither internet-tagged on the given side nor tagged as shared
     * service.
     */
    private static Expression.BooleanExpression addClauseForAppOthers(Expression.BooleanExpression expression, DataModel dataModel, boolean src) {
        List<Expression.BooleanExpression> expressions = new ArrayList<>();
        expressions.add(expression);
        FlowTag tag = src
                ? FlowTag.TAG_SRC_IP_INTERNET
                : FlowTag.TAG_DST_IP_INTERNET;
        expressions.add(typeTagClause(dataModel, true, tag.name()));

        // TODO: For now, add check that flow is not because of shared service
        expressions.add(typeTagClause(dataModel, true, FlowTag
                .TAG_SHARED_SERVICE.name()));

        return QueryUtils.and(expressions);
    }

    /**
     * Every path puts at least two entries in the list, the original filter and the virtual test,
     * so the two-element minimum of QueryUtils.and always holds. Physical groups require the
     * inverse of the virtual test.
     */
    private static Expression.AndExpression addDCClause(Expression.BooleanExpression expression, DataModel dataModel, Group
            group, boolean src, boolean shared) {
        Expression.BooleanExpression virtualExpression = ExpressionUtils.virtualExpression(dataModel, src);
        List<Expression.BooleanExpression> expressionList = Lists.newArrayList(expression);
        if (group.isPhysical()) {
            expressionList.add(ExpressionUtils.invert(virtualExpression, dataModel));
        } else {
            expressionList.add(virtualExpression);
        }

        if (group.isDcPhysical()) {
            FlowTag tagToCheckForPhysical = src
                    ? FlowTag.TAG_SRC_IP_PHYSICAL
                    : FlowTag.TAG_DST_IP_PHYSICAL;
            expressionList.add(typeTagClause(dataModel, false, tagToCheckForPhysical.name()));
        }
        if (shared) {
            expressionList.add(typeTagClause(dataModel, true, FlowTag.TAG_SHARED_SERVICE.name()));
        }
        return QueryUtils.and(expressionList);
    }

    /**
     * Requires the internet type tag on the chosen side: the source-internet tag when src is true
     * and the destination-internet tag otherwise.
     */
    private static Expression.BooleanExpression addSrcOrDstInternetClause(Expression.BooleanExpression expression, DataModel
            dataModel, boolean src) {
        List<Expression.BooleanExpression> expressions = new ArrayList<>();
        expressions.add(expression);
        FlowTag tag = src
                ? FlowTag.TAG_SRC_IP_INTERNET
                : FlowTag.TAG_DST_IP_INTERNET;
        expressions.add(typeTagClause(dataModel, false, tag.name()));
        return QueryUtils.and(expressions);
    }

    /**
     * Compares the flow's typeTag field with the given tag name, using EQ normally and NEQ when
     * invert is true. For example, invert true with TAG_SHARED_SERVICE excludes shared-service
     * flows.
     */
    public static Expression.BooleanExpression typeTagClause(DataModel dataModel, boolean invert, String value) {
        Expression.VariableExpression typeVar = ExpressionUtils.var("typeTag", ObjectType.FLOW_INFO, dataModel);
        return new Expression.BaseBinaryExpression(typeVar,
                invert ? Expression.BinaryOp.NEQ : Expression.BinaryOp.EQ,
                new Expression.StringConstantExpression(value, true));

    }

}
