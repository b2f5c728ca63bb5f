/*
 * Builds a paged table of traffic relations between groups for a set of model keys at one
 * timestamp and customer id. call() reads optional query parameters and derives a GraphRequest
 * from the model keys. A TableProcessorHelper supplies the flow query, and getGraph turns that
 * query into groups and relations through a SegmentGroupComputation. The helper then builds sorted
 * rows from the graph and cuts them into a page. The request field is set inside call() and read
 * by getGraph, so getGraph depends on call() having run first. One TimeTracker times every stage
 * and is carried into the returned view.
 */
package com.pelvanix.programs.plan.table;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupComputation;
import com.pelvanix.plan2.GroupDefinitionLoader;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.SegmentGroupComputation;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top level class to fetch the table view for a scope.
 *
 */
public class TableProcessor implements Callable<List<TableView>> {
    final Logger logger = LoggerFactory.getLogger(getClass().getName());
    final MultivaluedMap<String, String> queryParams;
    final long ts;
    final int cid;
    final List<String> mks;
    final QueryResultLoader queryResultLoader;
    final DataModel dataModel;
    final PolicyManager policyManager;
    private final ResourceManager resourceManager;
    private final SearchUtils searchUtils;
    /**
     * Assigned in call() rather than in the constructor; getGraph passes it to the computation, so
     * it holds a value only once call() has reached the request step.
     */
    GraphRequest request;

    /**
     * If the PolicyManager fails to load, the error is logged and rethrown unchecked, so
     * construction fails instead of leaving the final policyManager unset.
     */
    public TableProcessor(ResourceManager resourceManager, MultivaluedMap<String, String> queryParams,
                                List<String> modelKeys, long ts, int cid) {

        queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(),
                resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());

        searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(),
                true);

        dataModel = resourceManager.getDataModel();
        try {
            policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        } catch (Exception e) {
            logger.info("Failed to initialize Table Processor");
            throw new RuntimeException(e);
        }

        this.ts = ts;
        this.cid = cid;
        this.mks = modelKeys;
        this.queryParams = queryParams;
        this.resourceManager = resourceManager;
    }

    @Override
    public List<TableView> call() throws Exception{
        TimeTracker tracker = new TimeTracker();
        tracker.start("total");

        List<TableRow> tr = new ArrayList<>();

        /* Query Params */
        String extraFilter = NullOrEmpty.isFalse(queryParams.get("extraFilters")) ?
                queryParams.get("extraFilters").get(0) : null;
        // Defaults to "None" when the parameter is absent; the value is handed to the helper's
        // relation filter unchanged.
        String showGroupsFor = NullOrEmpty.isFalse(queryParams.get("showGroupsFor")) ?
                queryParams.get("showGroupsFor").get(0) : "None";
        String orderByString = NullOrEmpty.isFalse(queryParams.get("orderByString")) ?
                queryParams.get("orderByString").get(0) : null;
        // A non-numeric startIndex or maxItemCount makes parseInt throw NumberFormatException,
        // which propagates out of call().
        int startIndex = NullOrEmpty.isFalse(queryParams.get("startIndex")) ?
                Integer.parseInt(queryParams.get("startIndex").get(0)) : 0;
        // The default of -1 is the value getPaginatedView treats as "return every row unpaged".
        int maxItemCount = NullOrEmpty.isFalse(queryParams.get("maxItemCount")) ?
                Integer.parseInt(queryParams.get("maxItemCount").get(0)) : -1;

        // The columns come from the last model key only; an empty key list makes get(-1) throw
        // IndexOutOfBoundsException.
        ArrayList<com.pelvanix.programs.plan.table.TableView.Column> header = TableViewUtil.getHeader(mks.get(mks.size()-1));
        request = TableViewUtil.getGraphRequest(mks, ts, cid, queryParams);
        logger.info("Request {}",request);

        // A fresh helper is built for each call, bound to the request, timestamp and customer id
        // derived above.
        TableProcessorHelper tableProcessorHelper = new TableProcessorHelper(resourceManager,request,ts,cid);

        /* Get Query */
        tracker.start("get_query");
        final Query flowQuery = tableProcessorHelper.getFlowSearchQuery(extraFilter);
        logger.info("Flow query {}", flowQuery.toString());
        tracker.stop("get_query");

        /* Get Graph */
        tracker.start("get_graph");
        // The left side holds the groups and the right side the relations between them; both feed
        // addToTable.
        Pair<Collection<Group>, Collection<Relation>> pairs = getGraph(flowQuery, tracker);
        tracker.stop("get_graph");

        /* Fill Row */
        tracker.start("add_to_table");
        // addToTable appends its sorted rows into tr in place rather than returning them.
        tableProcessorHelper.addToTable(pairs.getLeft(), pairs.getRight(), showGroupsFor, orderByString, extraFilter, tr, tracker);
        tracker.stop("add_to_table");

        /* Split Rows into pages*/
        List<TableView> tableView = tableProcessorHelper.getPaginatedView(header, startIndex, maxItemCount, tracker, tr);

        tracker.stop("total");

        return tableView;

    }

    /**
     * Loads the group definitions from the shared loader and the flow store from
     * FunctionLibraryQueryParams. It builds a SegmentGroupComputation from the current request
     * with default settings taken from the policy and customer id. It then takes the
     * missing-property handler from that computation and runs it under the "SEGMENTATION_TOPOLOGY"
     * name with an empty list and an empty set as the remaining arguments.
     */
    public Pair<Collection<Group>, Collection<Relation>> getGraph(Query flowQuery, TimeTracker tracker) throws Exception{

        AllGroupDefinition allGroupDefinition = GroupDefinitionLoader.getInstance().getAllGroupDefinition();
        FlowStore flowStore = FunctionLibraryQueryParams.getFlowStore();
        GroupComputation computation = new SegmentGroupComputation(request, allGroupDefinition,
                resourceManager, flowStore, searchUtils, TableViewUtil.getDefaultSettings(policyManager, cid));
        MissingPropertyHandler handler = computation.getHandler(tracker);

        return computation.compute(flowQuery, "SEGMENTATION_TOPOLOGY", Collections.emptyList(),
                handler, Collections.emptySet(), tracker);
    }

}
