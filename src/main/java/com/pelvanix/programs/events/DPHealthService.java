package com.pelvanix.programs.events;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Base64;

/**
 * Health of the data providers that collect from an entity (an edge device, a controller
 * cluster). The last health status of an entity's data provider is stored as the entity's
 * {@link #PROPERTY_NAME} property (the message's bytes in Base64, as
 * {@link ConfigStoreUtils#storeDenormObject(ConfigStore, ModelKey, com.google.protobuf.Message, String, long, boolean)}
 * writes them).
 */
public class DPHealthService {

    public static final String PROPERTY_NAME = "_dpHealth";

    private final ConfigStore configStore;

    public DPHealthService(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** @return the latest health status of the entity's data provider, or null when none is stored */
    public DPHealthStatus getDPHealthStatus(ModelKey modelKey) throws Exception {
        ConfigKey key = new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());
        ConfigStore.ValueWithVersion<String> version =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(key, PROPERTY_NAME, Long.MAX_VALUE));
        if (version == null || version.value == null) {
            return null;
        }
        return DPHealthStatus.parseFrom(Base64.getDecoder().decode(version.value));
    }
}
