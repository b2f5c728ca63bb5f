/*
 * Builds a paged flow table for the entities in mks. call() reads the paging, ordering and filter
 * options from the query parameters, derives a graph request and a flow query, and passes the
 * graph build to the compute grid through getGraph. getGraph packs everything into a
 * PlanGridRequest, runs a TableGridTask, waits for the combined result and turns an error status
 * into a specific exception by matching its message. The returned groups and relations are then
 * flattened into rows and cut into pages by TableProcessorHelper. The request field is shared
 * state: call() sets it, and getGraph then reads its start and end.
 */
package com.pelvanix.programs.plan.table;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.computegrid.ComputeGrid;
import com.pelvanix.components.computegrid.ComputeTask;
import com.pelvanix.components.computegrid.ComputeTaskFuture;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.plan.FlowFilters;
import com.pelvanix.plan.MultiValue;
import com.pelvanix.plan.PlanGridRequest;
import com.pelvanix.plan.PlanOut;
import com.pelvanix.plan.Status;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.topology.ResourceNotAvailableException;
import com.pelvanix.plan2.topology.TooManyElementsException;
import com.pelvanix.progress.TaskProgressResponse;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listing processor on the grid.
 *  Generate graph in the subtask and get table rows 
 *    
 */
public class DistributedTableProcessor implements Callable<List<TableView>> {

    final Logger logger = LoggerFactory.getLogger(getClass().getName());
    final MultivaluedMap<String, String> queryParams;
    final long ts;
    final int cid;
    final List<String> mks;
    final QueryResultLoader queryResultLoader;
    final DataModel dataModel;
    final PolicyManager policyManager;
    private final ResourceManager resourceManager;
    /**
     * Assigned in call() just before getGraph runs, so getGraph depends on call() having set it
     * first.
     */
    GraphRequest request;
    final ComputeGrid computeGrid;

    
    /**
     * All stores come from the one resource manager, so the loader, data model and policy manager
     * see the same configuration.
     */
    public DistributedTableProcessor(ResourceManager resourceManager, MultivaluedMap<String, String> queryParams,
                                     ComputeGrid computeGrid, List<String> mks, long ts, int cid) {
        this.queryResultLoader =
            new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(),
                                  resourceManager.getConfigStore(), resourceManager.getDataModel(),
                                  resourceManager.getSchema());
        this.dataModel = resourceManager.getDataModel();
        // A failure to load the policies is wrapped in a RuntimeException, so construction fails
        // instead of leaving policyManager unset.
        try {
            this.policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        } catch (Exception e) {
            logger.info("Failed to initialize Table Processor");
            throw new RuntimeException(e);
        }
        this.ts = ts;
        this.cid = cid;
        this.mks = mks;
        this.queryParams = queryParams;
        this.resourceManager = resourceManager;
        this.computeGrid = computeGrid;
    }

    // process flow table request
    @Override
    public List<TableView> call() throws Exception {
    	
    	TimeTracker tracker = new TimeTracker();
        tracker.start("total");
        List<TableRow> tr = new ArrayList<>();
        
        // Each option uses only the first value of its parameter. When a parameter is absent or
        // empty the defaults apply: no extra filter, "None" for groups, no ordering, start index 0
        // and a max item count of -1.
        String extraFilter = NullOrEmpty.isFalse(queryParams.get("extraFilters")) ?
                queryParams.get("extraFilters").get(0) : null;
        String showGroupsFor = NullOrEmpty.isFalse(queryParams.get("showGroupsFor")) ?
                queryParams.get("showGroupsFor").get(0) : "None";
        String orderByString = NullOrEmpty.isFalse(queryParams.get("orderByString")) ?
                queryParams.get("orderByString").get(0) : null;
        // parseInt throws NumberFormatException for a non-numeric value, which propagates out of
        // call().
        int startIndex = NullOrEmpty.isFalse(queryParams.get("startIndex")) ?
                Integer.parseInt(queryParams.get("startIndex").get(0)) : 0;
        int maxItemCount = NullOrEmpty.isFalse(queryParams.get("maxItemCount")) ?
                Integer.parseInt(queryParams.get("maxItemCount").get(0)) : -1;
        // The header is chosen by the last entity key, so mks must not be empty.
        ArrayList<TableView.Column> header = TableViewUtil.getHeader(mks.get(mks.size() - 1));
        request = TableViewUtil.getGraphRequest(mks, ts, cid, queryParams);
        logger.info("Request {}", request);
        TableProcessorHelper tableProcessorHelper = new TableProcessorHelper(resourceManager, request, ts, cid);
        tracker.start("get_query");
        Query flowQuery = tableProcessorHelper.getFlowSearchQuery(extraFilter);
        logger.info("Flow query {}", flowQuery.toString());
        tracker.stop("get_query");
        tracker.start("get_graph");
        // Blocks until every grid subtask has finished and the results are combined.
        Pair<Collection<Group>, Collection<Relation>> pairs = getGraph(flowQuery);
        tracker.stop("get_graph");
        tracker.start("add_to_table");
        // addToTable appends the rows into tr, which getPaginatedView then slices by startIndex
        // and maxItemCount.
        tableProcessorHelper.addToTable(pairs.getLeft(), pairs.getRight(), showGroupsFor, orderByString, extraFilter, tr, tracker);
        tracker.stop("add_to_table");
        List<TableView> tableView = tableProcessorHelper.getPaginatedView(header, startIndex, maxItemCount, tracker, tr);
        tracker.stop("total");
        return tableView;
    }

    public Pair<Collection<Group>, Collection<Relation>> getGraph(Query flowQuery) throws Exception {
        // The time bounds come from the graph request built in call(), and the flow filter is
        // fixed to allowed flows only.
        PlanGridRequest.Builder planReq = PlanGridRequest.newBuilder()
                .setCid(cid)
                .setLower(request.getStart())
                .setUpper(request.getEnd())
                .setFlowQuery(flowQuery.toString())
                .setFlowFilter(FlowFilters.ACTION_ALLOW)
                .addAllEntities(mks);
        // Every query parameter is copied with all of its values, so each subtask can rebuild the
        // same graph identifier from the request alone.
        queryParams.keySet().forEach(key -> {
            MultiValue queryParam = MultiValue.newBuilder().setKey(key).addAllValue(queryParams.get(key)).build();
            planReq.addQueryParams(queryParam);
        });
        ComputeTask<PlanGridRequest, PlanOut, TableGridTask.GridTaskResult, TaskProgressResponse> tableTask = new TableGridTask();
        ComputeTaskFuture<TableGridTask.GridTaskResult, TaskProgressResponse> groupProcessorResultFuture =
                computeGrid.execute(tableTask, planReq.build());
        // get() blocks until TableGridTask.combine has produced its result.
        TableGridTask.GridTaskResult result = groupProcessorResultFuture.get();
        // The message is matched against exact texts, ignoring case. Any other error message
        // becomes a plain RuntimeException carrying that message.
        if (result.outInfo.getStatus() == Status.ERROR) {
            String errorMessage = result.outInfo.getMessage();
            if (errorMessage.equalsIgnoreCase("Too many micro-segments to analyse. Please select a different entity or micro-segmentation criteria")) {
                // The four counts are passed as -1 because the message carries no figures.
                throw new TooManyElementsException(errorMessage, -1, -1, -1, -1);
            } else if (errorMessage.equalsIgnoreCase("Flow store cache not yet initialized")) {
                throw new FlowStore.FlowStoreCacheNotInitialisedException(errorMessage);
            } else if (errorMessage.equalsIgnoreCase("RESOURCE_NOT_AVAILABLE")) {
                throw new ResourceNotAvailableException(errorMessage);
            } else {
                throw new RuntimeException(result.outInfo.getMessage());
            }
        } else {
            // On success both collections come from the combined grid graph, and they have already
            // passed the limit check in combine.
            return Pair.of(result.groups, result.relations);
        }
    }

}
