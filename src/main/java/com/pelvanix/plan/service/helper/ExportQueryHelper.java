/*
 * Builds query-language filter expressions that restrict a query to a given set of model keys.
 * There is one builder per target: VMs, pods by their services, endpoint IP entities without
 * numbered network interfaces, vNICs by their VM, and switch ports. Each builder resolves a
 * property path against the data model held by the ResourceManager, wraps every key as a string
 * constant, and joins the two with an IN operator. runQueryForLargeFilter parses a query text and
 * then replaces its parsed filter with one of these prebuilt expressions, so the key list is
 * attached as an expression object rather than written into the query text.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression.AndExpression;
import com.pelvanix.query.parser.Expression.BaseBinaryExpression;
import com.pelvanix.query.parser.Expression.BinaryOp;
import com.pelvanix.query.parser.Expression.BooleanExpression;
import com.pelvanix.query.parser.Expression.ConstantExpression;
import com.pelvanix.query.parser.Expression.ExistsExpression;
import com.pelvanix.query.parser.Expression.ListConstantExpression;
import com.pelvanix.query.parser.Expression.NotExpression;
import com.pelvanix.query.parser.Expression.StringConstantExpression;
import com.pelvanix.query.parser.Expression.VariableExpression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportQueryHelper {
    public static final Logger logger = LoggerFactory.getLogger(ExportQueryHelper.class);

    /**
     * Property path used by the builders that match on an object's own model key rather than on a
     * referenced object's key.
     */
    private static final String MK = "modelKey";

    /**
     * Generate expression of entity/object IN [mks]
     *
     * @param mks The objects to be included
     * @param resourceManager ResourceManager
     * @return The constructed expression
     */
    public static BaseBinaryExpression getVmMkInExpression(Set<String> mks, ResourceManager resourceManager) {
        // The resolved variable is the left side of the IN; the final false is passed unchanged to
        // parseVariable, whereas ExpressionUtils.var passes true in the same position.
        VariableExpression entityVar = ParserUtils.parseVariable(resourceManager.getDataModel(),
                ObjectType.GENERIC_VM, MK, false);
        // An empty set is not rejected and produces an IN over an empty list constant; for
        // example, keys a and b produce modelKey IN a two-element list.
        List<ConstantExpression> mkValues = convertStringToConstantExpression(mks);
        ConstantExpression mkLIstExp = new ListConstantExpression(mkValues);

        return new BaseBinaryExpression(entityVar, BinaryOp.IN, mkLIstExp);
    }

    /**
     * Generate expression of pod services.modelKey IN [mks]
     *
     * @param mks The K8S services whose pods are included
     * @param resourceManager ResourceManager
     * @return The constructed expression
     */
    public static BaseBinaryExpression getK8SInExpressionForPodCount(Set<String> mks, ResourceManager resourceManager) {
        // The path runs through the pod's services reference, so a pod matches when one of its
        // services has a key in the set; the filter selects pods, not the services themselves.
        VariableExpression entityVar = ParserUtils.parseVariable(resourceManager.getDataModel(),
                ObjectType.KUBERNETES_POD, "services.modelKey", false);

        List<ConstantExpression> mkValues = convertStringToConstantExpression(mks);
        ConstantExpression mkLIstExp = new ListConstantExpression(mkValues);
        BaseBinaryExpression exp = new BaseBinaryExpression(entityVar, BinaryOp.IN, mkLIstExp);
        return exp;
    }

    /**
     * Generate expression of (modelKey IN [mks] And numberedNetworkInterfaces is not exist)
     *
     * @param mks The endpoints to be included
     * @param resourceManager ResourceManager
     * @return The constructed expression
     */
    public static AndExpression getPhysicalIpInExpression(Set<String> mks, ResourceManager resourceManager) {
        VariableExpression entityVar = ParserUtils.parseVariable(resourceManager.getDataModel(),
                ObjectType.ENDPOINT_IP_ENTITY, MK, false);

        List<ConstantExpression> mkValues = convertStringToConstantExpression(mks);
        ListConstantExpression mksListExp = new ListConstantExpression(mkValues);
        // This IN clause is only the first half of the result; the second half is added below.
        BaseBinaryExpression mkLIstExp = new BaseBinaryExpression(entityVar, BinaryOp.IN, mksListExp);

        VariableExpression physicalVar = ParserUtils.parseVariable(
                resourceManager.getDataModel(), ObjectType.ENDPOINT_IP_ENTITY, "numberedNetworkInterfaces", false);
        // The exists check on numberedNetworkInterfaces is negated below, so only IP entities
        // lacking that property pass.
        BooleanExpression protectionExp = new ExistsExpression(physicalVar, false);
        NotExpression notNNI = new NotExpression(protectionExp);

        // Both conditions must hold: an IP entity whose key is listed but which has numbered
        // network interfaces is excluded.
        AndExpression expr = new AndExpression(mkLIstExp, notNNI);
        return expr;
    }

    /**
     * Generate expression of vnic ON [vm.modelKey IN {set of VM mks}]
     *
     * @param vmKeys to be included
     * @param resourceManager ResourceManager
     * @return The constructed expression
     */
    public static BooleanExpression getVnicVMsExp(Set<String> vmKeys, ResourceManager resourceManager) {
        // Matching on vm.modelKey of the VNIC type selects the vNICs attached to the listed VMs,
        // not the VMs themselves.
        VariableExpression var = ParserUtils.parseVariable(
                resourceManager.getDataModel(), ObjectType.VNIC, "vm.modelKey", false);

        // Builds the same constant list as convertStringToConstantExpression, one
        // StringConstantExpression per key with the true flag.
        List<ConstantExpression> stringExpressions = Lists.newArrayList();
        for (String val : vmKeys) {
            stringExpressions.add(new StringConstantExpression(val, true));
        }
        BooleanExpression expr = new BaseBinaryExpression(var, BinaryOp.IN, new ListConstantExpression(stringExpressions));
        return expr;
    }

    /**
     * Generate expression of bundledSwitchPorts ON [modelKey IN {portMks}]
     *
     * @param mks to be included
     * @param resourceManager ResourceManager
     * @return The constructed expression
     */
    public static BooleanExpression getPortExp(Set<String> mks, ResourceManager resourceManager) {
        // The single object type covers both bundled switch ports and plain switch ports, so one
        // IN clause matches keys of either kind.
        VariableExpression var = ParserUtils.parseVariable(
                resourceManager.getDataModel(), ObjectType.BUNDLED_SWITCH_PORT_AND_SWITCH_PORT, MK, false);
        List<ConstantExpression> portMkValues = convertStringToConstantExpression(mks);
        ConstantExpression portListExp = new ListConstantExpression(portMkValues);
        BooleanExpression expr = new BaseBinaryExpression(var, BinaryOp.IN, portListExp);
        return expr;
    }

    /**
     * Wraps each value, in iteration order, as a StringConstantExpression with the true flag, and
     * returns a new mutable list that is empty for empty input; it takes an Iterable so both sets
     * and lists can be passed.
     */
    public static List<ConstantExpression> convertStringToConstantExpression(Iterable<String> values) {
        List<ConstantExpression> stringExpressions = Lists.newArrayList();
        for (String val : values) {
            stringExpressions.add(new StringConstantExpression(val, true));
        }
        return stringExpressions;
    }

    public static ListenableFuture<SearchUtils.QueryResult> runQueryForLargeFilter(int customerId,
            String query, BooleanExpression filter, ResourceManager resourceManager, SearchUtils searchUtils) throws Exception {

        // A filter-only context in UTC, marked as a programmatic rather than user-issued query;
        // the same context is passed to both the parser and the query run so they agree.
        QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        // The loader gets the search client, metric store, config store, data model and schema
        // from the resource manager for the parser to use.
        QueryResultLoader queryResultLoader = new QueryResultLoader(
                resourceManager.getEsClient(),
                resourceManager.getMetricStore(),
                resourceManager.getConfigStore(),
                resourceManager.getDataModel(),
                resourceManager.getSchema());

        QueryParser parser = new QueryParser(query, resourceManager.getDataModel(), queryResultLoader, context);
        // interpret must run first; the filter fields are overwritten only afterwards, otherwise
        // the parse would replace the supplied filter with whatever the query text contained.
        QuerySemantics semantics = parser.interpret();
        semantics.filter = filter;
        // filterString is kept in step with filter so that anything reading the string form sees
        // the substituted expression rather than the parsed one.
        semantics.filterString = filter.toQueryStr();
        ListenableFuture<SearchUtils.QueryResult> result =
                searchUtils.getQueryResult(customerId, semantics, 0, -1, null, context);
        return result;
    }
}
