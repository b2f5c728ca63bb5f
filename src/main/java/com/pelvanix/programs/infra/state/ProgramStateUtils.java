/*
 * Stores and reads a per-key ProgramState bookmark in a key-value store, kept as a Base64 string
 * of the protobuf bytes. updateBookmark writes what getLastState reads back, and getLastRunTime
 * asks the store only when the caller has no cached run time.
 */
package com.pelvanix.programs.infra.state;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.ProgramState;
import com.pelvanix.model.protobufs.ProgramStateType;
import com.pelvanix.storage.config.ConfigStore;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProgramStateUtils {

    public static final Logger logger = LoggerFactory.getLogger(ProgramStateUtils.class);

    /**
     * Returns null when the stored value fails the NullOrEmpty.isFalse check or cannot be parsed.
     * Parse errors are only logged, while failures of the store read itself are rethrown unchecked
     * by Throwables.propagate.
     */
    public static ProgramState getLastState(ConfigStore.KeyValueStore kvStore, String key) throws Exception {
        try {
            String value = kvStore.get(0, key).get();
            if (NullOrEmpty.isFalse(value)) {
                try {
                    return ProgramState.parseFrom(Base64.decodeBase64(value));
                } catch (Exception e) {
                    logger.warn("key {} unable to read state from DB", key, e);
                }
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        }

        return null;
    }

    /**
     * A non-null cached value wins without touching the store. Otherwise the stored run time is
     * returned, or null when no state exists for the key.
     */
    public static Long getLastRunTime(String key, Long cachedLastRunTime, ConfigStore.KeyValueStore kvStore) throws Exception {
        Long _lastRunTime = cachedLastRunTime;
        if (_lastRunTime == null) {
            ProgramState state = getLastState(kvStore, key);
            if (state != null) {
                _lastRunTime = state.getLastRunTime();
            }
        }
        return _lastRunTime;
    }

    public static void updateBookmark(String key, ProgramStateType stateType, long runTime, ConfigStore.KeyValueStore kvStore) {
        // Replaces any earlier state under the key. Store failures are rethrown unchecked.
        ProgramState.Builder builder = ProgramState.newBuilder().setKey(key).setStateType(stateType).setLastRunTime(runTime);
        try {
            kvStore.set(0, key, Base64.encodeBase64String(builder.build().toByteArray()), Long.MAX_VALUE).get();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }
}
