package com.pelvanix.plan.job.helpers;

import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.progress.ProgressStatus;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application bulk job helper class.
 *
 */
public class AppBulkJobHelper {
    /**
     * Logger.
     */
    protected static final Logger logger = LoggerFactory.getLogger(AppBulkJobHelper.class);

    /**
     * Get ArkinGroup object for the given ModelKey.
     *
     * @param mk model key of the object to fetch
     * @return ARKiN group object
     */
    public static ArkinGroup getArkinGroup(ModelKey mk, long time, ArkinGroupUtils arkinGroupUtils)
            throws Exception {
        return arkinGroupUtils.getArkinGroup(mk, time);
    }

    /**
     * Checks if the given {@link ArkinGroup} is null or not. If it is null then throws an exception
     * else return.
     *
     * @param key model key string of the entity
     */
    public static void checkNotNull(ArkinGroup arkinGroup, String key, String taskId) {
        // The key is parsed on every call, even when the group is present; application keys map to
        // NO_APPLICATION_FOUND and all others to ENTITY_DOES_NOT_EXIST.
        final ErrorCodes.ArkinEntityErrorCode errorCode =
            (ModelKey.create(key).getObjectType()
                    == ObjectType.DISCOVERED_APPLICATION.getNumber())
                            ? ErrorCodes.ArkinEntityErrorCode.NO_APPLICATION_FOUND
                            : ErrorCodes.ArkinEntityErrorCode.ENTITY_DOES_NOT_EXIST;
        if (arkinGroup == null) {
            // The English text goes only to the log. The exception carries the key from
            // I18nUtil.getJsonKey, built from the same template and arguments.
            final String msg = I18nUtil.getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
                errorCode.getErrorTemplate(), new Object[]{key, taskId});
            logger.error("Error in bulk save : " + msg);
            // The argument order (key, taskId) must match the template's placeholders, here and in
            // the log message.
            final String msgKey =
                I18nUtil.getJsonKey(errorCode.getErrorTemplate(), new Object[]{key, taskId});
            throw new ArkinEntityException(msgKey, errorCode);
        }
    }

    /**
     * Utility method to throw exception if a task is not in a healthy state i.e. cancelled or timed
     * out.
     *
     * @param taskId taskID of the task
     * @param status task progress status
     * @param mkStr model key string
     * @param oldAppName app name
     */
    public static void throwExceptionIfUnhealthyTask(final String taskId,
            final ProgressStatus status, final String mkStr, final String oldAppName) {
        // Only CANCELLED and TIMED_OUT throw. Any other status, including null, returns normally
        // and lets the caller continue.
        if (status == ProgressStatus.CANCELLED) {
            final String msg =
                    I18nUtil.getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
                        ErrorCodes.ArkinEntityErrorCode.CANCELLED.getErrorTemplate(),
                        new Object[]{mkStr, oldAppName, taskId});
            // Logged at info, unlike the missing-entity case in checkNotNull, which logs at error.
            logger.info("Error in bulk save : " + msg);
            // The argument order (mkStr, oldAppName, taskId) must match the CANCELLED and
            // TIMED_OUT templates.
            final String msgKey = I18nUtil.getJsonKey(
                ErrorCodes.ArkinEntityErrorCode.CANCELLED.getErrorTemplate(),
                new Object[]{mkStr, oldAppName, taskId});
            throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.CANCELLED);
        }
        if (status == ProgressStatus.TIMED_OUT) {
            final String msg =
                    I18nUtil.getMessage(Locale.ENGLISH, I18nComponent.EXCEPT_MESGS,
                        ErrorCodes.ArkinEntityErrorCode.TIMED_OUT.getErrorTemplate(),
                        new Object[]{mkStr, oldAppName, taskId});
            logger.info("Error in bulk save : " + msg);
            final String msgKey = I18nUtil.getJsonKey(
                ErrorCodes.ArkinEntityErrorCode.TIMED_OUT.getErrorTemplate(),
                new Object[]{mkStr, oldAppName, taskId});
            throw new ArkinEntityException(msgKey, ErrorCodes.ArkinEntityErrorCode.TIMED_OUT);
        }
    }

    /**
     * Utility to check if the bulk save request is for saving applications or updating
     * applications.
     * 
     * @param request {@link ApplicationReqParams} bulk request
     * @return true or false
     */
    public static boolean shouldReportSavedApps(ApplicationReqParams request) {
        // A null or empty app list both give false.
        if (request.apps == null) return false;
        return (request.apps.size() > 0);
    }
}
