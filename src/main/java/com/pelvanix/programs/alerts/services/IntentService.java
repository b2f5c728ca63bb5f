package com.pelvanix.programs.alerts.services;

import com.pelvanix.common.Clock;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.programs.alerts.AlertModel;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

/**
 * Changes intents (alert definitions): each is an IntentDO stored in its object's denorm property
 * group and indexed for search.
 */
public class IntentService {

    private final DataModel dataModel;
    private final ConfigStore configStore;
    private final SearchUtils searchUtils;
    private final ESClient esClient;
    private final IndexOpsHelper indexOpsHelper;
    private final AlertModel alertModel;
    private final FeatureManager featureManager;

    public IntentService(DataModel dataModel, ConfigStore configStore, SearchUtils searchUtils, ESClient esClient,
                         IndexOpsHelper indexOpsHelper, AlertModel alertModel, FeatureManager featureManager) {
        this.dataModel = dataModel;
        this.configStore = configStore;
        this.searchUtils = searchUtils;
        this.esClient = esClient;
        this.indexOpsHelper = indexOpsHelper;
        this.alertModel = alertModel;
        this.featureManager = featureManager;
    }

    /** Deletes the customer's intent of the model key as of now, and takes it out of search. */
    public void deleteIntent(int customerId, String intentMk) {
        ModelKey modelKey = ModelKey.create(intentMk);
        long now = Clock.instance().getCurrentTimeMillis();
        ConfigStoreUtils.delete(customerId, configStore, modelKey, BaseCoreEntity.PropertyName._denorm.name(), now,
                true);
        indexOpsHelper.indexObject(modelKey, BaseCoreEntity.PropertyName._denorm, now);
    }

    /** Stores the intent the builder holds as the intent's version as of now, and indexes it. */
    public void updateIntentFromBuilder(ModelKey intentMk, IntentDO.Builder intentBuilder) {
        long now = Clock.instance().getCurrentTimeMillis();
        if (!intentBuilder.hasModelKey()) {
            intentBuilder.setModelKey(intentMk.getKey());
        }
        ConfigStoreUtils.storeDenormObject(configStore, intentMk, intentBuilder.build(), now);
        indexOpsHelper.indexObject(intentMk, BaseCoreEntity.PropertyName._denorm, now);
    }
}
