package com.pelvanix.analytics.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaConfigV2;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

/** Reads and deletes the analytics (threshold) configurations kept as _denorm objects. */
public class AnalyticsStoreUtils {

    private final ConfigStore configStore;
    private final IndexOpsHelper indexOpsHelper;
    private final ESClient esClient;

    public AnalyticsStoreUtils(ConfigStore configStore, IndexOpsHelper indexOpsHelper, ESClient esClient) {
        this.configStore = configStore;
        this.indexOpsHelper = indexOpsHelper;
        this.esClient = esClient;
    }

    /** @return the configuration as it is now; an empty one (no subscriptions) when there is none */
    public AnaConfigV2 getThresholdConfig(ModelKey configMk) {
        AnaConfigV2 config = Futures.getUnchecked(ConfigStoreUtils.<AnaConfigV2>retrieveDenormObjectAsync(configStore,
                configMk, AnaConfigV2.newBuilder(), Clock.instance().getCurrentTimeMillis()));
        return config != null ? config : AnaConfigV2.getDefaultInstance();
    }

    /**
     * Deletes the configuration as of now; its earlier versions stay readable at their times (the
     * store keeps every version, so nothing is purged once deleteDays have passed). With
     * shouldIndex the delete is indexed for search too.
     *
     * @return whether a configuration was there to delete
     */
    public boolean deleteThConfig(ModelKey configMk, long deleteDays, boolean shouldIndex) {
        long now = Clock.instance().getCurrentTimeMillis();
        String denorm = BaseCoreEntity.PropertyName._denorm.name();
        ConfigKey key = new ConfigKey(configMk.getCustomerId(), configMk.getObjectType(), configMk.getObjectId());
        ConfigStore.ValueWithVersion<String> current = Futures.getUnchecked(
                configStore.getPropertyWithVersionAt(key, denorm, now));
        if (current == null || current.value == null) {
            return false;
        }
        Futures.getUnchecked(configStore.setPropertyAt(key, denorm, now, null));
        if (shouldIndex && indexOpsHelper != null) {
            indexOpsHelper.indexObject(configMk, BaseCoreEntity.PropertyName._denorm, now);
        }
        return true;
    }
}
