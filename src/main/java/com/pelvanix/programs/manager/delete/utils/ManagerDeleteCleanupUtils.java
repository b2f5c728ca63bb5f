/*
 * Limits how often delete cleanup may run for one manager deletion by keeping a
 * "deleteTime_attempt" record per manager key in a key-value store. shouldProcessManager loads the
 * record and restarts the count when the stored delete time differs from the one passed in. If the
 * count is under the limit, it increments the count, saves the record and returns true. Each true
 * result uses up one attempt, so it should be called once per processing pass.
 */
package com.pelvanix.programs.manager.delete.utils;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Utilities to guarantee that manager delete processing occurs only a certain number of times.
 */
public class ManagerDeleteCleanupUtils {

    private static final String SEPARATOR = "_";
    private static final String CLEANUP_INFO_KEY_PREFIX = "DeletedManagerCleanupDetails_";

    /**
     * With 4, the first four calls for the same delete time return true and the fifth returns
     * false.
     */
    private static final int MAX_CLEANUP_ATTEMPTS = 4; // Noop if 0

    public static boolean shouldProcessManager(ConfigStore.KeyValueStore keyValStore, ModelKey managerMK, long deleteTime) throws Exception {
        boolean process = false;
        DeletedManagerCleanupDetails cleanupDetails = getCleanupInfo(keyValStore, managerMK, deleteTime);
        if (cleanupDetails.cleanupAttempt < MAX_CLEANUP_ATTEMPTS) {
            process = true;
            ++cleanupDetails.cleanupAttempt;
            // The attempt is stored before the caller does any processing, so a pass that later
            // fails still counts.
            saveCleanupInfo(keyValStore, managerMK, cleanupDetails);
        }
        return process;
    }

    private static DeletedManagerCleanupDetails getCleanupInfo(ConfigStore.KeyValueStore keyValStore, ModelKey managerMK, long deleteTime) throws Exception {
        final String key = CLEANUP_INFO_KEY_PREFIX + managerMK.getKey();
        final String val = keyValStore.get(0, key).get();
        final DeletedManagerCleanupDetails cleanupDetails = new DeletedManagerCleanupDetails();
        if (NullOrEmpty.isFalse(val)) {
            cleanupDetails.initFromString(val);
            // A different delete time is a new deletion of this manager, so counting starts again
            // at 0.
            if (cleanupDetails.deleteTime != deleteTime) {
                cleanupDetails.deleteTime = deleteTime;
                cleanupDetails.cleanupAttempt = 0;
            }
        } else {
            cleanupDetails.deleteTime = deleteTime;
        }

        return cleanupDetails;
    }

    private static void saveCleanupInfo(ConfigStore.KeyValueStore keyValStore, ModelKey managerMK, DeletedManagerCleanupDetails cleanupDetails)
            throws Exception {
        final String key = CLEANUP_INFO_KEY_PREFIX + managerMK.getKey();
        final String val = cleanupDetails.toString();
        keyValStore.set(0, key, val, Long.MAX_VALUE).get();
    }

    private static class DeletedManagerCleanupDetails {
        private long deleteTime;
        private int cleanupAttempt;

        @Override
        public String toString() {
            return deleteTime + SEPARATOR + cleanupAttempt;
        }

        private void initFromString(String val) {
            // For example, "1700_2" gives deleteTime 1700 and cleanupAttempt 2.
            String[] arr = val.split(SEPARATOR);
            deleteTime = Long.parseLong(arr[0]);
            cleanupAttempt = Integer.parseInt(arr[1]);
        }
    }
}
