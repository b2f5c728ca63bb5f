/*
 * Deletes flow-discovered applications named in a message: execute checks for exactly one payload,
 * reads it as a JSON list of application model-key strings and passes the list, with the message's
 * retry count and retry decision, to deleteApps. For each key, deleteApps first recomputes
 * curation info for the app's group, then removes its tier groups and the app group itself. When
 * retrying is allowed, apps whose curation step fails are skipped and returned. execute then
 * re-emits them as a copy of the input message that carries only those keys and an updated retry
 * count. doStart must run first, because it sets the appUpdateUtils that deleteApps uses.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.codahale.metrics.Counter;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowBasedAppDeleteProgram extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Set once by doStart and read by deleteApps for every app; it stays null until doStart runs.
     */
    public AppUpdateUtils appUpdateUtils;

    @Override
    protected final boolean doStart() {
        appUpdateUtils = getAppUpdateUtils();
        return true;
    }

    /**
     * Builds a new SearchUtils from the base processor's data model, schema, stores and search
     * client on every call, and wraps it with the config store and data model.
     */
    public AppUpdateUtils getAppUpdateUtils() {
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);
        return new AppUpdateUtils(configStore, searchUtils, dataModel);
    }

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("FlowBasedAppDeleteProgram Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        try {
            long startTime = System.currentTimeMillis();

            // Anything other than exactly one payload is logged and dropped, and returning absent
            // emits no message without throwing.
            if (inputSDM.getPayloadsCount() == 0 || inputSDM.getPayloadsCount() > 1) {
                logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
                return Optional.absent();
            }

            int customerId = inputSDM.getCustomerId();

            List<String> deletedApps = CommonUtils.parseObject(inputSDM.getPayloads(0).toByteArray(), List.class);
            // The retry count and the shouldRetry decision are read once here and passed down, so
            // every app in this message is judged by the same decision.
            int retryCount = DiscoveredApplicationUtils.getRetryCount(inputSDM);
            boolean shouldRetry = DiscoveredApplicationUtils.shouldRetry(configStore, inputSDM, retryCount);
            logger.info("FlowBasedAppDeleteProgram : {}, retry: {}", String.join(",", deletedApps), retryCount);
            // deleteApps returns only apps it skipped because their curation step failed while
            // shouldRetry was true; with shouldRetry false it goes on to deletion for each app and
            // the list stays empty.
            List<String> appsForRetry = deleteApps(customerId, deletedApps, retryCount, shouldRetry);

            // Example: input keys [A, B, C] where only B's curation fails and shouldRetry is true
            // give an output message equal to the input except that its single payload is the JSON
            // list [B] and its retry count is updated from the current one.
            if (!appsForRetry.isEmpty() && shouldRetry) {
                SelfDescribingMessageDO.Builder outputSDM = inputSDM.toBuilder();
                outputSDM.clearPayloads();
                outputSDM.addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(appsForRetry).getBytes()));
                if (shouldRetry) {
                    DiscoveredApplicationUtils.addRetryCountToSdm(retryCount, outputSDM);
                    sdms.add(outputSDM.build());
                }
            }

            logger.info("Time Taken to delete total {} apps = {}", deletedApps.size(), (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // The exception is logged and rethrown, so the message counts as failed rather than
            // done while apps of it are left undeleted.
            logger.error("Error while deleting flow based application", e);
            throw Throwables.propagate(e);
        }
        // The list is empty when nothing needs retrying, otherwise it holds the single retry
        // message.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Keys are processed in list order; an exception from any lookup or delete stops the loop and
     * propagates, which leaves later apps untouched and earlier ones already deleted.
     */
    private List<String> deleteApps(int customerId, List<String> deletedApps, int retryCount, boolean shouldRetry) throws Exception {
        List<String> appsForRetry = new ArrayList<>();

        for (String appMkStr : deletedApps) {
            ModelKey appMk = ModelKey.create(appMkStr);
            // arkinGroup may be null here; it still goes to computeCurationInfos, and only the
            // group deletions below are skipped for a null group.
            ArkinGroup arkinGroup = FlowBasedDiscoveryUtils.getArkinGroup(configStore, appMk);

            //Delete CIs
            if (!appUpdateUtils.computeCurationInfos(arkinGroup, null, ImmutableMap.of(), ImmutableMap.of())) {
                logger.error(String.format("Failed to update CI for %s - %s due to unavailability of lock on retry %s, shouldRetry %s",
                        arkinGroup.getModelKey(), arkinGroup.getName(), retryCount, shouldRetry));
                Counter counter = DiscoveredApplicationUtils.getUpdateCIFailMetric(DiscoveredApplicationUtils.OperationSource.FLOW_BASED, AppUpdateUtils.Operation.DELETE, retryCount);
                counter.inc();
                // When shouldRetry is false, a failed curation step is only logged and counted,
                // and the app's tiers and group are still deleted below.
                if (shouldRetry) {
                    appsForRetry.add(appMkStr);
                    continue;
                }

            }

            //Delete tiers
            if (arkinGroup != null) {
                // Tier keys are collected into a set, so a tier referenced twice among the
                // subgroups is deleted once; all tiers go before the app group itself.
                Set<ModelKey> tierMks = arkinGroup.getGroupDef().getSubGroupList().stream()
                        .map(tierRef -> ModelKey.create(tierRef.getModelKey()))
                        .collect(Collectors.toSet());

                for (ModelKey tierMk : tierMks) {
                    FlowBasedDiscoveryUtils.deleteArkinGroup(configStore, customerId, tierMk);
                    logger.info("Deleted tier {}", tierMk);
                }

                //Delete app
                FlowBasedDiscoveryUtils.deleteArkinGroup(configStore, customerId, appMk);
                logger.info("Deleted app {}", appMk);
            } else {
                logger.info("ArkinGroup is null for mk {}", appMk);
            }
        }

        return appsForRetry;
    }
}
