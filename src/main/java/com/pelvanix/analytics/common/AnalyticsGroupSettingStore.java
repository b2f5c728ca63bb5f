package com.pelvanix.analytics.common;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnalyticsGroupSetting;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.UUID;

/**
 * The analytics settings of groups (e.g. of an application with thresholds enabled): one
 * ANALYTICS_SETTING object per group, holding its AnalyticsGroupSetting in the denorm property
 * group.
 */
public class AnalyticsGroupSettingStore {

    private final ConfigStore configStore;

    public AnalyticsGroupSettingStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** @return the model key of a new analytics setting object of the customer */
    public ModelKey createGroupSettingMk(int customerId) {
        String guid = ObjectType.ANALYTICS_SETTING.name() + "_" + UUID.randomUUID();
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid));
        return ModelKey.create(customerId, ObjectType.ANALYTICS_SETTING, objectId);
    }

    /** @return the setting stored under the key now, or null when there is none */
    public AnalyticsGroupSetting fetchGroupSetting(ModelKey settingMk) {
        return Futures.getUnchecked(ConfigStoreUtils.<AnalyticsGroupSetting>retrieveDenormObjectAsync(configStore,
                settingMk, AnalyticsGroupSetting.newBuilder(), Clock.instance().getCurrentTimeMillis()));
    }

    /** Deletes the setting as of now. */
    public void deleteGroupSetting(ModelKey settingMk) {
        ConfigStoreUtils.delete(settingMk.getCustomerId(), configStore, settingMk,
                BaseCoreEntity.PropertyName._denorm.name(), Clock.instance().getCurrentTimeMillis(), true);
    }
}
