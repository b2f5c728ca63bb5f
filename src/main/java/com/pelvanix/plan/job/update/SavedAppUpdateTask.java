/*
 * Updates one saved application as a Callable and turns every Exception into a TaskResponse
 * instead of rethrowing it. call first checks through AppBulkJobHelper that the task is still
 * healthy. updateApp then applies the update through the context's AppUpdateUtils and strips tier
 * member lists from the result. An ArkinEntityException is reported with its own error code, and
 * any other Exception with UNKNOWN_ERROR.
 */
package com.pelvanix.plan.job.update;

import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.datacontracts.application.ApplicationUpdate;
import com.pelvanix.datacontracts.application.TierUpdate;
import com.pelvanix.model.core.Reference;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.AppBulkJobHelper;
import com.pelvanix.plan.job.helpers.TaskResponse;
import com.pelvanix.plan.service.helper.AppUpdateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class implements task of updating an user defined application. */
public class SavedAppUpdateTask implements Callable<TaskResponse> {
  protected static final Logger logger = LoggerFactory.getLogger(SavedAppUpdateTask.class);

  // The application to update
  private final Reference appRef;

  // The task context
  final AppBulkJobContext taskContext;

  // The update utils which encompasses update logic
  final AppUpdateUtils appUpdateUtils;

  public SavedAppUpdateTask(AppBulkJobContext taskContext, Reference appRef) {
    this.taskContext = taskContext;
    this.appRef = appRef;
    // The update utilities are taken from the shared context once, when the task is built.
    this.appUpdateUtils = taskContext.getAppUpdateUtils();
  }

  @Override
  public TaskResponse call() throws Exception {
    logger.info(
        "Starting App update task for application {} - {}",
        appRef.getModelKey(),
        appRef.getName());
    TaskResponse taskResponse;
    try {

      // Runs before any change is made; if the check throws, the catch blocks below answer with a
      // failure response and the application is left unchanged.
      AppBulkJobHelper.throwExceptionIfUnhealthyTask(
          taskContext.getTaskId(),
          taskContext.getProgressStatus(),
          appRef.getModelKey().getKey(),
          appRef.getName());

      taskResponse = updateApp();

    } catch (ArkinEntityException e) {
      logger.error(
          "Failed to update application {} - {} - {}",
          appRef.getModelKey().getKey(),
          appRef.getName(),
          e.getErrorCode(),
          e);
      // The failure response carries the model key string, the name and the error code, but no
      // update payload.
      taskResponse = new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), e.getErrorCode());
    } catch (Exception e) {
      logger.error(
          "Failed to update application {} - {}", appRef.getModelKey().getKey(), appRef.getName(), e);
      // Any other exception is logged with its stack trace and reported with the generic
      // UNKNOWN_ERROR code.
      taskResponse =
          new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(),
              ErrorCodes.ArkinEntityErrorCode.UNKNOWN_ERROR);
    }

    return taskResponse;
  }

  protected TaskResponse updateApp() throws Exception {
    // Update application with rules and settings
    ApplicationUpdate appUpdate =
        appUpdateUtils.applyApplicationUpdate(appRef.getModelKey(), taskContext);

    // Clear all the member details so as to make app response payload light weight
    clearTierData(appUpdate);

    // A null error code together with the update payload marks the success response.
    return new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), null, appUpdate);
  }

  /**
   * Removing member details from application update response.
   *
   * @param applicationUpdate the update whose tiers are cleared
   */
  private void clearTierData(ApplicationUpdate applicationUpdate) {
    // The list is rebuilt from the same TierUpdate objects, so the number and order of tiers stay
    // as they were and only their members are emptied.
    List<TierUpdate> tierUpdates = new ArrayList<>();
    for (TierUpdate tierUpdate : applicationUpdate.getTiers()) {
      // VMs, Kubernetes services and physical IPs are each replaced with empty lists rather than
      // null.
      tierUpdate.setVms(new ArrayList<>());
      tierUpdate.setK8sServices(new ArrayList<>());
      tierUpdate.setPhysicalIps(new ArrayList<>());

      tierUpdates.add(tierUpdate);
    }
    applicationUpdate.setTiers(tierUpdates);
  }
}
