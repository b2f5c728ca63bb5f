/*
 * Keeps, for each customer, a protobuf list of devices with their pipeline errors and the time
 * each entry was last added, stored Base64-encoded in the key-value store under one fixed key.
 * Callers fetch a builder, change it through the add, remove and stale-entry methods, then store
 * it; addDeviceToBlocklistAndStore is the one method that does all three steps itself. The
 * changing methods touch only the builder, and nothing is written until storeDeviceBlocklist runs.
 * Entries are matched by the device model key's string key, and errors inside an entry by type and
 * message together.
 */
package com.pelvanix.programs.veriflow;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.programs.vf.SnapshotDeviceBlocklist;
import com.pelvanix.programs.vf.SnapshotDeviceBlocklist.Builder;
import com.pelvanix.programs.vf.SnapshotDeviceBlocklist.DeviceInfo;
import com.pelvanix.snapshot.PipelineError;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to add/remove devices from device blocklist.
 * Provides functionality to retrieve and update the device blocklist from config store.
 *
 */
public class SnapshotDeviceBlocklistHelper {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotDeviceBlocklistHelper.class);

    public static final String SNAPSHOT_DEVICE_BLOCKLIST_KEY = "SnapshotDeviceBlocklist";

    /**
     * Used for the key-value reads and writes and for the device lookups done while pruning stale
     * entries.
     */
    private ConfigStore configStore;

    public SnapshotDeviceBlocklistHelper(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Fetch, add and store in one call; if the fetch fails, the stored list has been deleted and
     * an empty one is returned, so the store then writes a list holding only this device.
     */
    public void addDeviceToBlocklistAndStore(ModelKey deviceMk, List<PipelineError> pipelineErrors, long currentTs) {
        Builder blocklistBldr = fetchDeviceBlocklist(deviceMk.getCustomerId());
        addDeviceToBlocklist(blocklistBldr, deviceMk, pipelineErrors, currentTs);
        storeDeviceBlocklist(blocklistBldr);
    }

    /**
     * Wraps the single error in a list and reuses the list version.
     */
    public void addDeviceToBlocklist(Builder blocklistBldr, ModelKey deviceMk, PipelineError pipelineError, long currentTs) {
        addDeviceToBlocklist(blocklistBldr, deviceMk, Collections.singletonList(pipelineError), currentTs);
    }

    public void addDeviceToBlocklist(Builder blocklistBldr, ModelKey deviceMk, List<PipelineError> pipelineErrors, long currentTs) {
        int deviceIndex = getDeviceIndexFromBlocklist(blocklistBldr, deviceMk);
        DeviceInfo.Builder deviceBldr;

        // A device not yet listed gets a new entry holding only its key; a listed device's entry
        // is edited in place.
        if (deviceIndex < 0) {
            deviceBldr = blocklistBldr.addDevicesBuilder().setDeviceMk(deviceMk.getKey());
            logger.info("Added device to blocklist - {}", deviceMk);
        } else {
            deviceBldr = blocklistBldr.getDevicesBuilder(deviceIndex);
            logger.info("Updated device to blocklist - {}", deviceMk);
        }

        for (PipelineError pipelineError : pipelineErrors) {
            String type = pipelineError.getErrorType();
            String errorMsg = pipelineError.getErrorMsg();

            // An error is added only if the entry has none with the same type and message.
            // Example: existing (A, "x") with incoming (A, "x") and (A, "y") adds only (A, "y").
            PipelineError existingError = deviceBldr.getErrorsList().stream()
                    .filter(error -> error.getErrorType().equals(type) && error.getErrorMsg().equals(errorMsg))
                    .findFirst().orElse(null);

            if (existingError == null) {
                PipelineError error = PipelineError.newBuilder()
                        .setErrorType(type)
                        .setErrorMsg(errorMsg)
                        .build();
                deviceBldr.addErrors(error);
            }
        }

        // The added time is reset on every add, even when no new error was added, which restarts
        // that entry's expiry window.
        deviceBldr.setAddedTs(currentTs);
    }

    public boolean isDevicePresentInBlocklist(Builder blocklistBldr, ModelKey deviceMk) {
        return blocklistBldr.getDevicesList().stream()
                .anyMatch(d -> d.getDeviceMk().equals(deviceMk.getKey()));
    }

    /**
     * Removes the device represented by device MK from the blocklist.
     * If the device is not present in the blocklist, does nothing.
     */
    public void removeDeviceFromBlocklist(Builder blocklistBldr, ModelKey deviceMk) {
        int deviceIndex = getDeviceIndexFromBlocklist(blocklistBldr, deviceMk);

        if (deviceIndex < 0) {
            logger.info("Device not found in blocklist - {}", deviceMk);
            return;
        }

        // Only the found index is removed; since the index lookup returns the last match, an
        // earlier entry with the same key would remain.
        blocklistBldr.removeDevices(deviceIndex);
        logger.info("Removed device from blocklist - {}", deviceMk);
    }

    /**
     * Any device entries that have been added for some time now should be rechecked
     * for vendor/model details. If the details still do not exist, then the entry is kept. Otherwise, the
     * entry is removed.
     */
    public void removeStaleEntriesFromBlocklist(Builder blocklistBldr, long currentTime, long expiryTimeMillis) {
        List<DeviceInfo> newList = new ArrayList<>();
        boolean listModified = false;

        for (DeviceInfo deviceInfo : blocklistBldr.getDevicesList()) {
            // Example: with an expiry of 86,400,000 ms, an entry added 90,000,000 ms ago is
            // rechecked, while one added 3,600,000 ms ago is kept untouched.
            if ((currentTime - deviceInfo.getAddedTs()) < expiryTimeMillis) {
                newList.add(deviceInfo);
                continue;
            }

            // Set as soon as any entry has expired, even if every expired entry ends up kept, so
            // the list is rebuilt whenever an entry passed its expiry.
            listModified = true;
            try {
                Device device = VfConfigStoreUtils.getDevice(deviceInfo.getDeviceMk(), currentTime, configStore,
                        Arrays.asList(CategoryType.CT_DEVICE));
                // The entry keeps its old added time, so it is rechecked again on the next call.
                if (device == null) {
                    logger.info("Vendor object null for {} when clearing blocklist", deviceInfo.getDeviceMk());
                    newList.add(deviceInfo);
                    continue;
                }

                //Was still empty
                if (device.getDetails().isEmptyDeviceForBlockList()) {
                    // Still without details: the entry is kept but its added time becomes
                    // currentTime, giving it a full new expiry window.
                    newList.add(deviceInfo.toBuilder().setAddedTs(currentTime).build());
                }
                //Details now exist, not adding to new list, so will get removed
            } catch (Exception e) {
                CommonUtils.logException(logger, e, String.format("Error fetching latest version for device %s in blocklist",
                        deviceInfo.getDeviceMk()), Collections.emptySet());
                // A lookup failure keeps the entry unchanged, so it is retried on the next call.
                newList.add(deviceInfo); //keeping this entry
            }
        }

        if (listModified) {
            // Replaces the whole device list with the filtered one, keeping the original order.
            blocklistBldr.clearDevices();
            blocklistBldr.addAllDevices(newList);
        }
    }

    public Builder fetchDeviceBlocklist(int cid) {
        Builder builder = SnapshotDeviceBlocklist.newBuilder();
        try {
            // A missing key gives null, and the new builder carries only the customer id.
            String val = configStore.getKeyValStore().get(cid, SnapshotDeviceBlocklistHelper.SNAPSHOT_DEVICE_BLOCKLIST_KEY).get();
            if (val == null) {
                //No blocklist
                return builder.setCustomerId(cid);
            } else {
                // The merged builder takes its customer id from the stored data rather than from
                // cid.
                return builder.mergeFrom(Base64.getDecoder().decode(val));
            }
        } catch (Exception e) {
            // Any read or decode failure deletes the stored value, so later fetches start from an
            // empty list instead of failing again.
            logger.error("Error fetching device blocklist for cid {}. Deleting it.", cid, e);
            deleteDeviceBlocklist(cid);
            return builder.setCustomerId(cid);
        }
    }

    public void storeDeviceBlocklist(Builder deviceBlocklist) {
        try {
            // The customer id for the key comes from the builder itself, so the builder must carry
            // one, as every builder from fetchDeviceBlocklist does.
            String val = Base64.getEncoder().encodeToString(deviceBlocklist.build().toByteArray());
            configStore.getKeyValStore()
                    .set(deviceBlocklist.getCustomerId(), SnapshotDeviceBlocklistHelper.SNAPSHOT_DEVICE_BLOCKLIST_KEY, val, Long.MAX_VALUE).get();
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the write
            // happened.
            logger.error("Error storing device blocklist for cid {}", deviceBlocklist.getCustomerId(), e);
        }
    }

    public void deleteDeviceBlocklist(int cid) {
        try {
            // A failed delete is only logged.
            configStore.getKeyValStore().delete(cid, SnapshotDeviceBlocklistHelper.SNAPSHOT_DEVICE_BLOCKLIST_KEY).get();
        } catch (Exception e) {
            logger.error("Error deleting device blocklist for cid {}", cid, e);
        }
    }

    /**
     * Linear scan that keeps the last matching index, or -1 when none matches; callers treat any
     * negative value as absent.
     */
    private int getDeviceIndexFromBlocklist(Builder blocklistBldr, ModelKey deviceMk) {
        int deviceIndex = -1;
        for (int i = 0; i < blocklistBldr.getDevicesCount(); i++) {
            DeviceInfo.Builder d = blocklistBldr.getDevicesBuilder(i);
            if (d.getDeviceMk().equals(deviceMk.getKey())) {
                deviceIndex = i;
            }
        }
        return deviceIndex;
    }
}
