/*
 * Turns a computed graph of groups and relations into table rows and pages. getFlowSearchQuery
 * picks the flow query either from a validated document id or from the request's scope. addToTable
 * drops relations that TableViewUtil.skipRelation rejects and formats each remaining relation's
 * aggregated metrics into a six-field row. It orders the rows with a heap-based sorter and appends
 * them to the caller's list. getPaginatedView wraps the whole list, or one slice of it, in a
 * single TableView. The request, timestamp and customer id are fixed at construction and shared by
 * every method.
 */
package com.pelvanix.programs.plan.table;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.RelationQueryHelper;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableProcessorHelper {
    final Logger logger = LoggerFactory.getLogger(getClass().getName());
    final long ts;
    final int cid;
    final QueryResultLoader queryResultLoader;
    final DataModel dataModel;
    final PolicyManager policyManager;
    private final ResourceManager resourceManager;
    GraphRequest request;

    /**
     * A PolicyManager load failure is logged and rethrown as a RuntimeException, so no helper
     * exists without a policy.
     */
    public TableProcessorHelper(ResourceManager resourceManager, GraphRequest request, long ts, int cid) {

        queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(),
                resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());

        dataModel = resourceManager.getDataModel();
        try {
            policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        } catch (Exception e) {
            logger.info("Failed to initialize Table Processor");
            throw new RuntimeException(e);
        }

        this.ts = ts;
        this.cid = cid;
        this.resourceManager = resourceManager;
        this.request = request;
    }

    /**
     * The result always holds exactly one TableView. For example, with 25 rows, startIndex 20 and
     * maxItemCount 10, endIndex is min(25, 30) = 25 and the page covers rows 20 to 24. A
     * startIndex past the row count, or a negative maxItemCount other than -1, makes subList
     * throw. The page is a subList view backed by tr, not a copy.
     */
    public List<TableView> getPaginatedView(ArrayList<TableView.Column> header, int startIndex, int maxItemCount, TimeTracker tracker, List<TableRow> tr){
        if (maxItemCount == -1) {
            return Arrays.asList(new TableView(header, tr, tracker, null));
        } else {
            int endIndex = Math.min(tr.size(), startIndex + maxItemCount);
            List<TableRow> page = tr.subList(startIndex, endIndex);
            return Arrays.asList(new TableView(header, page, tracker, null));
        }
    }


    Query getFlowSearchQuery(String extraFilter) {
        Query flowQuery;
        // The document-id path is taken only when an id is present and PlanUtils.validateDocId
        // accepts it; otherwise the query is built from the request scope. Both paths apply
        // extraFilter.
        if (request.getFetchFlowsDocumentId() != null && PlanUtils.validateDocId(request.getFetchFlowsDocumentId())) {
            flowQuery = PlanUtils.getFlowQueryForDocumentId(request, dataModel, queryResultLoader, extraFilter);
        } else {
            flowQuery = PlanUtils.getFlowQueryForScope(request, queryResultLoader, dataModel, logger, null, true,
                    extraFilter);
        }
        return flowQuery;
    }

    public void addToTable(Collection<Group> groups, Collection<Relation> relations, String showGroupsFor,
                           String orderByString, String extraFilters, List<TableRow> tr, TimeTracker tracker) {
        /* Add groups to map */
        tracker.start("table_add_groups");
        // The map is looked up below by each relation's endpoint ids; an id with no entry yields a
        // null group, which is still passed to skipRelation.
        Map<String, Group> groupMap = TableViewUtil.getGroupMap(groups);
        tracker.stop("table_add_groups");

        /* Filter skipped relations */
        Collection<Relation> filteredRelations = new ArrayList<>();
        tracker.start("table_filter_relations");
        for (Relation r : relations) {
            String fromId = r.fromId;
            String toId = r.toId;
            Group from = groupMap.get(fromId);
            Group to = groupMap.get(toId);
            if (TableViewUtil.skipRelation(from, to, showGroupsFor)) {
                continue;
            }
            filteredRelations.add(r);
        }
        tracker.stop("table_filter_relations");

        /* Heap init */
        int limit = filteredRelations.size();
        SortSpec.Dir dir = SortSpec.Dir.ASC;
        String column = null;

        // The format is "column:direction". For example, "sumOfBytes:DESC" gives column
        // "sumOfBytes" with DESC order. Any direction other than "desc" (case-insensitive) gives
        // ASC, and "a", "a:" or "a:b:c" fail checkArgument with IllegalArgumentException. With no
        // order string, a null column goes to getTableRowComparator.
        if (NullOrEmpty.isFalse(orderByString)) {
            String[] columnOrder = orderByString.split(":");
            Preconditions.checkArgument(columnOrder.length == 2, "Invalid orderBy string found.");
            column = columnOrder[0];
            dir = columnOrder[1].equalsIgnoreCase("desc") ? SortSpec.Dir.DESC : SortSpec.Dir.ASC;
        }

        Comparator<TableRow> comparator = TableViewUtil.getTableRowComparator(column);

        HeapBasedSorter<TableRow> sorter = new HeapBasedSorter<>(
                limit,
                dir,
                comparator);

        tracker.start("table_add_relations");
        /* Iterate relations and get displayName for entities, metrics and query to fetch related flows */
        for (Relation r : filteredRelations) {
            String fromId = r.fromId;
            String toId = r.toId;
            Group from = groupMap.get(fromId);
            Group to = groupMap.get(toId);

            // We create a directed edge from 'from' to 'to'
            logger.debug("Adding directed edge {} to {}", fromId, toId);
            // Builds the flow filter that links the two endpoint groups, shaped by whether the
            // request is flow-scoped.
            String queryExpression = RelationQueryHelper.buildFlowQueryExpression(from, to, request.isFlowScope(), dataModel);
            String relatedFlowsQueryy = getRelatedFlowsQuery(queryExpression, extraFilters);
            logger.debug("Relation {} Query {}", r.id, relatedFlowsQueryy);

            PropertyBag propertyBag = new PropertyBag();
            propertyBag.setProperty("query", relatedFlowsQueryy);

            // A metric missing from aggMetrics counts as 0.0, and intValue truncates the flow
            // count toward zero.
            int flowCount = r.aggMetrics.getOrDefault("relatedFlows", 0.0).intValue();
            double totalBytes = r.aggMetrics.getOrDefault("flow.totalBytes.delta.summation.bytes", 0.0).doubleValue();
            double allowedSessions = r.aggMetrics.getOrDefault("flow.allowedSessionCount.delta.summation.number", 0.0).doubleValue();
            double maxTrafficRate = r.aggMetrics.getOrDefault("flow.totalBytesRate.rate.average.bitsPerSecond", 0.0).doubleValue();

            String relatedFlows = String.valueOf(flowCount);
            // The "%.0f" format rounds to whole-number text with no decimals, for example 1234.6
            // becomes "1235". TableRow parses these values back with Long.parseLong and
            // Integer.parseInt. The traffic rate instead keeps Double.toString form, such as
            // "1.5E7".
            String sumOfBytes = String.format("%.0f", totalBytes);
            String maxOfTrafficRate = String.valueOf(maxTrafficRate);
            String countOfSessions = String.format("%.0f", allowedSessions);

            String fromDisplayName = TableViewUtil.getDisplayNameForGroup(from);
            String toDisplayName = TableViewUtil.getDisplayNameForGroup(to);

            // Only the flow-count cell carries the related-flows query in its property bag, and
            // only the two entity cells carry the group ids.
            sorter.add(new TableRow(
                    new TableField(fromDisplayName, "entity", fromId, null),
                    new TableField(toDisplayName, "entity", toId, null),
                    new TableField(relatedFlows, "metric", null, propertyBag),
                    new TableField(sumOfBytes, "metric", null, null),
                    new TableField(maxOfTrafficRate, "metric", null, null),
                    new TableField(countOfSessions, "metric", null, null)
            ));
        }
        // Rows are copied into the caller's list in the order the sorter iterates them.
        Iterables.addAll(tr, sorter);
        tracker.stop("table_add_relations");

        // This stops the "total" timer that TableProcessor.call started; call stops it again after
        // paging.
        tracker.stop("total");
    }


    /**
     * Joins the planning inclusion clause, any extra filters in parentheses, and the relation
     * expression with "and". For example, extraFilters "x" gives "(INCLUSION) and (x) and EXPR".
     * The query runs over the request's start and end time, sums total bytes grouped by
     * svcEp.name, and returns the query's toString. A null expression throws NullPointerException.
     */
    private String getRelatedFlowsQuery(String queryExpression, String extraFilters) {
        Preconditions.checkNotNull(queryExpression, "Query expression");
        final Query.TimeClause tc = new Query.TimeClause(request.getStart(), request.getEnd(), true);
        String stdClause = NullOrEmpty.isFalse(extraFilters) ? String.format("(%s) and (%s)", PlanConstants.PLANNING_INCLUSION_CLAUSE, extraFilters) : PlanConstants.PLANNING_INCLUSION_CLAUSE;
        Query query = new Query(ImmutableList.of("sum(flow.totalBytes.delta.summation.bytes)"), ImmutableList.of("svcEp.name"), ObjectType.FLOW_INFO, stdClause + " and " + queryExpression, tc, dataModel, queryResultLoader);
        return query.toString();
    }



}
