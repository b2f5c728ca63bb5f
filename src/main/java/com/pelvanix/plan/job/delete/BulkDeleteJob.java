/*
 * Supplies the delete variant of a bulk app job: it resolves which saved applications to delete
 * and creates one SavedAppDeleteTask per resulting Reference. With request.all set, the
 * application list comes from a sorted, paged search; otherwise it is taken from the request's
 * explicit appList.
 */
package com.pelvanix.plan.job.delete;

import com.google.common.collect.ImmutableList;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.job.AppBulkJob;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.FilterResponse;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.storage.config.ESClient;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkDeleteJob implements AppBulkJob<Reference, SavedAppDeleteTask>  {
    private static final Logger logger = LoggerFactory.getLogger(BulkDeleteJob.class);

    private final EventManager eventManager;
    private final ApplicationReqParams request;
    private final TimeRange timeRange;
    private final ESClient esClient;

    public BulkDeleteJob(ApplicationReqParams request, TimeRange timeRange, ESClient esClient, EventManager eventManager) {
        this.eventManager = eventManager;
        this.request = request;
        this.timeRange = timeRange;
        this.esClient = esClient;
    }

    @Override
    public FilterResponse<Reference> filterApps(AppBulkJobContext taskContext) {
        // Uses the request and time range captured at construction rather than anything in the
        // context.
        return filterAppList(request, timeRange, taskContext);
    }

    @Override
    public SavedAppDeleteTask getTask(Reference entity, AppBulkJobContext taskContext) {
        return new SavedAppDeleteTask(taskContext, esClient, eventManager, entity);
    }


    /**
     * Collects references into a Set and returns them with an empty second set in the
     * FilterResponse.
     */
    public FilterResponse<Reference> filterAppList(ApplicationReqParams request, TimeRange timeRange,
            AppBulkJobContext taskContext) {
        taskContext.getTimeTracker().start("DeleteFilterTask");

        logger.info("Application request params for task {} : {}", taskContext.getTaskId(), request);
        Set<Reference> appRefs = new HashSet<>();
        if (request.all) {
            // With sortBy "name" and sortOrder "asc" this yields "order by name asc", appended
            // after the filter expression.
            String sortBy = String.format("order by %s %s", request.sortBy, request.sortOrder);
            // The "name is set" clause restricts results to applications that have a name.
            String expressionValue = String.format("%s name is set %s", taskContext.getArkinGroupUtils().getFilterExpression(request, false), sortBy);
            String query = taskContext.getArkinGroupUtils().getQuery(ObjectType.ARKIN_APPLICATION, expressionValue, ImmutableList.of("name"));
            // request.start and request.limit page the search, so only that window of matches is
            // deleted.
            SearchUtils.QueryResult searchResult =
                    taskContext.getArkinGroupUtils().searchSavedApplications(query, timeRange, request.start, request.limit, taskContext.getCustomerId());
            searchResult.getDocIds().docIdFieldsIter(ImmutableList.of("name"), (idx, cid, ot, oid, ts, name, values) -> {
                // When the name is not returned directly, it is taken as the first element of the
                // first requested field's value set.
                if (name == null) {
                    Set<Object> names = (Set<Object>) (values[0]);
                    name = (String) names.iterator().next();
                }
                ModelKey mk = new ModelKey(cid, ot, oid, false);
                Reference appRef = new Reference(mk, name);
                appRefs.add(appRef);
                // Returning true from the callback for every document lets each one be visited.
                return true;
            });
        } else {
            // Rebuilds each entry as a new Reference from its model key and name.
            appRefs.addAll(request.appList.stream()
                    .map(appRef -> new Reference(appRef.getModelKey(), appRef.getName()))
                    .collect(Collectors.toSet()));
        }

        taskContext.getTimeTracker().stop("DeleteFilterTask");
        return new FilterResponse<>(appRefs, new HashSet<>());
    }
}
