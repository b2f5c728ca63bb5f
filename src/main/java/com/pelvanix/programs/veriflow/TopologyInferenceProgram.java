/*
 * Runs one snapshot's TI step. It reads the trigger from the input message, loads the snapshot's
 * devices in parallel from the config store (skipping those excluded from TI), and runs topology
 * inference on the assembled network. Each device's inferred output is hashed and compared with
 * the previous snapshot, so unchanged devices that had already finished can skip the later device
 * pipeline; a periodic force trigger, tracked in the key-value store, overrides that. Links,
 * hosts, STP domains, device collections and HSRP groups are then stored. The updated snapshot is
 * saved last, before success or failure is reported through SnapshotUpdateTriggerUtils.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.VeriflowUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.RedundancyProtocolCollectionDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.DeviceCollectionCatalog;
import com.pelvanix.model.veriflow.DeviceCollectionStoreObject;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.veriflow.SnapshotDeviceStage;
import com.pelvanix.model.veriflow.SnapshotErrorType;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.DeviceCollection;
import com.pelvanix.model.veriflow.core.HsrpEntry;
import com.pelvanix.model.veriflow.core.HsrpGroupEntry;
import com.pelvanix.model.veriflow.core.Interface;
import com.pelvanix.model.veriflow.core.InterfaceCollection;
import com.pelvanix.model.veriflow.core.Link;
import com.pelvanix.model.veriflow.core.Network;
import com.pelvanix.model.veriflow.core.VfHashingUtils;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.model.veriflow.core.enums.DeviceCollectionType;
import com.pelvanix.model.veriflow.core.serialization.DeviceObjectMapper;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

import veriflow.topology.TopologyInferenceManager;

/**
 * Processes SDM messages that carry a PipelineTrigger. execute is the entry point, and the private
 * helpers share state only through the maps, sets and BatchOperation it passes down to them.
 */
public class TopologyInferenceProgram extends BaseSDMProcessor
{
    /**
     * Full list of device data categories loaded for each device when low-profile mode is off; it
     * decides which parts of a device VfConfigStoreUtils.getDevice reads from the config store.
     */
    private static final List<CategoryType> categories =
        ImmutableList
            .of(CategoryType.CT_DEVICE, CategoryType.CT_INTERFACE,
                CategoryType.CT_MAC_TABLE, CategoryType.CT_ARP_TABLE,
                CategoryType.CT_FEX_INTERFACE, CategoryType.CT_VRFS, CategoryType.CT_VLANS,
                CategoryType.CT_IPSEC_TUNNELS, CategoryType.CT_SECURITY_ZONES,
                CategoryType.CT_GRE_TUNNELS, CategoryType.CT_TE_TUNNELS, CategoryType.CT_NAT_INTERFACE,
                CategoryType.CT_NAT_SECURITY_ZONE, CategoryType.CT_LOAD_BALANCER_NODES);
    
    /**
     * Reduced list (device, interfaces, FEX interfaces) used when TopologyInferenceManager reports
     * low-profile mode for the customer, so fewer categories are read per device.
     */
    private static final List<CategoryType> lowProfileCategories =
            ImmutableList.of(CategoryType.CT_DEVICE, CategoryType.CT_INTERFACE,
                            CategoryType.CT_FEX_INTERFACE);

    /**
     * Default number of hours between forced device pipeline runs. A configured period below it is
     * still used, but a warning is logged.
     */
    private static final long DEFAULT_FORCE_TRIGGER_DEVICE_PIPELINE_PERIOD_HRS = 24;
    /**
     * Key-value store key, stored per customer id, that holds the epoch milliseconds of the last
     * forced device pipeline run as a decimal string.
     */
    private static final String LAST_FORCE_TRIGGER_DEVICE_TIMELINE_KV_KEY =
            "VF_LAST_FORCE_TRIGGER_DEVICE_PIPELINE_TS";

    /**
     * Picks the category list from the customer's low-profile policy. execute makes the same
     * choice inline, using the flag it reads once per run.
     */
    protected static List<CategoryType> getCategories(IPolicyManager policyManager, int cid) {
        boolean enableLowProfile = TopologyInferenceManager.isLowProfileModeEnabled(policyManager, cid);
        return enableLowProfile ? lowProfileCategories : categories;
    }

    /**
     * Handles one TI trigger and returns the notification messages built by triggerUtils: TI_DONE
     * on success, and TI_FAILED on a recorded failure or any exception inside the try block. It
     * returns absent when the snapshot's stage does not allow TI. Order matters: links are stored
     * right after inference, device hashes are compared before output is written, and the snapshot
     * itself is stored only after hosts and collections.
     */
    @Override
    @Nonnull
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull
                    SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        // Only the first payload is read, and it must parse as a PipelineTrigger. This runs before
        // the try block, so a missing payload or parse error is thrown to the caller instead of
        // becoming a failure notification.
        ByteString payload = inputSDM.getPayloads(0);
        PipelineTrigger tiTrig = PipelineTrigger.newBuilder().mergeFrom(payload).build();
        SnapshotUpdateTriggerUtils triggerUtils = new SnapshotUpdateTriggerUtils(
                this.getClass(), tiTrig, TriggerType.TI_DONE,
                TriggerType.TI_FAILED);

        try {
            // A message of any other trigger type is reported as a snapshot failure, not silently
            // ignored.
            if (tiTrig.getTriggerType() != TriggerType.TI) {
                triggerUtils.addSnapshotPipelineError("Invalid triggerType - " + tiTrig.getTriggerType());
                return triggerUtils.notifySnapshotFailed();
            }
            ModelKey snapMK = ModelKey.create(tiTrig.getSnapMK());
            long snapTs = tiTrig.getSnapTs();

            logger.info("TI triggered with snaphotMK: {}, snapTs: {}", snapMK.toString(), snapTs);

            // The snapshot is read as of the trigger's timestamp, blocking on the asynchronous
            // lookup.
            NetworkSnapshot snapshot = ConfigStoreUtils
                    .retrieveCanonicalObjectAsync(configStore, snapMK, NetworkSnapshot.class, snapTs)
                    .get();
            if (snapshot == null) {
                triggerUtils.addSnapshotPipelineError("Snapshot not found");
                return triggerUtils.notifySnapshotFailed();
            }
            // Unlike the checks above, a stage mismatch returns absent, so neither a done nor a
            // failed notification is sent.
            if (!SnapshotManagerService.isValidSnapshotStage(
                tiTrig.getTriggerType(), snapshot.getStage())) {
                logger.warn("Invalid snapshot stage - " + snapshot.getStage());
                return Optional.absent();
            }
            logger.info("Begin reading devices from the ConfigStore.");

            // These collections are concurrent because the submitted lambdas fill them from
            // executor threads.
            Set<Device> parsedDevices = ConcurrentHashMap.newKeySet();
            BatchOperation batchOperation = new BatchOperation(executor, logger);
            // Maps the parsed device's id to its snapshot entry; processAndStore uses it to match
            // inferred devices back to the snapshot. An inferred device not found here is either a
            // new unknown or WAN cloud provider device, or is dropped.
            Map<String, SnapshotDeviceData> deviceIdToDkMap = new ConcurrentHashMap<>();
            boolean enableLowProfileMode = TopologyInferenceManager.isLowProfileModeEnabled(policyManager, snapMK.getCustomerId());
            // Devices excluded by ignoreDeviceInTI are never loaded and so never reach inference;
            // their skip decision is made separately after inference.
            for (SnapshotDeviceData device : snapshot.getDevices()) {
                if (VfSnapshotUtils.ignoreDeviceInTI(device)) {
                    continue;
                }
                batchOperation.submit(() -> {
                    Device parsedDevice = VfConfigStoreUtils
                            .getDevice(device.getDevice().getModelKey(), device.getTd(), configStore, enableLowProfileMode ? lowProfileCategories : categories);
                    // The device's td, converted to a string, becomes the parsed device's
                    // timestamp.
                    DdmApi.setTimestamp(parsedDevice, String.valueOf(device.getTd()));
                    deviceIdToDkMap.put(parsedDevice.getId(), device);
                    // A device that failed an earlier stage is still added to the network; its
                    // failed stages are recorded as device pipeline errors.
                    if (!parsedDevice.getStatus().isSuccessful()) {
                        triggerUtils.addDevicePipelineError(
                            device.getDevice().getModelKey(),
                            parsedDevice.getStatus().getFailedStagesAsList());
                    }
                    parsedDevices.add(parsedDevice);
                });
            }
            // Reading must finish before the network is built, because parsedDevices is read
            // immediately afterwards.
            batchOperation.complete();
            logger.info("Finished reading {} devices from the ConfigStore.", parsedDevices.size());

            Network network = new Network();
            DdmApi.setDevices(network, parsedDevices);
            TopologyInferenceManager topologyInferenceManager =
                    new TopologyInferenceManager(configStore, snapshot.getModelKey().getCustomerId());
            topologyInferenceManager.setConfiguration(policyManager);

            // Devices are ordered with Device.deviceMkComparator before inference runs.
            network.sortDevicesById(Device.deviceMkComparator);
            Network inferredNetwork = topologyInferenceManager.inferTopology(network);
            // Links are stored from the inferred network before any device output is written; see
            // storeLinks.
            storeLinks(snapMK, inferredNetwork);

            // The baseline for hash comparison is the snapshot found one millisecond before this
            // snapshot's start time.
            NetworkSnapshot prevSnapShot =
                VfSnapshotUtils.getNetworkSnapshot(configStore, snapMK,
                snapshot.getStartTs() - 1L, true);

            // With no previous snapshot, an empty immutable map is used; it is never written to,
            // because the fill below also requires a previous snapshot. Entries without a device
            // hash are left out, so those devices find no match and are not skipped.
            Map<ModelKey, SnapshotDeviceData> prevDeviceMap =
                prevSnapShot == null ? ImmutableMap.of() : new HashMap<>(prevSnapShot.getDevices().size());
            if (prevSnapShot != null && NullOrEmpty.isFalse(prevSnapShot.getDevices())) {
                prevSnapShot.getDevices()
                    .stream()
                    .filter(d -> NullOrEmpty.isFalse(d.getDeviceHash()))
                    .forEach(prevDevice -> prevDeviceMap.put(prevDevice.getDevice().getModelKey(), prevDevice));
            }
            // Called once per run because it writes the current time to the key-value store
            // whenever it returns true.
            boolean shouldForceTrigger = shouldForceTriggerDevicePipeline(snapMK.getCustomerId());
            // Devices skipped during loading still get a skip decision, based on the hash they
            // already carry and the previous snapshot's entry.
            snapshot.getDevices()
                    .stream()
                    .filter(VfSnapshotUtils::ignoreDeviceInTI)
                    .forEach(deviceData ->
                            decideIgnoreDevicePipeline(shouldForceTrigger,
                                    deviceData, prevDeviceMap.get(deviceData.getDevice().getModelKey()),
                                    triggerUtils));
            //1. analyze the device hash, set ignoreDevicePipeline
            //2. if (!ignoreDevicePipeline)
            //       record output device path in map
            Set<SnapshotDeviceData> unknownDevices = ConcurrentHashMap.newKeySet();
            // Shared with the write tasks. Any IOException added while preparing paths or writing
            // output fails the whole snapshot below.
            Set<IOException> exceptions = ConcurrentHashMap.newKeySet();
            // Maps an inferred device id to its snapshot entry and output path. On a platform
            // cluster the path is null and a stream is opened per device instead. The map is
            // filled on one thread before any write task reads it.
            Map<String, Pair<SnapshotDeviceData, String>> outputDevicesAndPaths = new HashMap<>();
            DeviceObjectMapper mapper = new DeviceObjectMapper(true);
            logger.info("Processing and storing TI Output.");
            processAndStore(
                        outputDevicesAndPaths, inferredNetwork, prevDeviceMap,
                        deviceIdToDkMap, unknownDevices, mapper, triggerUtils,
                        batchOperation, exceptions, snapTs, shouldForceTrigger);
            // Returns before unknown devices are added and before the snapshot is stored, so an
            // output failure leaves the snapshot unstored.
            if (!exceptions.isEmpty()) {
                return triggerUtils.notifySnapshotFailed();
            }
            // Entries created for unknown and WAN cloud provider devices join the snapshot before
            // it is stored.
            unknownDevices.forEach(snapshot::addDevice);
            // Inference failures are recorded as snapshot errors but do not stop the run.
            if (!inferredNetwork.getStatus().isSuccessful()) {
                triggerUtils.addSnapshotPipelineError(
                    inferredNetwork.getStatus().getFailedStagesAsList());
            }
            logger.info("Started storing the hosts to disk and config store");
            // Hosts are written to the snapshot's HOSTS file and then stored as denormalized
            // END_HOST collections; STP domains are stored the same way.
            try (OutputStream outputStream = VfFileUtils
                    .getOutputStreamOnPlatform(snapshot, VfFileUtils.Type.HOSTS.name())) {
                mapper.writeNonHostsToFile(outputStream, inferredNetwork.getHosts());
            }
            DenormBatchSerializer denormBatchSerializer = new DenormBatchSerializer(configStore, executor);
            denormBatchSerializer
                .storeDenormCollections(
                    snapshot.getModelKey().getCustomerId(), snapshot.getSnapshotTs(),
                    inferredNetwork.getHosts(), ObjectType.END_HOST);
            denormBatchSerializer
                .storeDenormCollections(
                    snapshot.getModelKey().getCustomerId(),
                    snapshot.getSnapshotTs(), inferredNetwork.getStpDomainList(),
                    ObjectType.STP_DOMAIN);
            // Device collections and HSRP group records are reconciled against the previous
            // catalog; failures inside are logged, not thrown.
            storeCollections(snapshot, inferredNetwork);
            logger.info("Finished storing the hosts to disk and config store");
            // The snapshot is stored last so that it carries the new device hashes, skip flags, td
            // values and unknown devices.
            VfSnapshotUtils.storeSnapshot(snapshot, configStore, changeEventQueue);
            return triggerUtils.notifySnapshotDone();
        } catch (Exception e) {
            // Any exception thrown inside the block is reported as a failure with its message, and
            // the exception is passed on to the failure notification.
            triggerUtils.addSnapshotPipelineError("Unknown error - " + e.getMessage());
            return triggerUtils.notifySnapshotFailed(e);
        }
    }

    /**
     * Matches each inferred device to a snapshot entry, hashes its inferred output, decides
     * whether it may skip the device pipeline, and collects output targets for the devices that
     * will run it. Files are written only if every target was prepared without error. IOExceptions
     * go into exceptions rather than being thrown, so the caller must check that set.
     */
    private void processAndStore(
                Map<String, Pair<SnapshotDeviceData, String>> outputDevicesAndPaths,
                Network inferredNetwork,
                Map<ModelKey, SnapshotDeviceData> prevDeviceMap,
                Map<String, SnapshotDeviceData> deviceIdToDkMap,
                Set<SnapshotDeviceData> unknownDevices,
                DeviceObjectMapper mapper,
                SnapshotUpdateTriggerUtils triggerUtils,
                BatchOperation batchOperation,
                Set<IOException> exceptions,
                long snapTs,
                boolean shouldForceTrigger) throws Exception {
        // Any filesystem other than the default local one counts as a platform cluster, where
        // output goes through streams instead of local paths.
        boolean isPlatformCluster = !ArkinFileUtils.isDefaultLocalFS();
        logger.info("Started analyzing the network output and creating store path");
        for (Device inferredDevice: inferredNetwork.getDevices()) {
            SnapshotDeviceData deviceData = null;
            if (deviceIdToDkMap.containsKey(inferredDevice.getId())) {
                deviceData = deviceIdToDkMap.get(inferredDevice
                        .getId());
            } else if (inferredDevice.isUnknown() || inferredDevice.isWanCloudProviderDevice()) {
                // Unknown and WAN cloud provider devices have no snapshot entry, so one is created
                // with a model key parsed from the device id and snapTs for both timestamps, then
                // added to unknownDevices.
                ModelKey unknownDeviceMk = ModelKey
                        .create(inferredDevice.getId());
                deviceData = VfSnapshotUtils.createSnapshotDeviceData(unknownDeviceMk,
                    snapTs, snapTs, true, null);
                unknownDevices.add(deviceData);
            }
            // Any other device missing from the map is logged and left out of the output.
            if (deviceData == null) {
                logger.warn("Can't find device {} in the config store. Ignoring this device.",
                    inferredDevice.getName());
                continue;
            }
            // Device hash is computed on the TI output
            inferredDevice.computeHashesOfDeviceCategories(VfHashingUtils.TI_CATEGORIES);
            // The hash is computed from VfHashingUtils.TI_CATEGORIES of the inferred device. It is
            // written into the snapshot entry before the skip decision compares it with the
            // previous one.
            String deviceHash = inferredDevice.computeCombinedHash();
            deviceData.setDeviceHash(deviceHash);
            // The previous entry is looked up by model key; unknown devices created above use the
            // key parsed from their id.
            SnapshotDeviceData prevDevice = prevDeviceMap.get(deviceData.getDevice().getModelKey());
            decideIgnoreDevicePipeline(shouldForceTrigger,
                    deviceData, prevDevice, triggerUtils);
            // Skipped devices get no TI output file and their inference failures are not reported;
            // only devices that will run the pipeline are collected.
            if (!deviceData.isIgnoreDevicePipeline()) {
                if (!inferredDevice.getStatus().isSuccessful()) {
                    triggerUtils.addDevicePipelineError(
                        deviceData.getDevice().getModelKey(),
                        inferredDevice.getStatus().getFailedStagesAsList());
                }
                // On a cluster only the entry is recorded; its output stream is opened when the
                // write task runs.
                if (isPlatformCluster) {
                    outputDevicesAndPaths.put(inferredDevice.getId(), Pair.of(deviceData, null));
                } else {
                    try {
                        // Locally, the path is resolved and its permissions and group are set
                        // before writing. A failure here records the error and, through
                        // exceptions, prevents every write.
                        String path = VfFileUtils
                            .getPathOnPlatform(deviceData.getDevice().getModelKey(), deviceData.getTd(), VfFileUtils.Type.TI_OUTPUT.name());
                        VfFileUtils.setPermissionsAndGroup(path);
                        outputDevicesAndPaths.put(inferredDevice.getId(), Pair.of(deviceData, path));
                    } catch (IOException e) {
                        triggerUtils.addSnapshotPipelineError(
                            "Error creating TI output path for device - " + inferredDevice.getId());
                        CommonUtils.logException(logger, e, "Error creating device path in TI", (Collection) Collections.emptySet());
                        exceptions.add(e);
                    }
                }
            }
        }
        // If any path failed, nothing is written and the caller fails the snapshot.
        if (!exceptions.isEmpty()) {
            logger.info("Error occurred during analyzing network output.");
            return;
        }
        logger.info("Started storing the network output to disk for {} devices", outputDevicesAndPaths.size());
        writeOutputToFS(outputDevicesAndPaths, inferredNetwork, mapper, triggerUtils, exceptions, batchOperation, isPlatformCluster);
        logger.info("Finished storing the network output to disk");
    }


    /**
     * Submits one write task per collected device to the shared BatchOperation and calls complete
     * before returning. It iterates the inferred network rather than the map so each task has the
     * Device to serialize. Each task writes to a platform stream on a cluster, or to the prepared
     * local path otherwise, and records its IOException in exceptions.
     */
    private void writeOutputToFS(
                Map<String, Pair<SnapshotDeviceData, String>> outputDevicesAndPaths,
                Network inferredNetwork,
                DeviceObjectMapper mapper,
                SnapshotUpdateTriggerUtils triggerUtils,
                Set<IOException> exceptions,
                BatchOperation batchOperation,
                boolean isPlatformCluster) {
        for (Device inferredDevice : inferredNetwork.getDevices()) {
            if (outputDevicesAndPaths.containsKey(inferredDevice.getId())) {
                batchOperation.submit(() -> {
                    Pair<SnapshotDeviceData, String> deviceDataPathPair = outputDevicesAndPaths.get(inferredDevice.getId());
                    if (isPlatformCluster) {
                        SnapshotDeviceData deviceData = deviceDataPathPair.getLeft();
                        try (OutputStream outputStream = VfFileUtils
                                .getOutputStreamOnPlatform(deviceData, VfFileUtils.Type.TI_OUTPUT.name()))
                        {
                            mapper.writeToFileWithDeviceView(outputStream, inferredDevice);
                        } catch (IOException e) {
                            triggerUtils.addSnapshotPipelineError(
                                "Error writing TI_OUTPUT file on cluster for device - " + inferredDevice.getId());
                            CommonUtils.logException(logger, e, "Error writing device in TI", (Collection) Collections.emptySet());
                            // With try-with-resources, a failure to close the stream after a
                            // failed write is attached as suppressed, so those failures are
                            // printed as well.
                            Throwable[] suppressedExceptions = e.getSuppressed();
                            for (Throwable suppressedException: suppressedExceptions) {
                                suppressedException.printStackTrace();
                            }
                            exceptions.add(e);
                        }
                    } else {
                        String path = deviceDataPathPair.getRight();
                        try {
                            mapper.writeToFileWithDeviceView(path, inferredDevice);
                        } catch (IOException e) {
                            triggerUtils.addSnapshotPipelineError(
                                "Error writing TI_OUTPUT file on local node for device - " + inferredDevice.getId());
                            CommonUtils.logException(logger, e, "Error writing device in TI", (Collection)Collections.emptySet());
                            exceptions.add(e);
                        }
                    }
                });
            }
        }
        batchOperation.complete();
    }
    /**
     * Checks the ENABLE_VF_FORCE_TRIGGER_DEVICE_PIPELINE flag. If it is set, the device pipeline
     * is force triggered once the configured period (default 24 hours) has elapsed since the
     * last force trigger recorded in the key-value store.
     *
     * @return whether to force trigger the entire device pipeline
     */
    private boolean shouldForceTriggerDevicePipeline(int cid) {
        // The flag defaults to true, so force triggering is on unless the policy turns it off.
        boolean enableForceTriggerDevice = VeriflowUtils.getPolicyPropertyValue(policyManager,
                cid,
                IPolicyManager.PROPERTY.ENABLE_VF_FORCE_TRIGGER_DEVICE_PIPELINE.value, true);
        if (!enableForceTriggerDevice) {
            logger.warn("force trigger device pipeline disabled for cid {}", cid);
            return false;
        }

        // The period is in hours and defaults to 24. Smaller values are used as given but logged
        // as a warning.
        long forceTriggerDevicePipelinePeriodHrs = VeriflowUtils.getPolicyPropertyValue(policyManager, cid,
                IPolicyManager.PROPERTY.VF_FORCE_TRIGGER_DEVICE_PIPELINE_FREQUENCY_HRS.value,
                DEFAULT_FORCE_TRIGGER_DEVICE_PIPELINE_PERIOD_HRS);
        if (forceTriggerDevicePipelinePeriodHrs < DEFAULT_FORCE_TRIGGER_DEVICE_PIPELINE_PERIOD_HRS) {
            logger.warn("forceTriggerDevicePipelinePeriodHrs is {} hrs, which is less than default {} hrs." +
                    "This can negatively impact Network Map performance.",
                    forceTriggerDevicePipelinePeriodHrs, DEFAULT_FORCE_TRIGGER_DEVICE_PIPELINE_PERIOD_HRS);
        }
        // Check if we need to force trigger device based on last trigger time
        long now = Clock.instance().getCurrentTimeMillis();
        ConfigStore.KeyValueStore kv = configStore.getKeyValStore();
        try {
            // Blocks on the asynchronous read. A missing key means no forced run has been
            // recorded, so this run is forced.
            String lastForceTriggerTs = kv.get(cid, LAST_FORCE_TRIGGER_DEVICE_TIMELINE_KV_KEY).get();
            if (lastForceTriggerTs != null) {
                long lastForceTriggerTsMs = Long.parseLong(lastForceTriggerTs);
                // Elapsed time is truncated to whole hours. With a 24-hour period, a last trigger
                // 23.9 hours ago gives 23 and returns false, while 30 hours ago gives 30 and
                // forces. A stored time in the future gives a negative count and also returns
                // false.
                long forceTriggerElapsedHrs = (now - lastForceTriggerTsMs)/(1000 * 60 * 60);
                logger.info("{} hours since last force trigger of device pipeline / force trigger hours = {} for cid {}",
                        forceTriggerElapsedHrs, forceTriggerDevicePipelinePeriodHrs, cid);
                if (forceTriggerElapsedHrs < forceTriggerDevicePipelinePeriodHrs) {
                    return false;
                }
            }
            logger.info("force triggering device pipeline / force trigger hours = {} for cid {}",
                    forceTriggerDevicePipelinePeriodHrs, cid);
        } catch (Exception e) {
            // A read or parse failure falls through to recording the current time and forcing, so
            // an unreadable entry is overwritten.
            logger.error("Error while calculating force trigger ts. Setting force trigger to true");
        }
        // the kv entry is stored without expiry
        kv.set(cid, LAST_FORCE_TRIGGER_DEVICE_TIMELINE_KV_KEY, String.valueOf(now), Long.MAX_VALUE);
        // Reaching here means a forced run. The current time has just been recorded, so the next
        // forced run waits a full period.
        return true;
    }
    
    /**
     * Collects one link per pair of connected interfaces and passes the list to
     * storePeerPortLinks. Devices marked unknown are excluded at both ends, port channels are
     * skipped, and only each interface's first link is read. If either argument is null, an error
     * is logged and nothing is stored.
     */
    @VisibleForTesting
    protected void storeLinks(ModelKey snapMk, Network network) {
        if (snapMk == null || network == null) {
            logger.error("The passed in snapMk ({}) or the network object is null",
                snapMk);
            return;
        }
        List<Pair<String, String>> peerPortLinks = new ArrayList<>();
        Set<String> seenInterfaces = new HashSet<>();
        // Filled in a separate first pass so the second pass can drop links whose far end is an
        // unknown device, whatever the device order.
        Set<String> unknownDeviceIds = new HashSet<>();
        
        // Collect list of unknown devices
        for (Device device : network.getDevices()) {
            if (!device.isUnknown()) {
                continue;
            }
            unknownDeviceIds.add(device.getId());
        }
        
        for (Device device : network.getDevices()) {
            // Unknown devices don't belong to this snapshot, and hence their links shouldn't be included
            if (unknownDeviceIds.contains(device.getId())) {
                continue;
            }
            for (Interface intf : device.getInterfaces()) {
                if ((intf.getFirstLink() != null) && (!intf.isPortChannel())) {
                    Link link = intf.getFirstLink();
                    String nextHopDeviceId = link.getNextHopDeviceId();
                    if (nextHopDeviceId == null) {
                        continue;
                    }
                    // Ignore links terminating on unknown devices
                    if (unknownDeviceIds.contains(nextHopDeviceId)) {
                        continue;
                    }
                    
                    String nextHopInterfaceId = link.getNextHopInterfaceId();
                    // Deduplicates by interface id. Once A:e1 to B:e2 is recorded as (A:e1, B:e2),
                    // the reverse link from B:e2 finds both ids already seen and is skipped. Each
                    // interface therefore appears in at most one pair, and a pair's order follows
                    // which device is visited first. Links with no far-end interface id are
                    // dropped.
                    if ((nextHopInterfaceId != null) && !seenInterfaces
                            .contains(nextHopInterfaceId) && !seenInterfaces.contains(intf.getId())) {
                        seenInterfaces.add(intf.getId());
                        seenInterfaces.add(nextHopInterfaceId);
                        peerPortLinks.add(Pair.of(intf.getId(), nextHopInterfaceId));
                    }
                }
            }
        }
        storePeerPortLinks(snapMk, peerPortLinks);
    }
    
    /**
     * Reads the customer's stored TI links before storing the current list under this snapshot's
     * links key. Stored links missing from the current list go under the deleted-links key.
     * CollectionUtils.subtract compares Pair values element by element and in order, so (A, B) and
     * (B, A) count as different links.
     */
    private void storePeerPortLinks(ModelKey snapMK,
        List<Pair<String, String>> peerPortLinks) {
        List<Pair<String, String>> allPreviousLinks = VfConfigStoreUtils
            .getAllLinksFromTI(configStore, snapMK.getCustomerId());
        Collection<Pair<String, String>> deletedLinks = CollectionUtils
            .subtract(allPreviousLinks, peerPortLinks);
        VfConfigStoreUtils.storeLinksFromTI(configStore, snapMK.getCustomerId(), peerPortLinks,
                VfConfigStoreUtils.getKeyForTILinks(snapMK));
        VfConfigStoreUtils
            .storeLinksFromTI(configStore, snapMK.getCustomerId(), deletedLinks, VfConfigStoreUtils.getKeyForDeletedTILinks(snapMK));
    }

    /**
     * Builds and stores one redundancy protocol group record for the collection's HSRP id and
     * returns its model key once it stores successfully. An HSRP id of -1 means no group, and null
     * is returned. It walks each device's interfaces in turn, stopping at the first interface
     * whose HSRP entry holds a group with that id and whose record stores; the key is derived from
     * that interface's id.
     */
    private ModelKey storeHSRPCollection(NetworkSnapshot snapshot,
                                         DeviceCollection deviceCollection,
                                         DeviceCollectionStoreObject deviceCollectionNew) {
        RedundancyProtocolCollectionDO.Builder groupCollection = RedundancyProtocolCollectionDO.newBuilder();
        ModelKey groupDOMk = null;
        ModelKey snapshotMk = snapshot.getModelKey();
        logger.info("storeHSRPCollection: {}", deviceCollection.getHsrpId());
        if (deviceCollection.getHsrpId() != -1) {
            int vlanId = deviceCollection.getVlanId();
            int hsrpId = deviceCollection.getHsrpId();
            Collection<Device> devices = deviceCollection.getDevices();
            for (Device dev : devices) {
                Collection<Interface> devInterfaces = dev.getInterfaces();
                for (Interface devInterface : devInterfaces) {
                    HsrpEntry hsrpEntry = devInterface.getHsrpEntry();
                    if (hsrpEntry != null) {
                        try {
                            // The key's object id is obtained for the interface id through
                            // getOrCreateObjectId; if that fails, the interface is skipped.
                            groupDOMk = ModelKey
                                .create(snapshotMk.getCustomerId(), ObjectType.REDUNDANCY_PROTOCOL_GROUP,
                                (Long) configStore.getOrCreateObjectId(snapshotMk.getCustomerId(),
                                 devInterface.getId())
                                 .get());
                        } catch (Exception e) {
                            CommonUtils.logException(logger, e, "Store HSRP Collection ModelKey creation exception");
                            groupDOMk = null;
                            continue;
                        }
                        HsrpGroupEntry hsrpGroupEntry = hsrpEntry.findHsrpGroupEntryById(hsrpId);
                        if (hsrpGroupEntry != null) {
                            groupCollection.setCustomerId(snapshotMk.getCustomerId());
                            groupCollection.setGroupId(String.valueOf(hsrpGroupEntry.getId()));
                            groupCollection.setVlanId(String.valueOf(vlanId));
                            groupCollection.setPriority(String.valueOf(hsrpGroupEntry.getPriority()));
                            groupCollection.setActive(hsrpGroupEntry.isActive());
                            // Optional address and router fields are copied only when non-null.
                            if (hsrpGroupEntry.getVirtualIpAddress() != null)
                                groupCollection.setVirtualIpAddress(hsrpGroupEntry.getVirtualIpAddress());
                            if (hsrpGroupEntry.getVirtualMacAddress() != null)
                                groupCollection.setVirtualMacAddress(hsrpGroupEntry.getVirtualMacAddress());
                            if (hsrpGroupEntry.getActiveRouter() != null)
                                groupCollection.setActiveRouter(hsrpGroupEntry.getActiveRouter());
                            if (hsrpGroupEntry.getStandbyRouter() != null)
                                groupCollection.setStandbyRouter(hsrpGroupEntry.getStandbyRouter());
                            groupCollection.setModelKey(groupDOMk.toString());
                            groupCollection.setName(dev.getName());
                            RedundancyProtocolCollectionDO groupCollectionDO = groupCollection.build();
                            try {
                                // Stored in the denormalized property as of the snapshot time. A
                                // failed store is logged and the search continues with the next
                                // interface.
                                ConfigStoreUtils.storeDenormObject(configStore, groupDOMk,
                                        groupCollectionDO, BaseCoreEntity.PropertyName._denorm.name(),
                                        snapshot.getSnapshotTs(), true);
                                logger.info("Stored HSRPCollection ModelKey: {}", groupDOMk);
                                return groupDOMk;
                            } catch (Exception e) {
                                CommonUtils.logException(logger, e, "Store of HSRP Collection failed",
                                        (Collection) Collections.emptySet());
                            }
                        }
                    }
                }
            }
        }
        return groupDOMk;
    }
    /**
     * Reconciles the customer's device collections for this snapshot against the catalog stored
     * before it. Each collection in the network gets a store object keyed by its GUID, written
     * only if none existed before this snapshot; HSRP collections also get a group record. Earlier
     * collections and group records missing from the new sets are deleted as of the snapshot time,
     * and a new catalog of the current keys is stored. Store and delete failures are logged, not
     * thrown.
     */
    protected void storeCollections(NetworkSnapshot snapshot, Network network)
    {
        ModelKey snapshotMk = snapshot.getModelKey();
        Set<ModelKey> prevCollectionsMks = new HashSet<>();
        Set<ModelKey> redundancyProtoPrevCollectionMks = new HashSet<>();

        Set<ModelKey> newCollectionsMks = new HashSet<>();
        Set<ModelKey> newRedundancyProtoCollectionsMks = new HashSet<>();
        Optional<DeviceCollectionCatalog> deviceCollectionsObjects =
            null;
        try {
            // The catalog key's object id comes from the snapshot's object id, so the same key is
            // read here and written at the end. The previous catalog is read one millisecond
            // before the snapshot time.
            ModelKey deviceCollectionsMk =
                ModelKey
                    .create(snapshotMk.getCustomerId(), ObjectType.DEVICE_COLLECTIONS_CATALOG,
                    (Long) configStore.getOrCreateObjectId(snapshotMk.getCustomerId(),
                     String.valueOf(snapshotMk.getObjectId()))
                     .get());
            deviceCollectionsObjects =
                ConfigStoreUtils
                    .retrieveCanonicalObject(configStore, deviceCollectionsMk,
                        DeviceCollectionCatalog.class, snapshot.getSnapshotTs() - 1);
            // With no previous catalog, both previous sets stay empty and nothing is deleted.
            if (deviceCollectionsObjects.isPresent()) {
                prevCollectionsMks =
                    deviceCollectionsObjects.get()
                    .getDeviceCollectionModelKeys();
                redundancyProtoPrevCollectionMks = deviceCollectionsObjects.get().getRedundancyProtoCollectionModelKeys();
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Fetch Device Collection Catalog Objects failed",
                (Collection)Collections.emptySet());
        }
        Set<String> deviceIds = new HashSet<>();
        Set<String> interfaceIds = new HashSet<>();

        Collection<DeviceCollection> deviceCollections =
            network.getDeviceCollections();
        for (DeviceCollection dc : deviceCollections) {
            for (Device device : dc.getDevices()) {
                deviceIds.add(device.getId());
            }
            for (InterfaceCollection inter : dc
                .getInterfaceCollections())
                interfaceIds.add(inter.getId()
                        .toString());
            DeviceCollectionStoreObject deviceCollectionNew =
                new DeviceCollectionStoreObject();
            deviceCollectionNew
                .setInterfaceCollection(interfaceIds);
            deviceCollectionNew.setCollectionType(dc
                .getType().toString());
            deviceCollectionNew.setHsrpId(dc.getHsrpId());
            deviceCollectionNew.setVlanId(dc.getVlanId());
            deviceCollectionNew.setDeviceCollectionGuid(dc.getId());
            ModelKey deviceCollectionMk = null;
            try {
                // The collection key is obtained from the collection GUID through
                // getOrCreateObjectId; if that fails, the key stays null.
                deviceCollectionMk =
                    ModelKey
                        .create(snapshotMk.getCustomerId(), ObjectType.DEVICE_COLLECTION_STORE_OBJECT,
                        (Long) configStore.getOrCreateObjectId(snapshotMk.getCustomerId(),
                         deviceCollectionNew.getDeviceCollectionGuid())
                         .get());
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Device collection ModelKey creation exception");
            }
            deviceCollectionNew.setModelKey(deviceCollectionMk);
            Optional<DeviceCollectionStoreObject> deviceCollectionPrev =
                null;
            // checking for previous collections before storing new collections
            try {
                deviceCollectionPrev =
                    ConfigStoreUtils
                        .retrieveCanonicalObject(configStore, deviceCollectionMk,
                            DeviceCollectionStoreObject.class, snapshot.getSnapshotTs() - 1);
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Fetch Device Collection Objects failed",
                    (Collection) Collections.emptySet());
            }
            // A null Optional means the lookup threw, so nothing is written; a present value means
            // the collection already existed and is kept as it is. Only a collection absent before
            // this snapshot is stored, stamped with the current clock time rather than the
            // snapshot time.
            if (deviceCollectionPrev != null && !deviceCollectionPrev.isPresent()) {
                try {
                    ConfigStoreUtils.store(deviceCollectionMk, configStore,
                        deviceCollectionNew, BaseCoreEntity.PropertyName._canonical.name(),
                        Clock.instance().getCurrentTimeMillis(), false, null);
                    logger.info("Stored DeviceCollectionStore object ModelKey: {}",
                        deviceCollectionMk);
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Store Device Collections failed",
                        (Collection) Collections.emptySet());
                }
            } // previous collections do not exist
            try {
                // HSRP collections also get a redundancy protocol group record, and its key is
                // kept so the group survives the deletion pass below.
                if (dc.getType().equals(DeviceCollectionType.DCT_HSRP)) {
                    ModelKey redundancyProtoMk = storeHSRPCollection(snapshot, dc, deviceCollectionNew);
                    if (redundancyProtoMk != null) {
                        newRedundancyProtoCollectionsMks.add(redundancyProtoMk);
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Store HSRP Collection failed", (Collection)Collections.emptySet());
            }
            // The id sets are reused for the next collection, so they are emptied here.
            deviceIds.clear();
            interfaceIds.clear();
            // The key is recorded whether or not it was newly stored, so existing collections are
            // not deleted below.
            newCollectionsMks.add(deviceCollectionMk);
        } // end of for deviceCollections

        // Collections listed in the previous catalog but not produced now are deleted as of the
        // snapshot time.
        for (ModelKey collectionMk : prevCollectionsMks) {
            if (!newCollectionsMks.contains(collectionMk)) {
                try {
                    ConfigStoreUtils
                        .delete(snapshotMk.getCustomerId(), configStore, collectionMk,
                                BaseCoreEntity.PropertyName._canonical.name(), snapshot.getSnapshotTs(), true);
                    logger.info("Deleted DeviceCollectionStore object ModelKey: {}", collectionMk);
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Device collection deletion failed",
                        (Collection) Collections.emptySet());
                }
            }
        } //closing prevCollections
        // Group records no longer produced are deleted from the denormalized property; a failure
        // logs only the key, without the exception.
        for(ModelKey redundancyProtoCollectionMk : redundancyProtoPrevCollectionMks) {
            if (!newRedundancyProtoCollectionsMks.contains(redundancyProtoCollectionMk)) {
                try {
                    ConfigStoreUtils.delete(snapshotMk.getCustomerId(),
                            configStore, redundancyProtoCollectionMk,
                            BaseCoreEntity.PropertyName._denorm.name(),
                            snapshot.getSnapshotTs(), true);
                    logger.info("Deleting RedundancyCollection ModelKey: {}", redundancyProtoCollectionMk);
                } catch (Exception e) {
                    logger.error("RedundancyCollection deletion failed for Mk: {}", redundancyProtoCollectionMk);
                }
            }
        }
        // The new catalog is written under the same key as the old one and lists only this
        // snapshot's collections and group records.
        try {
            DeviceCollectionCatalog deviceCollectionsObj =
                new DeviceCollectionCatalog();
            deviceCollectionsObj
                .setDeviceCollectionModelKeys(newCollectionsMks);
            deviceCollectionsObj.setRedundancyProtoCollectionModelKeys(newRedundancyProtoCollectionsMks);
            ModelKey deviceCollectionsMk = null;
            try {
                deviceCollectionsMk =
                    ModelKey
                        .create(snapshotMk.getCustomerId(), ObjectType.DEVICE_COLLECTIONS_CATALOG,
                        (Long) configStore.getOrCreateObjectId(snapshotMk.getCustomerId(),
                         String.valueOf(snapshotMk.getObjectId()))
                         .get());
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Device collections catalog ModelKey creation exception");
            }
            ConfigStoreUtils
                .store(deviceCollectionsMk, configStore, deviceCollectionsObj,
                    BaseCoreEntity.PropertyName._canonical.name(),
                    Clock.instance().getCurrentTimeMillis(), false, null);
            logger.info("Stored DeviceCollection(s)Store Object ModelKey: {}", deviceCollectionsMk);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Store Device Collections Catalog Objects failed",
                (Collection) Collections.emptySet());
        }
    }

    /**
     * Marks a device to skip the device pipeline only when no force trigger is due, a previous
     * entry exists, the hashes are equal, and the previous entry reached NB_DONE. A skipped device
     * inherits the previous td and markerTs and repeats the previous device pipeline errors for
     * this snapshot. A device that runs with the same markerTs as before gets td one above the
     * previous, so a previous td of 500 gives 501.
     */
    private void decideIgnoreDevicePipeline(boolean shouldForceTrigger,
                                     SnapshotDeviceData currentDevice,
                                     @Nullable SnapshotDeviceData previousDevice,
                                     SnapshotUpdateTriggerUtils triggerUtils) {
        currentDevice.setIgnoreDevicePipeline(!shouldForceTrigger
                && previousDevice != null
                && currentDevice.getDeviceHash().equals(previousDevice.getDeviceHash())
                && SnapshotDeviceStage.NB_DONE.equals(previousDevice.getStage()));
        if (currentDevice.isIgnoreDevicePipeline()) {
            if (previousDevice != null) {
                currentDevice.setTd(previousDevice.getTd());
                currentDevice.setMarkerTs(previousDevice.getMarkerTs());
                // Only DEVICE_PIPELINE_ERROR entries are carried over; other error types on the
                // previous entry are not repeated.
                if (previousDevice.getErrorState().isErrored()) {
                    previousDevice.getErrorState().getErrors()
                            .stream()
                            .filter(e -> e.getErrorType().equals(SnapshotErrorType.DEVICE_PIPELINE_ERROR))
                            .forEach(error -> triggerUtils.addDevicePipelineError(previousDevice.getDevice().getModelKey(),
                                    error.getDescription()));
                }
            }
        } else if (previousDevice != null && previousDevice.getMarkerTs() == currentDevice.getMarkerTs()) {
            // same markerTs as the previous snapshot: bump td so it keeps increasing
            currentDevice.setTd(previousDevice.getTd() + 1L);
        }
    }
}
