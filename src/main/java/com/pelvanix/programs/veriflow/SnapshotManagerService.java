package com.pelvanix.programs.veriflow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.InfraUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.VeriflowUtils;
import com.pelvanix.deployment.PlatformLimits;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.limits.ISystemLimitsManager;
import com.pelvanix.limits.SystemLimitsManagerFactory;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.veriflow.SnapshotDeviceStage;
import com.pelvanix.model.veriflow.SnapshotErrorState;
import com.pelvanix.model.veriflow.SnapshotErrorType;
import com.pelvanix.model.veriflow.SnapshotPipelineStage;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.programs.vf.NetworkMapManagerFilter;
import com.pelvanix.programs.vf.SnapshotDeviceBlocklist;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.snapshot.DeviceTime;
import com.pelvanix.snapshot.ObjectPipelineError;
import com.pelvanix.snapshot.PipelineError;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.SnapshotCreateMessage;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Program that creates Veriflow snapshots and triggers the operations needed to run the pipeline.
 */
public class SnapshotManagerService {

    /* STATIC VARIABLES */

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(SnapshotManagerService.class.getName());

    /** Default retention period setting for NetworkSnapshot */
    public static final int DEFAULT_RETENTION_MINS = 10080; // 7 days
    /** Default retention period for NetworkSnapshot temp files and markers */
    public static final int DEFAULT_RETENTION_MINS_TEMP_FILES = 10 * 60; // only 10 hours
    
    /** Default max allowed size of VF snapshot files per platform (set to 100GB) **/
    public static final long DEFAULT_MAX_MB_PER_PLATFORM = 100 * 1024L;
    /** Default snapshot timeout in hours. */
    public static final long DEFAULT_SNAPSHOT_TIMEOUT_HRS = 4;
    /** Default device blacklist expiry time in hours. */
    public static final long DEFAULT_SNAPSHOT_DEVICE_BLACKLIST_EXPIRY_HRS = 4;
    /** Default flag for failing on device rule count exceeding the limit */
    public static final boolean DEFAULT_FAIL_ON_DEVICE_RULE_COUNT_EXCEEDED = false;

    /** Multiplication factor to convert hours to milliseconds. */
    public static final long HOUR_TO_MILLIS = TimeUnit.HOURS.toMillis(1);

    /** Class prefix string for metrics exported */
    private static final String SM_CLASS_PREFIX = PelvanixMetrics.createMetricName(SnapshotManagerService.class, "");
    static final String SNAP_NUM_DEVICE_MARKERS = SM_CLASS_PREFIX + "snapNumHostRouterDevices";
    /**
     * Gauge for the count of devices with object type 2003 in a completed snapshot.
     */
    private static final String SNAP_NUM_HR_DEVICES  = SM_CLASS_PREFIX + "snapNumVirtualHostRouterDevices";
    /**
     * Gauge for the count of NSX devices in a completed snapshot.
     */
    private static final String SNAP_NUM_VIRTUAL_DEVICES   = SM_CLASS_PREFIX + "snapNumVirtualDevices";
    /**
     * Gauge for the count of shared-type devices in a completed snapshot.
     */
    private static final String SNAP_NUM_SHARED_DEVICES    = SM_CLASS_PREFIX + "snapNumSharedDevices";
    /**
     * Gauge for the largest single-device rule count in a completed snapshot.
     */
    private static final String SNAP_MAX_RULE_COUNT        = SM_CLASS_PREFIX + "snapMaxRuleCount";
    /**
     * Gauge for the sum of all device rule counts in a completed snapshot.
     */
    private static final String SNAP_NUM_RULE_COUNT        = SM_CLASS_PREFIX + "snapNumRuleCount";
    /** Number of devices in snapshot. */
    private static final String SNAP_NUM_DEVICES           = SM_CLASS_PREFIX + "snapNumDevices";
    /** Time taken by snapshot. */
    private static final String SNAP_TIME_TAKEN            = SM_CLASS_PREFIX + "snapTimeTaken";
    /** Snapshot creation timestamp. */
    private static final String SNAP_CREATE_TS             = SM_CLASS_PREFIX + "snapCreationTs";
    /** Counter for snapshots that complete successfully. */
    private static final String SNAP_COMPLETED_COUNTER     = SM_CLASS_PREFIX + "snapCompletedCounter";
    /** Error code for snapshot */
    public static final String SNAP_ERROR_TYPE             = SM_CLASS_PREFIX + "snapErrorType";
    /** Counter for snapshots that fail. */
    public static final String SNAP_FAILED_COUNTER         = SM_CLASS_PREFIX + "snapFailedCounter";
    
    /**
     * Matched as a case-insensitive substring of the device model.
     */
    private static final String CISCO_ASA = "ASA";

    /**
     * Key-value store key holding the timestamp of the last retention trigger.
     */
    private static final String LAST_RETENTION_TRIGGERED_KV_KEY = "VFlastRetentionTriggeredMinsKey";

    /* INSTANCE VARIABLES */

    private final ConfigStore configStore;

    private final MetricStore metricStore;

    private final ESClient esClient;

    private final DataModel dataModel;

    /** Policy manager instance. */
    private final IPolicyManager policyManager;
    private final Schema schema;

    /** This is the executor instance */
    private final ListeningExecutorService executor;

    private final ChangeEventQueue changeEventQueue;

    public SnapshotManagerService(
            ConfigStore configStore,
            MetricStore metricStore,
            ESClient esClient,
            DataModel dataModel,
            IPolicyManager policyManager,
            Schema schema,
            ListeningExecutorService executor,
            ChangeEventQueue changeEventQueue
    ) {
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.metricStore = metricStore;
        this.esClient = esClient;
        this.policyManager = policyManager;
        this.schema = schema;
        this.executor = executor;
        this.changeEventQueue = changeEventQueue;
    }

    /**
     * Checks if the given snapshot completed or if it timed out. Marks the snapshot as failed if it timed out.
     *
     * @param snapshot the snapshot whose completion needs to be checked
     * @return true if the current snapshot is complete (or timed out); false if it is still in progress
     * @throws Exception if the timed out snapshot cannot be stored
     */
    boolean checkSnapshotCompletion(NetworkSnapshot snapshot) throws Exception {
        ModelKey snapshotMK = snapshot.getModelKey();
        int cid = snapshotMK.getCustomerId();
        long currentTs = Clock.instance().getCurrentTimeMillis();
        if ((snapshot != null) && (snapshot.getStage() != SnapshotPipelineStage.NB_DONE)
                && (snapshot.getStage() != SnapshotPipelineStage.FAILED)) {
            // Elapsed time is measured from startTs, not snapshotTs. With the default of 4 hours,
            // the timeout is 14,400,000 ms.
            if (currentTs - snapshot.getStartTs() < getSnapshotTimeoutMillis(cid)) {
                // Current running snapshot, not timed out yet
                return false;
            }

            // Got the snapshot but it has timed out
            SnapshotPipelineStage currStage = snapshot.getStage();

            // The timed-out snapshot is stored as FAILED so that later update messages for it are
            // ignored and a new snapshot can start.
            markSnapshotAsFailed(snapshot, SnapshotErrorType.SNAPSHOT_TIMED_OUT, "Snapshot timed out with " +
                    "current stage - " + currStage);
            VfSnapshotUtils.storeSnapshot(snapshot, configStore, changeEventQueue);
            logger.error("Failing previous snapshot for {} due to timeout. Current stage - {}",
                    snapshotMK, currStage);
        }

        // No active snapshot at this time or a previous snapshot timed out now
        return true;
    }

    /**
     * Handles a snapshot create message
     * If a previous snapshot is still in progress, this does nothing
     *
     * @param inputSDM the create message
     * @param returnSdms the list of messages to be returned
     * @throws Exception if there is a problem creating the snapshot
     */
    void handleCreateSnapshot(SelfDescribingMessageDO inputSDM,
                              List<SelfDescribingMessageDO> returnSdms) throws Exception {
        ByteString payload = inputSDM.getPayloads(0);
        SnapshotCreateMessage createMsg = SnapshotCreateMessage.newBuilder().mergeFrom(payload).build();
        ModelKey snapMK = ModelKey.create(createMsg.getSnapMK());
        long snapTs = createMsg.getSnapTs();
        int cid = snapMK.getCustomerId();
        long currentTs = Clock.instance().getCurrentTimeMillis();

        // Verify that previous snapshot of network, if any, has completed
        NetworkSnapshot prevSnapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, snapMK, 
                NetworkSnapshot.class, currentTs).get();
        // A null previous snapshot means none exists yet. A timed-out previous snapshot is failed
        // inside the check, and creation proceeds.
        if (prevSnapshot != null && !checkSnapshotCompletion(prevSnapshot)) {
            logger.warn("Ignoring snapshot trigger for {}, because the previous snapshot is in progress", snapMK);
            return;
        }

        logger.info("Creating snapshot for {} at ts {}", snapMK, snapTs);

        // Create snapshot devices and add into snapshot object.
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        // Tasks submitted to the executor add to this set concurrently. Device order in the
        // snapshot therefore does not follow the message order.
        Set<SnapshotDeviceData> deviceDataSet = ConcurrentHashMap.newKeySet();
        for (DeviceTime deviceTime : createMsg.getDevicesList()) {
            batchOperation.submit(() ->
                    createSnapshotDeviceDataWithTime(deviceTime, deviceDataSet));
        }
        batchOperation.complete();
        List<SnapshotDeviceData> deviceDataList = new ArrayList<>(deviceDataSet);

        NetworkSnapshot snapshot = new NetworkSnapshot();
        snapshot.setModelKey(snapMK);
        snapshot.setDevices(deviceDataList);
        snapshot.setSnapshotTs(snapTs);
        snapshot.setStartTs(currentTs);
        snapshot.setErrorState(new SnapshotErrorState());

        // Devices with a rule count of -1 are removed before the bounds check, so -1 never reaches
        // the per-device or network rule sums.
        cleanUpMissingParsedData(snapshot);

        SnapshotDeviceBlocklistHelper deviceBlocklistHelper = new SnapshotDeviceBlocklistHelper(configStore);
        SnapshotDeviceBlocklist.Builder deviceBlocklist = deviceBlocklistHelper.fetchDeviceBlocklist(cid);
        // Expired entries must go before checkSnapshotBounds. Otherwise a device whose block has
        // run out would still skip the rule-count check.
        deviceBlocklistHelper.removeStaleEntriesFromBlocklist(deviceBlocklist, currentTs,
                getDeviceBlocklistExpiryTimeMillis(cid));

        // This call can remove devices, blocklist devices and set the stage to either TI_TRIGGERED
        // or FAILED. The snapshot is stored only after it returns.
        boolean triggerTi = checkSnapshotBounds(snapshot, deviceBlocklist, deviceBlocklistHelper, currentTs);

        // On success only TI is triggered. On failure, RI and TL are sent directly so the later
        // stages still run for a snapshot that never enters TI.
        if (triggerTi) {
            logger.info("Snapshot created. Triggering TI stage");
            returnSdms.add(SnapshotLifecycleSDMsFactory.createTITriggerSDM(snapshot.getModelKey(), snapTs, getClass()));
            processBlockListDevices(snapshot, deviceBlocklistHelper, deviceBlocklist);

        } else {
            logger.warn("Snapshot failed because limits exceeded. Not triggering TI");
            returnSdms.add(SnapshotLifecycleSDMsFactory.createRITriggerSDM(snapshot.getModelKey(), snapTs, getClass()));
            returnSdms.add(SnapshotLifecycleSDMsFactory.createTLTriggerSDM(snapshot.getModelKey(), snapTs, getClass()));
        }
        // The snapshot and the blocklist are stored on both paths. Blocklist changes made during
        // the bounds check are kept even when the snapshot fails.
        VfSnapshotUtils.storeSnapshot(snapshot, configStore, changeEventQueue);
        deviceBlocklistHelper.storeDeviceBlocklist(deviceBlocklist);
    }

    private void processBlockListDevices(
            NetworkSnapshot snapshot,
            SnapshotDeviceBlocklistHelper deviceBlocklistHelper,
            SnapshotDeviceBlocklist.Builder deviceBlocklist
    ) throws Exception {
        long snapTs = snapshot.getSnapshotTs();
        int cid = snapshot.getModelKey().getCustomerId();
        List<SnapshotDeviceBlocklist.DeviceInfo> blockedDevices = deviceBlocklist.getDevicesList();
        if (NullOrEmpty.isFalse(blockedDevices)) {
            // The map is keyed by object id only, so blocklist entries match snapshot devices by
            // object id.
            Long2ObjectMap<SnapshotDeviceData> oidDeviceDataMap = new Long2ObjectOpenHashMap<>(
                    snapshot.getDevices().size());
            snapshot.getDevices().forEach(d ->
                    oidDeviceDataMap.put(d.getDevice().getModelKey().getObjectId(), d));

            for (SnapshotDeviceBlocklist.DeviceInfo failedDeviceInfo : blockedDevices) {
                ModelKey deviceMk = new ModelKey(failedDeviceInfo.getDeviceMk());
                SnapshotDeviceData deviceData = oidDeviceDataMap.get(deviceMk.getObjectId());
                // A blocklisted device that is not in this snapshot is dropped from the blocklist.
                if (deviceData == null) {
                    logger.error("Blocklisted device not found - {}", deviceMk);
                    deviceBlocklistHelper.removeDeviceFromBlocklist(deviceBlocklist, deviceMk);
                    continue;
                }
                // Create a basic VF device object for the blocklisted device in the snapshot
                Device vfDevice = VfConfigStoreUtils.getDevice(deviceMk, snapTs, configStore);
                // Without a Veriflow device there is nothing to replace, so the block is lifted
                // for this device.
                if (vfDevice == null) {
                    logger.error("Blocklisted VF device not found - {}", deviceMk);
                    deviceBlocklistHelper.removeDeviceFromBlocklist(deviceBlocklist, deviceMk);
                    deviceData.setBlocked(false);
                    continue;
                }

                // The basic device is stored at the device's own timestamp, so later stages read
                // it in place of the real device data.
                Device emptyDevice = DdmApi.createBasicDevice(vfDevice, false, true);
                VfConfigStoreUtils.storeDeviceAsVendorObject(cid, emptyDevice, deviceData.getTd(), configStore,
                        executor);

                // Add the blocklisted device to snapshot errors
                addBlocklistedDeviceErrors(deviceData, failedDeviceInfo.getErrorsList());
                VfSnapshotUtils.setAnyDeviceErrored(snapshot);
                deviceData.setBlocked(true);
                logger.warn("Created basic Veriflow device for blocklisted device {}.", deviceMk);
            }
        }
    }

    void handleSnapshotUpdate(SelfDescribingMessageDO inputSDM,
                              List<SelfDescribingMessageDO> retSdms) throws Exception {
        ByteString payload = inputSDM.getPayloads(0);
        PipelineTrigger updateMsg = PipelineTrigger.newBuilder().mergeFrom(payload).build();

        TriggerType triggerType = updateMsg.getTriggerType();
        long snapTs = updateMsg.getSnapTs();
        long currentTs = Clock.instance().getCurrentTimeMillis();
        ModelKey snapMk = ModelKey.create(updateMsg.getSnapMK());
        ModelKey deviceMk = updateMsg.hasDeviceMK() ? ModelKey.create(updateMsg.getDeviceMK()) : null;

        List<ObjectPipelineError> pipelineErrors = updateMsg.getErrorsList();
        ObjectPipelineError deviceError = null;
        ObjectPipelineError snapshotError = null;
        List<ObjectPipelineError> deviceErrors = new ArrayList<>();

        SnapshotDeviceBlocklistHelper deviceBlocklistHelper = new SnapshotDeviceBlocklistHelper(configStore);

        ModelKeyProto snapMkProto = SnapshotLifecycleSDMsFactory.toMKProto(snapMk);

        switch (triggerType) {
            case TI_DONE:
            case TI_FAILED:
                for (ObjectPipelineError error : pipelineErrors) {
                    // An error whose object key equals the snapshot key is treated as
                    // snapshot-level. All others are treated as device errors.
                    if (error.getObjectMK().equals(snapMkProto)) {
                        snapshotError = error;
                    } else {
                        deviceErrors.add(error);
                    }
                }
                break;

            case DM_DONE:
            case NB_DONE:
            case DM_FAILED:
            case NB_FAILED:
                // Device-stage messages carry one device, so only the first error is used and
                // blocklisted.
                if (!pipelineErrors.isEmpty()) {
                    deviceError = pipelineErrors.get(0);
                    deviceErrors.add(deviceError);
                }
                break;

            default:
                // Do nothing
        }

        logger.info("Updating snapshot for triggerType= {}, snapshotMk= {}, ts= {}, deviceMk= {}",
                triggerType, snapMk, snapTs, deviceMk);

        NetworkSnapshot snapshot = ConfigStoreUtils
                .retrieveCanonicalObjectAsync(configStore, snapMk, NetworkSnapshot.class, snapTs).get();
        // A snapshot that already failed takes no further updates, but a device that failed in DM
        // or NB is still blocklisted for later snapshots.
        if (snapshot.getStage() == SnapshotPipelineStage.FAILED) {
            logger.warn("Snapshot has failed, ignoring update message");

            // Blacklist the device in case of device pipeline failure
            if (triggerType == TriggerType.DM_FAILED || triggerType == TriggerType.NB_FAILED) {
                deviceBlocklistHelper.addDeviceToBlocklistAndStore(deviceMk,
                        deviceError == null ? new ArrayList<PipelineError>() : deviceError.getErrorsList(), currentTs);
            }

            return;
        }

        boolean anyDeviceErrored = addDeviceErrors(snapshot, deviceErrors);
        addSnapshotErrors(snapshot, snapshotError);
        if (anyDeviceErrored) {
            VfSnapshotUtils.setAnyDeviceErrored(snapshot);
        }

        switch (triggerType) {
            case TI_DONE:
                // With no devices, the stage jumps straight to NB_DONE. endTs, raw-data promotion
                // and done metrics are not recorded on this path.
                if (!snapshot.getDevices().isEmpty()) {
                    snapshot.setStage(SnapshotPipelineStage.TI_DONE);

                    // Trigger DM for each device in the snapshot
                    for (SnapshotDeviceData device : snapshot.getDevices()) {
                        if(!device.isIgnoreDevicePipeline()) {
                            retSdms.add(SnapshotLifecycleSDMsFactory.createDMTriggerSDM(snapMk,
                                    device.getDevice().getModelKey(), snapTs, getClass()));
                        } else {
                            logger.debug("device pipeline not triggered for {} since IgnoreDevicePipeline false",device.getDevice().getModelKey());
                            // Skipped devices are set to NB_DONE so that the all-devices-done
                            // check can pass without them.
                            device.setStage(SnapshotDeviceStage.NB_DONE);
                        }
                    }

                    // Checked here because every device may have skipped its pipeline, leaving no
                    // NB_DONE message to come.
                    checkAndMarkSnapshotComplete(currentTs, snapshot);
                } else {
                    // roll up the snapshot, since no devices to process 
                    snapshot.setStage(SnapshotPipelineStage.NB_DONE);
                }

                // Trigger RI and TL, also when there are no devices.
                retSdms.add(SnapshotLifecycleSDMsFactory.createRITriggerSDM(snapMk, snapTs, getClass()));
                // RI and TL are triggered on every TI_DONE, independent of per-device progress.
                retSdms.add(SnapshotLifecycleSDMsFactory.createTLTriggerSDM(snapMk, snapTs, getClass()));
                break;

            case TI_FAILED:
                markSnapshotAsFailed(snapshot, SnapshotErrorType.TI_PIPELINE_ERROR, "Error in TI stage");
                break;

            case DM_DONE:
                SnapshotDeviceData deviceData = VfSnapshotUtils.getSnapshotDevice(snapshot, deviceMk);
                deviceData.setStage(SnapshotDeviceStage.DM_DONE);

                // Trigger NB for the device
                retSdms.add(SnapshotLifecycleSDMsFactory.createNBTrigger(snapMk, deviceMk, snapTs, getClass()));
                break;

            case NB_DONE:
                deviceData = VfSnapshotUtils.getSnapshotDevice(snapshot, deviceMk);
                deviceData.setStage(SnapshotDeviceStage.NB_DONE);
                checkAndMarkSnapshotComplete(currentTs, snapshot);
                break;

            case DM_FAILED:
            case NB_FAILED:
                deviceData = VfSnapshotUtils.getSnapshotDevice(snapshot, deviceMk);
                deviceData.setStage(SnapshotDeviceStage.FAILED);

                // A single device failure fails the whole snapshot. Later NB_DONE messages for
                // other devices are then ignored.
                markSnapshotAsFailed(snapshot, SnapshotErrorType.DEVICE_PIPELINE_ERROR, "Error for device - " +
                        deviceMk);
                VfSnapshotUtils.setAnyDeviceErrored(snapshot);

                // Blocklist the failed device
                deviceBlocklistHelper.addDeviceToBlocklistAndStore(deviceMk,
                        deviceError == null ? new ArrayList<PipelineError>() : deviceError.getErrorsList(), currentTs);
                break;

            default:
                // Any trigger type not handled above is rejected here, whereas the error-sorting
                // switch above ignores it.
                throw new RuntimeException("Unsupported trigger type - " + triggerType);

        }

        VfSnapshotUtils.storeSnapshot(snapshot, configStore, changeEventQueue);
        logger.info("Snapshot updated successfully");
    }

    /**
     * Check snapshot completion on successful addition of devices to snapshot.
     *
     * @param currentTs    current timestamp
     * @param snapshot    seed snapshot
     */
    @VisibleForTesting
    protected void checkAndMarkSnapshotComplete(long currentTs, NetworkSnapshot snapshot) {
        // The snapshot is done once every device has reached NB_DONE.
        boolean isNBDoneForAllDevices = snapshot.getDevices().stream().allMatch(device ->
                device.getStage() == SnapshotDeviceStage.NB_DONE);
        // allMatch is true on an empty device list, so a snapshot with no devices counts as done.
        if (isNBDoneForAllDevices) {
            snapshot.setStage(SnapshotPipelineStage.NB_DONE);
            snapshot.setEndTs(currentTs);
            logger.info("Snapshot completed successfully for {} at time {}",
                    snapshot.getModelKey(), snapshot.getSnapshotTs());

            // Make the raw files permanent
            try {
                // A failure here is only logged; the snapshot remains NB_DONE.
                VfFileUtils.makeRawDataPermanent(snapshot);
            } catch (IOException e) {
                CommonUtils.logException(logger, e,
                        "Error making raw data permanent, raw data may not be available", Collections.emptySet());
            }

            recordSnapshotDoneMetrics(snapshot);
        }
    }

    /**
     * Marks a snapshot as failed, with the error string as specified.
     *
     * @param snapshot the snapshot to mark as failed
     * @param errorType the error type
     * @param errorString the error string to be added
     */
    void markSnapshotAsFailed(NetworkSnapshot snapshot, @Nullable SnapshotErrorType errorType,
                              @Nullable String errorString) {
        snapshot.setStage(SnapshotPipelineStage.FAILED);
        snapshot.setEndTs(Clock.instance().getCurrentTimeMillis());

        if(errorType != null && errorString != null) {
            VfSnapshotUtils.addSnapshotError(snapshot, errorType, errorString);
        }
        int cid = snapshot.getModelKey().getCustomerId();
        if (errorType != null) {
            // The gauge reports the enum ordinal, so reordering SnapshotErrorType changes the
            // reported values.
            PelvanixMetrics.gauge(SNAP_ERROR_TYPE, errorType::ordinal,
                    PelvanixMetrics.DD_REPORTER,
                    "cid", Integer.toString(cid));
        }
        PelvanixMetrics.counter(SNAP_FAILED_COUNTER,
                PelvanixMetrics.DD_REPORTER,
                "cid", Integer.toString(cid)).inc();
    }

    private void recordSnapshotDoneMetrics(NetworkSnapshot snapshot) {
        String cid = Integer.toString(snapshot.getModelKey().getCustomerId());
        PelvanixMetrics.gauge(SNAP_CREATE_TS, snapshot::getStartTs, PelvanixMetrics.DD_REPORTER,"cid", cid);
        PelvanixMetrics.gauge(SNAP_TIME_TAKEN, ()->snapshot.getEndTs() - snapshot.getStartTs(),
                PelvanixMetrics.DD_REPORTER, "cid", cid);
        PelvanixMetrics.gauge(SNAP_NUM_DEVICES, ()->snapshot.getDevices().size(), PelvanixMetrics.DD_REPORTER, "cid", cid);

        int totalRuleCount = 0;
        int maxRuleCount = 0;
        int sharedCount = 0;
        int hostRouterCount = 0;
        int virtualDeviceCount = 0;
        for (SnapshotDeviceData device : snapshot.getDevices()) {
            // Negative rule counts are clamped to 0 so they cannot lower the total or the maximum.
            int ruleCount = Math.max(device.getRuleCount(), 0);
            maxRuleCount = Math.max(ruleCount, maxRuleCount);
            totalRuleCount += ruleCount;
            int ot = device.getDevice().getModelKey().getObjectType();
            if (VfSnapshotUtils.isSharedDeviceType(ot))
                sharedCount += 1;
            // host router device object type
            if (ot == ObjectType.VF_HOST_ROUTER_VALUE)
                hostRouterCount += 1;
            if (VfSnapshotUtils.isNsxDevice(device))
                virtualDeviceCount += 1;
        }

        // Lambdas need effectively final values, so each loop result is copied before its gauge is
        // registered.
        int totalRuleCountResult = totalRuleCount;
        PelvanixMetrics.gauge(SNAP_NUM_RULE_COUNT, () -> totalRuleCountResult,
                PelvanixMetrics.DD_REPORTER,"cid", cid);
        int maxRuleCountResult = maxRuleCount;
        PelvanixMetrics.gauge(SNAP_MAX_RULE_COUNT, () -> maxRuleCountResult,
                PelvanixMetrics.DD_REPORTER,"cid", cid);
        int sharedCountResult = sharedCount;
        PelvanixMetrics.gauge(SNAP_NUM_SHARED_DEVICES, ()->sharedCountResult,
                PelvanixMetrics.DD_REPORTER, "cid", cid);
        int hostRouterCountResult = hostRouterCount;
        PelvanixMetrics.gauge(SNAP_NUM_HR_DEVICES, ()->hostRouterCountResult,
                PelvanixMetrics.DD_REPORTER, "cid", cid);
        int virtualDeviceCountResult = virtualDeviceCount;
        PelvanixMetrics.gauge(SNAP_NUM_VIRTUAL_DEVICES, ()->virtualDeviceCountResult,
                PelvanixMetrics.DD_REPORTER, "cid", cid);
        PelvanixMetrics.counter(SNAP_COMPLETED_COUNTER,
                PelvanixMetrics.DD_REPORTER,
                "cid", cid).inc();
    }

    /**
     * Calculates the number of entities that should be added to the snapshot taking into account the entities and
     * adjacent entities, for NSX topologies if needed.
     *
     * @param snapshot the network snapshot
     * @param topologyLayoutProgram the program that generates the topology edges
     * @param searchUtils the utils for the getAdjacentTopologyEntities query
     * @param customerId the cid
     * @param entityLimit the currently configured entity limit
     * @return overall entity count
     */
    private int getEntityCountWithEdgesIfNeeded(NetworkSnapshot snapshot,
                                                TopologyLayoutProgram topologyLayoutProgram,
                                                SearchUtils searchUtils,
                                                int customerId,
                                                int entityLimit) {
        List<SnapshotDeviceData> remainingDevices = snapshot.getDevices();
        // Edges are counted only while the device count is within the limit. Above it, the device
        // count alone already exceeds the limit. Example: limit 500 with 600 devices returns 600
        // without a query; 400 devices plus 150 edges returns 550.
        if (remainingDevices.size() <= entityLimit) {
            // get topological edges only if the number of provided entities doesn't exceed the limit, to save some
            // computation time
            Set<String> mks = remainingDevices.stream()
                    .map(deviceData -> deviceData.getDevice().getModelKey().toString())
                    .collect(Collectors.toCollection(HashSet::new));
            return remainingDevices.size() + topologyLayoutProgram.getVeriflowTopologyEdgeCount(mks, searchUtils,
                    customerId, snapshot.getSnapshotTs());
        }
        return remainingDevices.size();
    }

    /**
     * Checks entity count limits for the snapshot.
     *
     * @param snapshot the network snapshot
     * @param customerId the cid
     * @param entityLimit the max entity limit to be enforced on this snapshot
     * @param nsxDevices the list of ns devices that will be eliminated from the snapshot if too many entities are
     *                   found. This list will get cleared if there are still too many entities, after removing it from
     *                   the snapshot.
     * @param physicalDevices the list of physical entities that will be eliminated from the snapshot if too many
     *                        entities are found. This list will get cleared if there are still too many entities, after
     *                        removing it from the snapshot.
     */
    private void checkEntityLimits(NetworkSnapshot snapshot,
                                   int customerId,
                                   int entityLimit,
                                   List<SnapshotDeviceData> nsxDevices,
                                   List<SnapshotDeviceData> physicalDevices)
            throws RuntimeException {
        // Zero means no entity limit. In that case the UI entity count is left unset on the
        // snapshot.
        if (entityLimit == 0) {
            // limit not set
            return;
        }

        // create a program just to get the edges of topology
        TopologyLayoutProgram topologyLayoutProgram = new TopologyLayoutProgram();
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);

        int entityCount = getEntityCountWithEdgesIfNeeded(snapshot,
                topologyLayoutProgram,
                searchUtils,
                customerId,
                entityLimit);

        if (entityCount > entityLimit) {
            String errorString = String.format("The entity count has exceeded the maximum capacity. The entity limit " +
                            "is %d. Entity count is %d.", entityLimit, entityCount);
            VfSnapshotUtils.addSnapshotError(snapshot, SnapshotErrorType.ENTITY_COUNT_BOUND_EXCEEDED, errorString);
            logger.error(errorString);

            // first try to remove the nsx devices
            for (SnapshotDeviceData deviceData : nsxDevices) {
                snapshot.removeDevice(deviceData);
            }

            // The caller's list is cleared so that the empty-list check after this method reflects
            // which devices are still in the snapshot.
            nsxDevices.clear();

            entityCount = getEntityCountWithEdgesIfNeeded(snapshot,
                    topologyLayoutProgram,
                    searchUtils,
                    customerId,
                    entityLimit);

            if (entityCount > entityLimit) {
                // the physical entities alone are higher than the allowed entity limit
                logger.error("Number of physical entities ({}) higher than entityLimit ({}).",
                        entityCount, entityLimit);
                for (SnapshotDeviceData deviceData : physicalDevices) {
                    snapshot.removeDevice(deviceData);
                }
                // Clearing both lists is what makes the caller fail the snapshot with no devices
                // left.
                physicalDevices.clear();
            }
        }

        // The count may include topology edges. Devices hidden from the UI are subtracted from it,
        // not from the device count alone.
        int uiEntityCount = entityCount;
        for (SnapshotDeviceData deviceData : snapshot.getDevices()) {
            if (!VfSnapshotUtils.displayDeviceInUI(deviceData)) {
                uiEntityCount--;
            }
        }
        snapshot.setUiEntityCount(uiEntityCount);
    }

    /**
     * Verify that the snapshot is within the bounds. This verifies both overall device count and rule count
     * for individual devices.
     *
     * @param snapshot the snapshot to check
     * @param deviceBlocklist the device blocklist
     * @param deviceBlocklistHelper provides methods related to snapshot device blocklist
     * @param currentTs get the current time stamp
     * @return true if the snapshot meets the bounds checks, false otherwise
     * @throws Exception if there is a problem getting the snapshot
     */
    private boolean checkSnapshotBounds(NetworkSnapshot snapshot, SnapshotDeviceBlocklist.Builder deviceBlocklist,
            SnapshotDeviceBlocklistHelper deviceBlocklistHelper, long currentTs) throws Exception {
        ISystemLimitsManager mgr = SystemLimitsManagerFactory.getSystemLimitsManager(policyManager);
        int customerId = snapshot.getModelKey().getCustomerId();
        // Platform limits are used when available. The per-customer policy overrides are read only
        // when none are returned.
        PlatformLimits platformLimits = mgr.getPlatformLimits(InfraUtils.getCurrentBrick(), InfraUtils
                .getNumberOfPlatforms(), customerId);

        int physicalDeviceCountLimit;
        int ruleCountLimit;
        int networkRuleCountLimit;
        int entityLimit;
        boolean failOnDeviceRuleCountExceeded =
                failOnDeviceRuleCountExceeded(customerId);

        if (platformLimits != null) {
            physicalDeviceCountLimit = platformLimits.getNumDevices();
            ruleCountLimit = platformLimits.getVeriflowDeviceRuleCount();
            networkRuleCountLimit = platformLimits.getVeriflowNetworkRuleCount();
            entityLimit = platformLimits.getVeriflowEntityCount();
        } else {
            physicalDeviceCountLimit = (int) VeriflowUtils.getPolicyPropertyValue(policyManager, customerId,
                    IPolicyManager.PROPERTY.PLATFORM_NUM_DEVICES_OVERRIDE.value);
            ruleCountLimit = (int) VeriflowUtils.getPolicyPropertyValue(policyManager, customerId,
                    IPolicyManager.PROPERTY.PLATFORM_VERIFLOW_DEVICE_RULE_COUNT_OVERRIDE.value);
            networkRuleCountLimit = (int) VeriflowUtils.getPolicyPropertyValue(policyManager, customerId,
                    IPolicyManager.PROPERTY.PLATFORM_VERIFLOW_NETWORK_RULE_COUNT_OVERRIDE.value);
            entityLimit = (int) VeriflowUtils.getPolicyPropertyValue(policyManager, customerId,
                    IPolicyManager.PROPERTY.PLATFORM_VERIFLOW_ENTITY_COUNT_OVERRIDE.value);
        }

        boolean physicalDeviceLimitEnforced = VeriflowUtils.getPolicyPropertyValue(policyManager,
                customerId, IPolicyManager.PROPERTY.NUM_DEVICES_LIMIT_ENFORCED.value, false);
        // Turning enforcement off overrides any platform or policy device limit, because zero is
        // read as no limit below.
        if (!physicalDeviceLimitEnforced) {
            // the limit from configuration must NOT be enforced
            physicalDeviceCountLimit = 0;
        }

        List<SnapshotDeviceData> devicesData = snapshot.getDevices();
        List<SnapshotDeviceData> physicalDevices = new ArrayList<>();
        List<SnapshotDeviceData> nsxDevices = new ArrayList<>();

        // If either converter flag reads "true", every NSX device is removed up front. A missing
        // or non-"true" value parses as false.
        String vsphereLimitExceeded = configStore.getKeyValStore().get(customerId,
                "VsphereVfLimitExceeded").get();
        boolean limtExceededInConverter = Boolean.parseBoolean(vsphereLimitExceeded);
        if (!limtExceededInConverter) {
            String nsxtLimitExceeded = configStore.getKeyValStore().get(customerId,
                    "NSXTVfLimitExceeded").get();
            limtExceededInConverter = Boolean.parseBoolean(nsxtLimitExceeded);
        }
        for (SnapshotDeviceData deviceData : devicesData) {
            if (VfSnapshotUtils.isNsxDevice(deviceData)) {
                if (limtExceededInConverter) {
                    snapshot.removeDevice(deviceData);
                } else {
                    nsxDevices.add(deviceData);
                }
            } else {
                physicalDevices.add(deviceData);
            }
        }

        // Losing all NSX devices is only a snapshot error while physical devices remain. It fails
        // the snapshot only when nothing is left.
        if (limtExceededInConverter) {
            String errorString = "Entity Limit Exceeded. No virtual entities were passed to the Snapshot Manager.";
            if (physicalDevices.isEmpty()) {
                errorString += " No physical devices to add to snapshot.";
                markSnapshotAsFailed(snapshot, SnapshotErrorType.ENTITY_COUNT_BOUND_EXCEEDED, errorString);
                return false;
            }
            VfSnapshotUtils.addSnapshotError(snapshot, SnapshotErrorType.ENTITY_COUNT_BOUND_EXCEEDED, errorString);
            logger.error(errorString);
        }

        // A limit of 0 disables this check. It is forced to 0 when enforcement is turned off in
        // policy.
        if ((physicalDeviceCountLimit != 0) && (physicalDevices.size() > physicalDeviceCountLimit)) {
            // Set the global error string and return
            String errorString = String.format("The device count in the network (%d) is more than the maximum " +
                    "capacity of %d. Not triggering the pipeline.", physicalDevices.size(), physicalDeviceCountLimit);
            logger.error(errorString);
            markSnapshotAsFailed(snapshot, SnapshotErrorType.DEVICE_COUNT_BOUND_EXCEEDED, errorString);
            return false;
        }

        int physicalRuleCount = 0;
        int nsxRuleCount = 0;
        // do a similar for-loop to ensure device rule count check is applied on physical and NSX properly.
        for (List<SnapshotDeviceData> curDeviceList : Arrays.asList(physicalDevices, nsxDevices)) {
            for (SnapshotDeviceData device : curDeviceList) {
                ModelKey deviceMk = device.getDevice().getModelKey();

                // Check if the device is in the blocklist.
                if (deviceBlocklistHelper.isDevicePresentInBlocklist(deviceBlocklist, deviceMk)) {
                    logger.warn("Skipping rule count check for blocklisted device {}", deviceMk);
                    continue;
                }

                int deviceRuleCount = device.getRuleCount();
                if ((ruleCountLimit != 0) && (deviceRuleCount > ruleCountLimit)) {
                    // Set the specific device error string
                    String errorString = String.format("The total rule count of %d on device %s is more than the " +
                             "maximum capacity of %d", deviceRuleCount, device.getDevice().getModelKey(),
                            ruleCountLimit);

                    logger.error(errorString);

                    // If set the fail on device rule count exceeded flag then fail the snapshot for all.
                    if (failOnDeviceRuleCountExceeded) {
                        device.setStage(SnapshotDeviceStage.FAILED);

                        markSnapshotAsFailed(snapshot, SnapshotErrorType.DEVICE_RULE_COUNT_BOUND_EXCEEDED,
                                errorString);
                        VfSnapshotUtils.setAnyDeviceErrored(snapshot);
                        VfSnapshotUtils.addDeviceError(device, SnapshotErrorType.DEVICE_RULE_COUNT_BOUND_EXCEEDED,
                                errorString);
                        return false;
                    }

                    // Blocklist the device with rule count exceeded error.
                    deviceBlocklistHelper.addDeviceToBlocklist(deviceBlocklist, deviceMk, SnapshotUpdateTriggerUtils.
                            createPipelineError(SnapshotErrorType.DEVICE_RULE_COUNT_BOUND_EXCEEDED, errorString),
                            currentTs);
                    deviceRuleCount = 0; // rule count must be cleared for this device to avoid node exceeding limit
                    // A device blocked here is still part of the snapshot. Its basic Veriflow
                    // device is created later by processBlockListDevices, and only when TI is
                    // triggered.
                    device.setBlocked(true);
                }
                // Do this check after we set device rule count to 0, since this can possibly help us
                // to avoid a device from exceeding network rule count limit.
                if (curDeviceList == nsxDevices) {
                    // Lists are told apart by reference. Physical and NSX totals are kept separate
                    // so the network-wide check below can see whether physical rules alone exceed
                    // the limit.
                    nsxRuleCount += deviceRuleCount;
                } else {
                    physicalRuleCount += deviceRuleCount;
                }
            }
        }

        // Check for network rule count exceeding more than allowed limit
        if ((networkRuleCountLimit != 0) && (nsxRuleCount + physicalRuleCount > networkRuleCountLimit)) {
            String errorString = String.format("High network-wide rule count (%d). The limit is %d.",
                    physicalRuleCount + nsxRuleCount, networkRuleCountLimit);
            // Physical rules alone over the limit fail the snapshot, because dropping NSX devices
            // cannot help. Otherwise only the NSX devices are dropped. Example: limit 1000,
            // physical 800, NSX 300 gives a total of 1100, so NSX is removed and 800 physical
            // rules go on.
            if (physicalRuleCount > networkRuleCountLimit) {
                // the physical network is already higher than the networkRuleCountLimit, so we are not adding any
                // nsx rules at all
                errorString += " Not triggering the pipeline.";
                logger.error(errorString);
                markSnapshotAsFailed(snapshot, SnapshotErrorType.NETWORK_RULE_COUNT_BOUND_EXCEEDED, errorString);
                return false;
            } else {
                // could work just with physical devices. Remove all other devices
                for (SnapshotDeviceData deviceData : nsxDevices) {
                    snapshot.removeDevice(deviceData);
                }

                nsxDevices.clear();

                errorString += " Skipping virtual components.";
                if (physicalDevices.isEmpty()) {
                    errorString += " No physical devices that can be added to snapshot, marked it as failed.";
                    markSnapshotAsFailed(snapshot, SnapshotErrorType.NETWORK_RULE_COUNT_BOUND_EXCEEDED, errorString);
                    logger.error(errorString);
                    return false;
                } else {
                    VfSnapshotUtils.addSnapshotError(snapshot, SnapshotErrorType.NETWORK_RULE_COUNT_BOUND_EXCEEDED,
                            errorString);
                    logger.error(errorString);
                }
            }
        }

        // Entity limits are checked only if some device survived the rule checks.
        if (!nsxDevices.isEmpty() || !physicalDevices.isEmpty()) {
            checkEntityLimits(snapshot,
                    customerId,
                    entityLimit,
                    nsxDevices,
                    physicalDevices);
            // Both lists are empty only after physical devices were removed too, since NSX devices
            // are removed first.
            if (nsxDevices.isEmpty() && physicalDevices.isEmpty()) {
                logger.error("No devices left to add after checking entity limits. Not triggering the pipeline.");
                // No error type or string is passed, so no snapshot error or error-type gauge is
                // recorded; only the failed counter increments.
                markSnapshotAsFailed(snapshot, null, null);
                return false;
            }
        }

        logger.info("There are {} NSX devices and {} physical devices to be included in the current snapshot.",
                nsxDevices.size(), physicalDevices.size());

        // TI_TRIGGERED is set only on this success path. Every early return has already marked the
        // snapshot FAILED.
        snapshot.setStage(SnapshotPipelineStage.TI_TRIGGERED);
        // both are validated for limits
        return true;
    }

    /**
     * Get additional models to fetch for the device
     * Can be specialized per device
     * @param modelKey the device key
     * @param deviceTd the device timestamp
     * @return set of VF object types for which we need additional information
     */
    private Set<ObjectType> getAdditionalOTs(ModelKey modelKey, long deviceTd)  {
        Set<ObjectType> additionalOTs = new HashSet<>();
        try {
            if ((modelKey.getObjectType() == ObjectType.PAN_NSX_VMSERIES_DEVICE.getNumber()) ||
                    (modelKey.getObjectType() == ObjectType.PAN_PHYSICAL_DEVICE.getNumber())) {
                additionalOTs.add(ObjectType.FIREWALL);
            } else if (modelKey.getObjectType() == ObjectType.CISCO_L3SWITCH_DEVICE.getNumber() ||
                    modelKey.getObjectType() == ObjectType.CISCO_N5K_DEVICE.getNumber()) {

                CiscoL3SwitchDevice device = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                        modelKey, CiscoL3SwitchDevice.class, deviceTd).get();

                // Cisco ASA models are treated as firewalls, F5 devices as load balancers
                if (device != null) {
                    String vendor = device.getVendor();
                    String model = device.getModel();
                    if (vendor != null) {
                        // Vendor names are matched as case-insensitive substrings. Cisco adds
                        // FIREWALL only for ASA models, and F5 adds LB_DEVICE.
                        if (vendor.toLowerCase().contains(VendorType.cisco.getVendorName().toLowerCase())) {
                            if (model != null && model.toLowerCase().contains(CISCO_ASA.toLowerCase())) {
                                additionalOTs.add(ObjectType.FIREWALL);
                            }
                        } else if (vendor.toLowerCase().contains(VendorType.f5.getVendorName().toLowerCase())) {
                            additionalOTs.add(ObjectType.LB_DEVICE);
                        }
                    }
                }
            } else if (modelKey.getObjectType() == ObjectType.NSXT_MP_NODE.getNumber()) {
                additionalOTs.add(ObjectType.VM);
            }

            return additionalOTs;
        } catch (Exception e) {
            // Checked exceptions from the store lookup are rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Deletes the snapshot temp files.
     *
     * @param snapMK the current snapshot key
     * @param prevSnapshot the previous snapshot (can be null)
     * @throws Exception if there is a problem during cleanup
     */
    void doFilesCleanup(ModelKey snapMK, @Nullable NetworkSnapshot prevSnapshot) throws Exception {
        int cid = snapMK.getCustomerId();
        // The size cap scales with platform count. Example: the default 102,400 MB with 3
        // platforms gives 307,200 MB.
        int maxMB = getMaxMBPerPlatform(cid) * InfraUtils.getNumberOfPlatforms();

        // Temp files use their own, shorter retention. Default is 10 hours.
        int retentionMinsSnapshotTempFiles = getNetworkSnapshotRetentionTempFiles(cid);
        logger.info("retentionMinsSnapshotTempFiles={}", retentionMinsSnapshotTempFiles);
        // Temp files are cleaned first, under their own shorter retention (600 minutes by
        // default).
        VfFileUtils.deleteSnapshotTempFiles(snapMK, prevSnapshot, retentionMinsSnapshotTempFiles, maxMB);
        
        int retentionMins = getNetworkSnapshotRetentionMins(cid);
        logger.info("retentionMins={}", retentionMins);
        VfFileUtils.deleteRetentionBasedSnapshotFiles(configStore, 
        		                                      snapMK, 
        		                                      retentionMins, 
        		                                      maxMB, 
        		                                      executor);
    }
    
    private int getNetworkSnapshotRetentionTempFiles(int cid) {
        String retentionProperty = IPolicyManager.PROPERTY.RETENTION_MINS_NETWORK_SNAP_TEMP_FILES.value;
        return (int) policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                retentionProperty, (long) DEFAULT_RETENTION_MINS_TEMP_FILES).longValue();
    }

    private int getNetworkSnapshotRetentionMins(int cid) {
        String retentionProperty = IPolicyManager.PROPERTY.RETENTION_MINS_NETWORK_SNAPHSOT.value;
        // The default is 10,080 minutes. The long policy value is narrowed to int.
        return (int) policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                retentionProperty, (long) DEFAULT_RETENTION_MINS).longValue();
    }

    private int getMaxMBPerPlatform(int cid) {
        String retentionProperty = IPolicyManager.PROPERTY.NETWORK_SNAPSHOT_MAX_MB_PER_PLATFORM.value;
        return (int) policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                retentionProperty, DEFAULT_MAX_MB_PER_PLATFORM).longValue();
    }

    /**
     * Returns the snapshot pipeline timeout in milliseconds.
     *
     * @return snapshot timeout in milliseconds.
     */
    long getSnapshotTimeoutMillis(int cid) {
        long timeoutHrs = policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.NETWORK_SNAPSHOT_TIMEOUT_HRS.value, DEFAULT_SNAPSHOT_TIMEOUT_HRS);
        // Example: the default 4 hours times 3,600,000 gives 14,400,000 ms.
        return timeoutHrs * HOUR_TO_MILLIS;
    }

    /**
     * Returns the device blocklist expiry time in milliseconds.
     *
     * @return snapshot device blocklist expiry time in milliseconds.
     */
    private long getDeviceBlocklistExpiryTimeMillis(int cid) {
        long expiryHrs = policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.NETWORK_SNAPSHOT_DEVICE_BLACKLIST_EXPIRY_HRS.value,
                DEFAULT_SNAPSHOT_DEVICE_BLACKLIST_EXPIRY_HRS);
        // Example: the default 4 hours gives 14,400,000 ms.
        return expiryHrs * HOUR_TO_MILLIS;
    }

    private boolean failOnDeviceRuleCountExceeded(int cid) {
        return  policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.NETWORK_SNAPSHOT_FAIL_ON_DEVICE_RULE_COUNT_EXCEEDED.value,
                DEFAULT_FAIL_ON_DEVICE_RULE_COUNT_EXCEEDED);
    }


    /**
     * Checks if the given trigger is a valid one for the current overall snapshot stage. The device stage is not
     * getting checked for nb triggers.
     *
     * @param triggerType the type of trigger received
     * @param snapshotStage the current overall snapshot stage
     * @return true if the trigger is valid for given stage, false otherwise
     */
    public static boolean isValidSnapshotStage(TriggerType triggerType, SnapshotPipelineStage snapshotStage) {
        // A failed snapshot accepts no trigger of any type.
        if (snapshotStage == SnapshotPipelineStage.FAILED) {
            return false;
        }

        if (triggerType == TriggerType.TI) {
            // These comparisons depend on the declaration order of SnapshotPipelineStage.
            return snapshotStage.ordinal() < SnapshotPipelineStage.TI_DONE.ordinal();

        } else if (triggerType == TriggerType.DM) {
            return snapshotStage.ordinal() < SnapshotPipelineStage.DM_DONE.ordinal();

        } else if (triggerType == TriggerType.NB) {
            return snapshotStage.ordinal() < SnapshotPipelineStage.NB_DONE.ordinal();

        }
        // Trigger types other than TI, DM and NB are never valid.
        return false;
    }

    /**
     * Checks if the given trigger is a valid one for the current device stage.
     *
     * @param triggerType the type of trigger received
     * @param deviceStage the current device stage
     * @param snapshotStage the current overall snapshot stage
     * @return true if the trigger is valid for given device stage, false otherwise
     */
    public static boolean isValidDeviceStage(TriggerType triggerType, SnapshotDeviceStage deviceStage,
                                             SnapshotPipelineStage snapshotStage) {
        if (!isValidSnapshotStage(triggerType, snapshotStage)) {
            return false;
        }

        if (triggerType == TriggerType.DM) {
            // These comparisons depend on the declaration order of SnapshotDeviceStage.
            return deviceStage.ordinal() < SnapshotDeviceStage.DM_DONE.ordinal();

        } else if (triggerType == TriggerType.NB) {
            return deviceStage.ordinal() < SnapshotDeviceStage.NB_DONE.ordinal();

        }

        // TI is not a per-device trigger, so it is never valid for a device stage.
        return false;
    }

    /**
     * Adds the given errors to the given device in the snapshot.
     *
     * @param deviceData the device to add error to
     * @param errors the list of device errors
     */
    private void addBlocklistedDeviceErrors(SnapshotDeviceData deviceData, List<PipelineError> errors) {
        addDeviceErrors(deviceData, SnapshotUpdateTriggerUtils.createObjectPipelineErrors(
                        deviceData.getDevice().getModelKey(), errors));
    }

    /**
     * Adds the given errors to the given device in the snapshot.
     *
     * @param deviceData the device to add error to
     * @param errors the list of device errors
     */
    private void addDeviceErrors(SnapshotDeviceData deviceData, List<ObjectPipelineError> errors) {
        for (ObjectPipelineError objectError : CollectionUtils.emptyIfNull(errors)) {
            for (PipelineError error : objectError.getErrorsList()) {
                VfSnapshotUtils.addDeviceError(deviceData,
                        SnapshotErrorType.valueOf(error.getErrorType()), error.getErrorMsg());
            }
        }
    }

    /**
     * Adds the given errors to the corresponding devices in the snapshot.
     *
     * @param snapshot the snapshot to add error to
     * @param errors the list of device errors
     * @return true if some device had an error
     */
    @VisibleForTesting
    public static boolean addDeviceErrors(NetworkSnapshot snapshot, List<ObjectPipelineError> errors) {
        boolean anyDeviceErrored = false;
        for (ObjectPipelineError objectError : CollectionUtils.emptyIfNull(errors)) {
            SnapshotDeviceData deviceData = VfSnapshotUtils.getSnapshotDevice(snapshot,
                    ModelKey.create(objectError.getObjectMK()));
            for (PipelineError error : CollectionUtils.emptyIfNull(objectError.getErrorsList())) {
                VfSnapshotUtils.addDeviceError(deviceData,
                        SnapshotErrorType.valueOf(error.getErrorType()), error.getErrorMsg());
                anyDeviceErrored = true;
            }
        }
        return anyDeviceErrored;
    }

    /**
     * Adds the given errors to the snapshot.
     *
     * @param snapshot the snapshot to add errors to
     * @param errors the snapshot errors
     */
    private void addSnapshotErrors(NetworkSnapshot snapshot, ObjectPipelineError errors) {
        if (errors != null) {
            for (PipelineError error : CollectionUtils.emptyIfNull(errors.getErrorsList())) {
                VfSnapshotUtils.addSnapshotError(snapshot,
                        SnapshotErrorType.valueOf(error.getErrorType()), error.getErrorMsg());
            }
        }
    }

    private void createSnapshotDeviceDataWithTime(DeviceTime deviceTime,
                                                  Collection<SnapshotDeviceData> devices) {
        ModelKey deviceMk = ModelKey.create(deviceTime.getDeviceMK());
        long td = deviceTime.getDeviceTs();
        Set<ObjectType> additionalOTs = getAdditionalOTs(deviceMk, td);
        devices.add(VfSnapshotUtils.createSnapshotDeviceData(deviceMk, td, deviceTime.getMarkerTs(),
                additionalOTs, configStore));
    }

    /**
     * Cleans up any device for which parsed data is missing.
     *
     * @param snapshot network snapshot object to clean up
     * @return an error string to describe the cleanup action
     */
    private String cleanUpMissingParsedData(NetworkSnapshot snapshot) {
        List<SnapshotDeviceData> devices = snapshot.getDevices();

        List<SnapshotDeviceData> devicesToBeRemoved =
                devices.stream().filter(d -> d.getRuleCount() == -1).collect(Collectors.toList());
        String error = null;
        if (!devicesToBeRemoved.isEmpty()) {
            List<String> mksToBeRemoved =
                    devicesToBeRemoved.stream().map(d -> d.getDevice().getModelKey().getKey())
                            .collect(Collectors.toList());
            error = "Empty devices in snapshot: " + String.join(", ", mksToBeRemoved);

            for (SnapshotDeviceData deviceData : devicesToBeRemoved) {
                logger.info("Removing device {} from snapshot due to missing parsed device.",
                        deviceData.getDevice().getModelKey().getKey());
                snapshot.removeDevice(deviceData);
            }

            BatchOperation batchOperation = new BatchOperation(executor, logger);
            for (SnapshotDeviceData deviceData : devicesToBeRemoved) {
                // Delete the marker for the device.
                ModelKey mk = deviceData.getDevice().getModelKey();
                logger.info("Deleting marker for device {} due to missing parsed device.", mk.getKey());
                // The marker delete is written at one millisecond after the snapshot time.
                batchOperation.submit(() -> ConfigStoreUtils
                        .delete(mk.getCustomerId(), configStore, mk,
                        BaseCoreEntity.PropertyName._marker.name(), snapshot.getSnapshotTs() + 1, false));
            }
            batchOperation.complete();
        }

        // Null when no device was removed.
        return error;
    }

    /**
     * Filters manager IDs for customer based on provided filter
     *
     * @param deviceTs map of deviceMK to deviceTs
     * @param customerId customer ID
     */
    void filterManagerIds(Map<ModelKey, Long> deviceTs, int customerId) {
        logger.info("Checking for manager IDs filters for CID: {}", customerId);
        NetworkMapManagerFilter.Builder filterBuilder = VfSnapshotUtils.fetchNetworkMapManagerFilter(customerId,
                configStore);
        List<String> allowedManagerIds = filterBuilder.getAllowedManagersList();
        List<String> deniedManagerIds = filterBuilder.getDeniedManagersList();
        // With no filters configured, every device is kept.
        if (allowedManagerIds.isEmpty() && deniedManagerIds.isEmpty()) {
            logger.info("Empty allowed and denied manager filters.");
            return;
        }
        Set<ModelKey> mksToRemove = ConcurrentHashMap.newKeySet();
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (ModelKey mk : deviceTs.keySet()) {
            batchOperation.submit(() ->
                    filterSingleDeviceBasedOnManagerId(mk, allowedManagerIds, deniedManagerIds, mksToRemove));
        }
        batchOperation.complete();
        // Keys are removed only after all filter tasks have been submitted and completed. The
        // removal set is concurrent because tasks add to it from the executor.
        deviceTs.keySet().removeAll(mksToRemove);
    }

    private void filterSingleDeviceBasedOnManagerId(ModelKey mk, List<String> allowedManagerIds,
                                                    List<String> deniedManagerIds, Set<ModelKey> mksToRemove) {
        logger.debug("Checking manager ID filter for device MK: {}", mk);
        try {
            String managerID = VfConfigStoreUtils.getManagerVendorIdPair(mk, configStore).getLeft();
            boolean keepDevice = true;
            // Deny is checked first, so a manager matching both a denied and an allowed entry is
            // removed.
            for (String deniedManagerId : deniedManagerIds) {
                // A manager id matches an entry either by equal strings or by falling in that
                // entry's subnet.
                if (Util.isInSubnet(managerID, deniedManagerId) || managerID.equals(deniedManagerId)) {
                    logger.info("Removing device {} with manager ID {} from snapshot based on denied device " +
                            "filter {}", mk.getKey(), managerID, deniedManagerId);
                    keepDevice = false;
                    break;
                }
            }
            // With a non-empty allow list, a device is kept only if some entry matches. Each
            // non-match clears the flag until a match sets it and breaks.
            if (keepDevice && !allowedManagerIds.isEmpty()) {
                for (String allowedManagerId : allowedManagerIds) {
                    if (Util.isInSubnet(managerID, allowedManagerId) || managerID.equals(allowedManagerId)) {
                        logger.info("Keeping device {} with manager ID {} in snapshot based on allowed device " +
                                "filter {}", mk.getKey(), managerID, allowedManagerId);
                        keepDevice = true;
                        break;
                    } else {
                        keepDevice = false;
                    }
                }
            }
            if (!keepDevice) {
                logger.info("Removing device {} from snapshot.", mk.getKey());
                mksToRemove.add(mk);
            }
        } catch (Exception e) {
            // On any error the device is not added to the removal set, so it stays in the
            // snapshot.
            CommonUtils.logException(logger, e, "Error in processing filter list for device: " + mk.getKey());
        }
    }

    boolean shouldTriggerRetention(int cid) {
        long triggerRetentionPeriodMins = VeriflowUtils.getPolicyPropertyValue(policyManager, cid,
                IPolicyManager.PROPERTY.VF_RETENTION_CLEANUP_PERIOD_MIN.value);
        // Negative periods are clamped to 0, which makes retention trigger on every call.
        if (triggerRetentionPeriodMins < 0) {
            logger.warn("triggerRetentionPeriodMins is less than 0. Setting to 0.");
            triggerRetentionPeriodMins = 0;
        }

        long now = Clock.instance().getCurrentTimeMillis();

        ConfigStore.KeyValueStore kv = configStore.getKeyValStore();
        try {
            String lastTriggerTs = kv.get(cid, LAST_RETENTION_TRIGGERED_KV_KEY).get();
            // With no stored timestamp, retention triggers right away.
            if (lastTriggerTs != null) {
                long lastTriggerTsMs = Long.parseLong(lastTriggerTs);
                // Integer division floors the value. Example: 119,999 ms elapsed counts as 1
                // minute.
                long elapsedMinsSinceLastTrigger = (now - lastTriggerTsMs) / 60000;

                logger.info("{} mins since last retention trigger. Retention trigger minutes = {} for cid {}",
                        elapsedMinsSinceLastTrigger, triggerRetentionPeriodMins, cid);

                if (elapsedMinsSinceLastTrigger < triggerRetentionPeriodMins) {
                    // we haven't reached the trigger retention period
                    return false;
                }
            }
            logger.info("retention trigger mins = {} for cid {}", triggerRetentionPeriodMins, cid);
        } catch (Exception e) {
            // A failed read or parse falls through to triggering and overwrites the stored
            // timestamp.
            logger.error("Error while calculating retention trigger ts. Setting retention trigger to true.");
        }

        // can trigger retention cleanup, update the timestamp.
        kv.set(cid, LAST_RETENTION_TRIGGERED_KV_KEY, String.valueOf(now), Long.MAX_VALUE);

        return true;
    }

}
