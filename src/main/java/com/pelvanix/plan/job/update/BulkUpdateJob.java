/*
 * Picks the saved applications a bulk update job will touch and makes one update task for each.
 * When the request asks for all applications, filterAppList builds a sorted search over named
 * applications, runs it for the job's time range and customer, and turns each hit into a
 * Reference. Otherwise it copies the request's explicit app list. getTask wraps each chosen
 * Reference in a SavedAppUpdateTask that shares the job's context.
 */
package com.pelvanix.plan.job.update;

import com.google.common.collect.ImmutableList;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.job.AppBulkJob;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.FilterResponse;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.TimeRange;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkUpdateJob implements AppBulkJob<Reference, SavedAppUpdateTask> {
  private static final Logger logger = LoggerFactory.getLogger(BulkUpdateJob.class);

  private final ApplicationReqParams request;
  private final TimeRange timeRange;

  public BulkUpdateJob(ApplicationReqParams request, TimeRange timeRange) {
    this.request = request;
    this.timeRange = timeRange;
  }

  @Override
  public FilterResponse<Reference> filterApps(AppBulkJobContext taskContext) throws Exception {
    // Uses the request and time range fixed at construction, so every call filters the same way.
    return filterAppList(request, timeRange, taskContext);
  }

  @Override
  public SavedAppUpdateTask getTask(Reference entity, AppBulkJobContext taskContext) {
    return new SavedAppUpdateTask(taskContext, entity);
  }

  public FilterResponse<Reference> filterAppList(
      ApplicationReqParams request, TimeRange timeRange, AppBulkJobContext taskContext) {
    // Pairs with the stop call before the return to time the filtering under the
    // "UpdateFilterTask" label.
    taskContext.getTimeTracker().start("UpdateFilterTask");

    logger.info("Application request params for task {} : {}", taskContext.getTaskId(), request);

    // All the applications that will be updated
    Set<Reference> appRefs = new HashSet<>();
    if (request.all) {
      // For example, sortBy "name" and sortOrder "asc" give "order by name asc", which is appended
      // after the filter.
      String sortBy = String.format("order by %s %s", request.sortBy, request.sortOrder);
      // Adding "name is set" to the request's filter keeps only applications that have a name.
      String expressionValue =
          String.format(
              "%s name is set %s",
              taskContext.getArkinGroupUtils().getFilterExpression(request, false), sortBy);

      String query =
          taskContext
              .getArkinGroupUtils()
              .getQuery(
                  ObjectType.ARKIN_APPLICATION, expressionValue, ImmutableList.of("name"));

      // request.start and request.limit page the search, so only that slice of matches is turned
      // into references.
      SearchUtils.QueryResult searchResult =
          taskContext
              .getArkinGroupUtils()
              .searchSavedApplications(
                  query, timeRange, request.start, request.limit, taskContext.getCustomerId());
      searchResult
          .getDocIds()
          .docIdFieldsIter(
              ImmutableList.of("name"),
              (idx, cid, ot, oid, ts, name, values) -> {
                // When the hit carries no name, the first value of the projected "name" field is
                // used; values[0] lines up with the single projection requested above.
                if (name == null) {
                  Set<Object> names = values[0];
                  name = (String) names.iterator().next();
                }
                ModelKey mk = new ModelKey(cid, ot, oid, false);
                Reference appRef = new Reference(mk, name);
                appRefs.add(appRef);
                return true;
              });
    } else {
      // Builds new References from each listed app's model key and name; collecting into a set
      // merges entries that compare equal.
      appRefs.addAll(
          request.appList.stream()
              .map(appRef -> new Reference(appRef.getModelKey(), appRef.getName()))
              .collect(Collectors.toSet()));
    }

    taskContext.getTimeTracker().stop("UpdateFilterTask");
    // Only the first set is filled; the second set is always empty for this job.
    return new FilterResponse<>(appRefs, new HashSet<>());
  }
}
