/*
 * Runs the device modeling step of a snapshot pipeline for one device: it reads a PipelineTrigger
 * from the input message, finds the device in the stored snapshot, obtains its parsed Device,
 * models it and writes the result to the device's DPA file. The parsed device comes from the
 * config store for devices that topology inference skipped. Otherwise it comes from the TI_OUTPUT
 * file, topped up from the config store with every category topology inference does not use.
 * Failures are recorded on SnapshotUpdateTriggerUtils and reported as DM_FAILED, and success as
 * DM_DONE. The list of extra categories is cached on the instance per customer id and reused
 * across execute calls.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.model.veriflow.core.serialization.DeviceObjectMapper;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import veriflow.dm.DeviceModelManager;

/**
 * DeviceModeler processor implementation.
 */
public class DeviceModelerProgram extends BaseSDMProcessor {
    /**
     * Filled on first use and reused while the customer id stays the same. Null means not yet computed.
     */
    private List<CategoryType> additionalCategories = null;

    /**
     * Customer id for which additionalCategories was computed.
     */
    private int additionalCategoriesCid;

    /**
     * Returns the notification messages from triggerUtils, or absent when the stages do not allow
     * modeling, in which case nothing is reported.
     */
    @Nonnull
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        ByteString payload = inputSDM.getPayloads(0);
        // Parsing happens before the try block, so a payload that is not a valid trigger throws
        // out of execute instead of being reported as failed.
        PipelineTrigger trig = PipelineTrigger.newBuilder().mergeFrom(payload).build();
        SnapshotUpdateTriggerUtils triggerUtils =
                new SnapshotUpdateTriggerUtils(this.getClass(), trig, TriggerType.DM_DONE, TriggerType.DM_FAILED);
        try {
            // Only DM triggers are handled; any other type is reported as failed without reading
            // the snapshot.
            if (trig.getTriggerType() != TriggerType.DM) {
                triggerUtils.addDevicePipelineError("Invalid triggerType - " + trig.getTriggerType());
                return triggerUtils.notifyDeviceFailed();
            }

            ModelKey snapMK = ModelKey.create(trig.getSnapMK());
            ModelKey deviceMK = ModelKey.create(trig.getDeviceMK());
            long snapTs = trig.getSnapTs();

            logger.info("DeviceModeler started for device - {}", deviceMK);
            // The snapshot is read at the trigger's timestamp, and the call blocks until it is
            // loaded.
            NetworkSnapshot snapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(
                    configStore, snapMK, NetworkSnapshot.class, snapTs).get();
            if (snapshot == null) {
                triggerUtils.addDevicePipelineError("Snapshot not found");
                return triggerUtils.notifyDeviceFailed();
            }
            // java.util.Optional is written in full because Optional here refers to Guava's type;
            // the first device whose model key matches the trigger's is used.
            java.util.Optional<SnapshotDeviceData> device = snapshot.getDevices().stream()
                    .filter(deviceData -> deviceData.getDevice().getModelKey().equals(deviceMK))
                    .findFirst();
            if (!device.isPresent()) {
                triggerUtils.addDevicePipelineError("Veriflow device not found");
                return triggerUtils.notifyDeviceFailed();
            }
            SnapshotDeviceData deviceData = device.get();
            // A stage mismatch only logs a warning and returns absent, so neither DM_DONE nor
            // DM_FAILED is sent.
            if (!SnapshotManagerService.isValidDeviceStage(trig.getTriggerType(), deviceData.getStage(), snapshot.getStage())) {
                logger.warn("Invalid snapshot stage {} or device stage {}", snapshot.getStage(), deviceData.getStage());
                return Optional.absent();
            }

            DeviceObjectMapper mapper = new DeviceObjectMapper(true);
            DeviceModelManager deviceModelManager = new DeviceModelManager();

            // Get parser output from ti_output file or configstore
            Device networkDevice;
            if (VfSnapshotUtils.ignoreDeviceInTI(deviceData)) {
                // Device skipped by TI: use the parser output from the configstore
                networkDevice = VfConfigStoreUtils.getDevice(deviceData.getDevice().getModelKey(), deviceData.getTd(), configStore);
                if (networkDevice == null) {
                    triggerUtils.addDevicePipelineError("Parser output not found for TI skipped device.");
                    return triggerUtils.notifyDeviceFailed();
                }
            } else {
                // Read ti_output device file
                try (InputStream inputStream = VfFileUtils
                        .getInputStreamOnPlatform(deviceData, VfFileUtils.Type.TI_OUTPUT.name())) {
                    networkDevice = mapper.readDeviceFromFile(inputStream);
                } catch (Exception e) {
                    triggerUtils.addDevicePipelineError("Error reading TI_OUTPUT device from file");
                    return triggerUtils.notifyDeviceFailed(e);
                }


                if (networkDevice == null) {
                    triggerUtils.addDevicePipelineError("TI_OUTPUT device not found");
                    return triggerUtils.notifyDeviceFailed();
                }

                // For known devices, fill in the categories not handled by TI from the configstore
                if (!networkDevice.isUnknown()) {
                    // Set categories and cache value
                    setAdditionalCategories(snapMK.getCustomerId());

                    // The return value is not kept, so this call's effect must come through the
                    // arguments it is given, including networkDevice and the categories cached
                    // just above.
                    VfConfigStoreUtils.getDevice(deviceData.getDevice().getModelKey(),
                            deviceData.getTd(),
                            configStore,
                            additionalCategories,
                            networkDevice);
                }
            }

            // Model the device
            Device modeledDevice = deviceModelManager.modelDevice(networkDevice);
            if(modeledDevice == null) {
                triggerUtils.addDevicePipelineError("Modeled device not generated");
                return triggerUtils.notifyDeviceFailed();
            }
            // Failed stages are only added as errors; the device is still written to the DPA file
            // and notifyDeviceDone is still called.
            if(!modeledDevice.getStatus().isSuccessful()) {
                triggerUtils.addDevicePipelineError(modeledDevice.getStatus().getFailedStagesAsList());
            }

            // Write modeled device to the DPA file
            try (OutputStream outputStream = VfFileUtils
                        .getOutputStreamOnPlatform(deviceData, VfFileUtils.Type.DPA.name())) {
                mapper.writeToFileWithDeviceModelerView(outputStream, modeledDevice);
            } catch (Exception e) {
                triggerUtils.addDevicePipelineError("Error writing device DPA file");
                return triggerUtils.notifyDeviceFailed(e);
            }

            logger.info("DeviceModeler completed successfully for device - {}", deviceMK);
            return triggerUtils.notifyDeviceDone();
        } catch (Exception e) {
            triggerUtils.addDevicePipelineError("Unknown error - " + e.getMessage());
            return triggerUtils.notifyDeviceFailed(e);
        }
    }

    /**
     * Collects every category that topology inference does not use. The result is cached and
     * recomputed when the cid differs from the one it was computed for.
     */
    private void setAdditionalCategories(int cid) {
        // Computed once per cid: all categories not used by topology inference
        if (additionalCategories != null && additionalCategoriesCid == cid) {
            // The cached list is reused only while both conditions hold. For example, with a list
            // cached for cid 7, a call with 7 returns here and a call with 9 rebuilds it.
            return;
        }

        // Categories used by topology inference
        Set<CategoryType> tiCategories = new HashSet<>(TopologyInferenceProgram.getCategories(policyManager, cid));
        // Keeps enum constants in declaration order, leaving out those returned by
        // TopologyInferenceProgram.getCategories for this cid.
        List<CategoryType> categoryTypes = new ArrayList<>();
        for (CategoryType categoryType : CategoryType.values()) {
            if (!tiCategories.contains(categoryType)) {
                categoryTypes.add(categoryType);
            }
        }
        // Both fields are set only after the list is built, so an exception from getCategories
        // leaves the previous cache in place.
        additionalCategoriesCid = cid;
        additionalCategories = categoryTypes;
    }
}
