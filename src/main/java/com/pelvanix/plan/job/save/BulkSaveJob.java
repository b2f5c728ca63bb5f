/*
 * Picks the discovered applications that still need saving for one bulk save job, then hands each
 * to a save task. filterApps routes through filterAppList, which dispatches on
 * request.discoverySource to one of three fetchers and then caps the result with applyMaxAppLimit.
 * The two Reference-based sources share getUnsavedApps, which checks each app for curated apps one
 * at a time; the pattern source computes suggestions first. The entity type U is Reference for
 * SERVICE_NOW and FLOW_BASED and Application for CUSTOM_PATTERN, so the unchecked casts depend on
 * that mapping.
 */
package com.pelvanix.plan.job.save;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.ErrorCodes.ArkinEntityErrorCode;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.ApplicationData;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.datacontracts.ApplicationResponseData;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.plan.job.AppBulkJob;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.AppBulkJobHelper;
import com.pelvanix.plan.job.helpers.FilterResponse;
import com.pelvanix.plan.job.helpers.TaskResponse;
import com.pelvanix.plan.service.helper.CurationInfoSearchUtils;
import com.pelvanix.plan2.Query;
import com.pelvanix.programs.appsuggestion.PrbAppSuggestionController;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkSaveJob<U> implements AppBulkJob<U, DiscoveredAppSaveTask<U>> {

  private static final Logger logger = LoggerFactory.getLogger(BulkSaveJob.class);
  /**
   * The same instance goes to every task that getTask builds, so whatever the tasks record here is
   * shared across all of them; the concurrent map allows tasks running in parallel to use it.
   */
  private final ConcurrentHashMap<String, Boolean> submittedMap;
  private final ApplicationReqParams request;
  private final TimeRange timeRange;

  public BulkSaveJob(ApplicationReqParams request, TimeRange timeRange) {
    this.submittedMap = new ConcurrentHashMap<>();
    this.request = request;
    this.timeRange = timeRange;
  }

  @Override
  public FilterResponse<U> filterApps(AppBulkJobContext taskContext) throws Exception {
    logger.info("Application request params for task {} : {}", taskContext.getTaskId(), request);
    return filterAppList(request, timeRange, taskContext);
  }

  @Override
  public DiscoveredAppSaveTask<U> getTask(U entity, AppBulkJobContext taskContext) {
    // Each call makes a new task, but all of them share submittedMap.
    return new DiscoveredAppSaveTask<>(taskContext, entity, submittedMap);
  }

  private FilterResponse<U> filterAppList(ApplicationReqParams request, TimeRange timeRange,
                                          AppBulkJobContext taskContext) throws Exception {
    taskContext.getTimeTracker().start("SaveFilterTask");
    logger.info("Filtering for task : {}", taskContext.getTaskId());
    FilterResponse<U> filterResponse;
    // A null discoverySource makes this switch on a String throw NullPointerException, and an
    // unknown value throws the RuntimeException below.
    switch (request.discoverySource) {
      case "SERVICE_NOW":  // Fetch Unsaved Apps for Snow
        filterResponse = (FilterResponse<U>) fetchUnSavedSnowAppMks(request, timeRange, taskContext);
        break;
      case "FLOW_BASED": // FBAD
        filterResponse = (FilterResponse<U>) fetchUnSavedFBADAppMks(request, timeRange, taskContext);
        break;
      case "CUSTOM_PATTERN": // Pattern-based
        filterResponse = (FilterResponse<U>) fetchUnSavedPrbApps(request, timeRange, taskContext); //unsaved apps
        break;
      default:
        throw new RuntimeException("Invalid Discovered Application Source");
    }
    // The cap runs after already-saved apps are filtered out, so they never use up room under the
    // limit.
    applyMaxAppLimit(taskContext, filterResponse);
    taskContext.getTimeTracker().stop("SaveFilterTask");
    return filterResponse;
  }

  /*
    Apply Max app limits on the apps that're to be created.
    We pick the apps sequentially from the filtered list of ArkinGroups.
   */
  private void applyMaxAppLimit(AppBulkJobContext taskContext, FilterResponse<U> filterResponse) throws Exception {
    int maxApps = taskContext.getArkinGroupUtils().getMaxApplication(taskContext.getCustomerId());
    int currentApps = taskContext.getArkinGroupUtils().getCurrentApplicationCount(taskContext.getCustomerId());
    // Example: maxApps 100 and currentApps 95 give newAppLimit 5, so of 8 filtered apps the first
    // 5 in iteration order are kept and 3 get MAX_APPLICATION_LIMIT_EXCEEDED. If currentApps is at
    // or above maxApps the limit is zero or negative and every entity is rejected.
    int newAppLimit = maxApps - currentApps;
    if (filterResponse.getEntities().size() > newAppLimit) {
      logger.info("Filtered apps {} exceed max app limit of {}.", filterResponse.getEntities().size(), maxApps);
      int i = 0;
      // Kept entities are gathered in a separate set and swapped in after the loop, because the
      // entity collection is being iterated and is not changed during the loop.
      Set<U> withinLimitEntities = new HashSet<>();
      for (U entity : filterResponse.getEntities()) {
        if (i < newAppLimit) {
          withinLimitEntities.add(entity);
        } else {
          switch (request.discoverySource) {
            case "SERVICE_NOW":
            case "FLOW_BASED": {
              // These two sources produce Reference entities, so the error is keyed by the model
              // key and name.
              Reference ref = (Reference) entity;
              filterResponse.getErrorResponses().add(new TaskResponse(ref.getModelKey().getKey(), ref.getName(),
                ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED));
            }
            break;
            case "CUSTOM_PATTERN": {
              // Pattern-based entities are Application objects; the error passes no key and
              // carries only the name.
              Application application = (Application) entity;
              filterResponse.getErrorResponses().add(new TaskResponse("", application.getName(),
                ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED));
            }
            break;
            default:
              break;  // Already 'default' case has been handled
          }
        }
        i++;
      }
      // Trim the list of entities to the given new application limit.
      filterResponse.getEntities().clear();
      filterResponse.getEntities().addAll(withinLimitEntities);
    }
  }

  /*
    Fetch the List of Discovered Application that needs to be saved.
   */
  private FilterResponse<Reference> fetchUnSavedSnowAppMks(ApplicationReqParams request, TimeRange timeRange,
                                                           AppBulkJobContext taskContext) {
    taskContext.getTimeTracker().start("fetchUnSavedSnowAppMks");
    // The map's insertion order sets the order in which getUnsavedApps checks the apps.
    LinkedHashMap<Reference, ModelKey> discAppMap = taskContext.getArkinGroupUtils().getDiscoveredAppModelKeys(
      request.discoverySource, request, timeRange, taskContext.getCustomerId(), true);
    // When this is false, already-saved apps are dropped silently instead of being reported as
    // errors.
    boolean reportSavedApps = AppBulkJobHelper.shouldReportSavedApps(request);
    FilterResponse<Reference> filterResponse = getUnsavedApps(discAppMap, reportSavedApps, taskContext);
    logger.info("fetchUnSavedSnowAppMks : Apps count: {}", filterResponse.getEntities().size());
    taskContext.getTimeTracker().stop("fetchUnSavedSnowAppMks");
    return filterResponse;
  }

  /*
    Fetch the List of Flow Based Apps to be saved.
   */
  private FilterResponse<Reference> fetchUnSavedFBADAppMks(ApplicationReqParams request, TimeRange timeRange,
                                                           AppBulkJobContext taskContext) {
    taskContext.getTimeTracker().start("fetchUnSavedFBADAppMks");
    LinkedHashMap<Reference, ModelKey> flowAppMap = new LinkedHashMap<>();
    // An explicit appList in the request replaces the lookup, and every listed app is paired with
    // the single request.managerMk.
    if (NullOrEmpty.isFalse(request.appList)) {
      ModelKey managerMk = ModelKey.create(request.managerMk);
      request.appList.forEach(appRef -> flowAppMap.put(appRef, managerMk));
    } else {
      flowAppMap.putAll(taskContext.getArkinGroupUtils().getFlowBasedAppMks(request.discoverySource, request,
        timeRange, taskContext.getCustomerId(), true));
    }
    boolean reportSavedApps = AppBulkJobHelper.shouldReportSavedApps(request);
    // Only the map keys are checked for saved status.
    FilterResponse<Reference> filterResponse = getUnsavedApps(flowAppMap, reportSavedApps, taskContext);
    logger.info("fetchUnSavedFBADAppMks: Apps count: {}", filterResponse.getEntities().size());
    taskContext.getTimeTracker().stop("fetchUnSavedFBADAppMks");
    return filterResponse;
  }

  /*
    Fetch the List of Pattern Based Apps to be created.
   */
  private FilterResponse<Application> fetchUnSavedPrbApps(ApplicationReqParams request, TimeRange timeRange,
                                                          AppBulkJobContext taskContext) throws Exception {
    // The check runs before the timer starts, so a missing definition fails with no timing entry
    // opened.
    Preconditions.checkNotNull(request.prbDefinition,
      "PrbDefinition should not be null in the case of pattern based applications");
    taskContext.getTimeTracker().start("fetchUnSavedPrbApps");
    Set<Application> applications = new HashSet<>();

    PrbAppSuggestionController suggestionController = new PrbAppSuggestionController(
      taskContext.getArkinGroupUtils().getSearchUtils(),
      new ResourceManager(taskContext.getArkinGroupUtils().getConfigStore(), null, null),
      -1
    );
    // Each bound turns into epoch millis, and a missing bound stays null; with no timeRange at all
    // the clause is null.
    Query.TimeClause timeClause = timeRange != null ? new Query.TimeClause(
      timeRange.lowerBound != null ? timeRange.lowerBound.getMillis() : null,
      timeRange.upperBound != null ? timeRange.upperBound.getMillis() : null,
      false) : null;

    // Compute suggestions without limiting the number of members returned
    request.maxMembersToReturn = -1;
    // request is the job's own field, so the maxMembersToReturn value set above also stays on it
    // for any later use of the same job.
    ApplicationResponseData applicationResponseData = new ApplicationResponseData();
    applicationResponseData.queryParams = request;
    applicationResponseData.timeTracker = taskContext.getTimeTracker();

    // This call fills applicationResponseData.result, which the logging and the selection loop
    // below read.
    suggestionController.computeSuggestedArkinApps(
      taskContext.getCustomerId(),
      request.prbDefinition,
      taskContext.getTimeTracker(),
      request,
      applicationResponseData, timeClause);

    applicationResponseData.result.stream().forEach(res -> logger.info("Tier for app {} are {}", res.getValue().getName(),
            res.getValue().getTierCount()));

    Set<TaskResponse> taskResponses = new HashSet<>();
    boolean reportSavedApps = AppBulkJobHelper.shouldReportSavedApps(request);
    // When all is false and apps is non-empty, only those ids are kept. When all is false and apps
    // is empty, appIds is empty and the loop skips every app, so nothing is saved. When all is
    // true, appIds is never consulted.
    Set<String> appIds = !(request.all) && !NullOrEmpty.isTrue(request.apps) ? Sets.newHashSet(request.apps) : ImmutableSet.of();
    for (ApplicationData appData : applicationResponseData.result) {
      // Skip unclassified apps and, unless all apps are requested, apps that were not selected.
      if (appData.value.isUnclassified() || (!request.all && !appIds.contains(appData.value.getId()))) {
        continue;
      }
      // An app with no curated apps counts as unsaved. Otherwise it counts as already saved and is
      // reported only if reportSavedApps is set.
      if (appData.getValue().getCuratedApps().isEmpty()) {
        applications.add(appData.value);
      } else {
        logger.info("Application {} is already saved", appData.getValue().getName());
        if (reportSavedApps) {
          taskResponses.add(new TaskResponse("", appData.getValue().getName(),
            ArkinEntityErrorCode.ALREADY_SAVED_APPLICATION));
        }
      }
    }
    logger.info("fetchUnSavedPrbApps : number of discovered applications to be saved {}", applications.size());
    taskContext.getTimeTracker().stop("fetchUnSavedPrbApps");
    // Returned as Application entities, which filterAppList casts to U.
    return new FilterResponse<>(applications, taskResponses);
  }

  private FilterResponse<Reference> getUnsavedApps(LinkedHashMap<Reference, ModelKey> discAppMap,
                                                   boolean reportSavedApps,
                                                   AppBulkJobContext taskContext) {
    Set<Reference> unSavedApps = new HashSet<>();
    Set<TaskResponse> taskResponses = new HashSet<>();
    // Each entry is checked independently, so an exception for one app only marks that app and the
    // rest are still processed.
    discAppMap.forEach((appRef, managerMk) -> {
      try {
        // An empty curated-app result means no saved application exists yet for this discovered
        // model key.
        if (CurationInfoSearchUtils.getCuratedApps(appRef.getModelKey(), taskContext.getCustomerId(), false,
          taskContext.getArkinGroupUtils().getSearchUtils()).isEmpty()) {
          unSavedApps.add(appRef);
        } else {
          logger.info("Application {} is already saved", appRef.getModelKey().getKey());
          if (reportSavedApps) {
            taskResponses.add(
              new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), ArkinEntityErrorCode.ALREADY_SAVED_APPLICATION));
          }
        }
      } catch (Exception exception) {
        logger.error("Error in checking if app is curated for Discovered ArkinGroup: {} ", appRef.getModelKey(), exception);
        // A lookup failure is reported as UNKNOWN_ERROR and the app is left out of the unsaved
        // set, so no task is created for it.
        taskResponses.add(new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), ArkinEntityErrorCode.UNKNOWN_ERROR));
      }
    });
    // Both sets are HashSets, so their iteration order is what applyMaxAppLimit later uses to
    // choose which apps fit under the limit.
    return new FilterResponse<>(unSavedApps, taskResponses);
  }
}
