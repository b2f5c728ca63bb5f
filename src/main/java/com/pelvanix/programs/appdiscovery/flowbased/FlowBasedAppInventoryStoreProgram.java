/*
 * Reconciles a discovery manager's stored application inventory with a newly reported one. execute
 * resolves the reported application names to discovered-application model keys, checks that the
 * manager still exists, and loads or creates the inventory object tied to that manager. Keys
 * present in the stored inventory but absent from the new one count as removed apps. deleteApps
 * recomputes curation info for each removed app and then deletes its tier groups and app group; an
 * app whose curation step fails is not deleted but is sent out in its own FLOW_DELETE_APP_SDM
 * message. Finally the inventory is overwritten with the new key set and stored, and errors are
 * logged rather than propagated.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.codahale.metrics.Counter;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.appdiscovery.FlowAppInventory;
import com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppInventory;
import com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Program that stores the flow based application inventory, and auto deletes applications that were discovered but now
 * missing from inventory.</p>
 */
public class FlowBasedAppInventoryStoreProgram extends BaseSDMProcessor {

    /**
     * Message type set on the delete messages that createFlowAppDeleteSDM builds for apps whose
     * curation step failed.
     */
    static final String FLOW_DELETE_APP_SDM = "com.pelvanix.model.appdiscovery.flowbased.DeleteApplication.config";
    /**
     * Set by doStart; deleteApps reads it for each removed app, so doStart must run before execute
     * has anything to delete.
     */
    private AppUpdateUtils appUpdateUtils;

    @Override
    protected final boolean doStart() {
        appUpdateUtils = getAppUpdateUtils();
        return true;
    }

    public AppUpdateUtils getAppUpdateUtils() {
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);
        return new AppUpdateUtils(configStore, searchUtils, dataModel);
    }

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("FlowBasedAppInventoryStoreProgram Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        try {
            // Only a message with exactly one payload is processed; any other is logged and yields
            // absent, with no inventory change.
            if (inputSDM.getPayloadsCount() == 0 || inputSDM.getPayloadsCount() > 1) {
                logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
                return Optional.absent();
            }

            int customerId = inputSDM.getCustomerId();
            FlowAppInventory flowAppInventory = FlowAppInventory.parseFrom(inputSDM.getPayloads(0).toByteArray());
            List<String> incomingApps = flowAppInventory.getAppIdList();
            // Names are converted to model-key strings before any comparison, because the stored
            // inventory holds keys, not names.
            Set<String> incomingAppMks = getAppModelKeys(customerId, incomingApps);

            // The config id is used as the manager's model key, and the lookup blocks on its
            // future; if the manager is not found, the method returns absent before reading or
            // writing the inventory, so nothing is deleted.
            String managerMkStr = flowAppInventory.getConfigId();

            //Skip when the discovery manager no longer exists
            if (ConfigStoreUtils.retrieveObjectAsync(configStore, ModelKey.create(managerMkStr),
                    BaseCoreEntity.PropertyName._canonical.getName(), FlowBasedAppManager.class, Clock.instance().getCurrentTimeMillis()).get() == null) {
                logger.warn("Flow based application discovery manager {} not found. Skipping inventory store", managerMkStr);
                return Optional.absent();
            }

            // The inventory guid is derived from the manager key, so each manager has its own
            // inventory object; getOrCreateObject returns the stored one or creates it under the
            // given type name.
            String guid = FlowBasedDiscoveryUtils.getFlowBasedAppInventoryGuid(managerMkStr);
            FlowBasedAppInventory appInventory = ConfigStoreUtils.getOrCreateObject(configStore, guid, customerId, "com.pelvanix.model.core.FlowBasedAppInventory.config",
                    FlowBasedAppInventory.class, Clock.instance().getCurrentTimeMillis(), BaseCoreEntity.PropertyName._canonical.name());

            Set<String> existingAppMks = appInventory.getAppIds();
            // Example: stored {A, B, C} and incoming {B, C, D} give deleted {A}, and the inventory
            // is later saved as {B, C, D}. Sets.difference is a live view over both sets, and
            // deleteApps iterates it fully before setAppIds runs.
            Set<String> deletedAppMks = Sets.difference(existingAppMks, incomingAppMks);

            //delete apps that exist in old inventory and now missing in the new inventory
            List<String> appsForRetry = deleteApps(customerId, deletedAppMks);

            // Each failed app gets its own message holding a one-element JSON list, with the app
            // key as hash key.
            if (!appsForRetry.isEmpty()) {
                for (String appMk : appsForRetry) {
                    SelfDescribingMessageDO outputSDM = createFlowAppDeleteSDM(customerId, Lists.newArrayList(appMk), appMk);
                    sdms.add(outputSDM);
                    logger.info("Failed to update CI for {} due to unavailability of lock, so sending delete sdm", StringUtils.join(appsForRetry, ","));
                }
            }

            //Store the app inventory in configstore
            appInventory.setAppIds(incomingAppMks);
            // The new key set is stored even when some deletes failed, so failed apps drop out of
            // the stored inventory and later diffs won't select them again; only the delete
            // messages built above carry them forward.
            ConfigStoreUtils.store(customerId, configStore, appInventory, BaseCoreEntity.PropertyName._canonical.name(),
                    Clock.instance().getCurrentTimeMillis(), false, changeEventQueue);
        } catch (Exception e) {
            // The exception is not rethrown: any delete messages built before the failure are
            // still returned below, and a failure before the store call leaves the old inventory
            // stored.
            logger.error("Error while saving flow based application inventory", e);
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Resolves the app names to app model keys.
     */
    private Set<String> getAppModelKeys(int customerId, Collection<String> incomingApps) throws Exception {
        // Keys are collected in a set, so names that resolve to the same object id count once.
        Set<String> appMks = new HashSet<>();
        for (String appName : incomingApps) {
            // Each name is mapped to an object id and wrapped as a DISCOVERED_APPLICATION key for
            // this customer; an exception from the lookup ends the execute call with nothing
            // deleted or stored.
            long appObjId = FlowBasedDiscoveryUtils.getAppObjectId(configStore, appName, customerId);
            ModelKey appMk = ModelKey.create(customerId, ObjectType.DISCOVERED_APPLICATION, appObjId);
            appMks.add(appMk.getKey());
        }
        return appMks;
    }

    /**
     * Unlike the retry-aware method in FlowBasedAppDeleteProgram, a failed curation step here
     * always marks the app for retry and skips its deletion, and the log and failure metric report
     * a retry count of zero.
     */
    private List<String> deleteApps(int customerId, Set<String> deletedAppMks) throws Exception {
        List<String> appsForRetry = new ArrayList<>();
        for (String deletedAppMk : deletedAppMks) {
            ModelKey appMk = ModelKey.create(deletedAppMk);
            ArkinGroup arkinGroup = FlowBasedDiscoveryUtils.getArkinGroup(configStore, appMk);

            //Delete CIs
            if (!appUpdateUtils.computeCurationInfos(arkinGroup, null, ImmutableMap.of(), ImmutableMap.of())) {
                logger.error(String.format("Failed to update CI for %s - %s due to unavailability of lock on retry %s, shouldRetry %s",
                        appMk, (arkinGroup != null ? arkinGroup.getName() : ""), 0, true));
                Counter counter = DiscoveredApplicationUtils.getUpdateCIFailMetric(DiscoveredApplicationUtils.OperationSource.FLOW_BASED_INVENTORY, AppUpdateUtils.Operation.DELETE, 0);
                counter.inc();
                appsForRetry.add(deletedAppMk);
                continue;
            }

            //Delete tiers
            if (arkinGroup != null) {
                // Subgroup keys are deduplicated in a set, tiers are deleted before the app group,
                // and a null group is skipped without logging.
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
            }
        }
        return appsForRetry;
    }

    /**
     * The payload is the app list serialized as JSON, the same shape FlowBasedAppDeleteProgram
     * parses from its single payload; no retry count is added, and the hash key is the app key
     * passed in.
     */
    private SelfDescribingMessageDO createFlowAppDeleteSDM(int customerId, List<String> appIds, String hashKey) {
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .setSourceId(this.getClass().getName())
                .setType(FLOW_DELETE_APP_SDM)
                .setHashKey(hashKey)
                .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(appIds).getBytes()))
                .build();
    }
}
