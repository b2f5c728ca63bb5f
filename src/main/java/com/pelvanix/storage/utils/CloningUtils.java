package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Whether this deployment clones data out (producer) or takes cloned data in (consumer).
 */
public class CloningUtils {

    /** Customer id of system-wide key-value entries. */
    private static final int SYSTEM_CUSTOMER_ID = 0;

    public enum CloningType {
        PRODUCER,
        CONSUMER
    }

    /**
     * @return true when the system entry of the role's key (see
     * {@link SaasKeyValKeys#getCloningEnabledKey}) holds "true"
     */
    public static boolean isCloningEnabled(CloningType type, ConfigStore.KeyValueStore keyValueStore) {
        String value = Futures.getUnchecked(keyValueStore.get(SYSTEM_CUSTOMER_ID,
                SaasKeyValKeys.getCloningEnabledKey(type.name())));
        return Boolean.parseBoolean(value);
    }
}
