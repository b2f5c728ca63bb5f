package com.pelvanix.programs.alerts;

import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.alerts.NamespaceType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.alerts.services.IntentService;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Creates a customer's system intents (alert configurations) of a namespace for one manager: each
 * intent the alert model defines in the namespace, with that manager as its manager.
 */
public class SystemAlertConfigCreator {

    private final int customerId;
    private final AlertModel alertModel;
    private final IntentService intentService;
    private final ConfigStore configStore;
    private final FeatureManager featureManager;

    public SystemAlertConfigCreator(int customerId, AlertModel alertModel, IntentService intentService,
                                    ConfigStore configStore, FeatureManager featureManager) {
        this.customerId = customerId;
        this.alertModel = alertModel;
        this.intentService = intentService;
        this.configStore = configStore;
        this.featureManager = featureManager;
    }

    /**
     * Stores each system intent of the namespace for the manager, under one intent per namespace,
     * intent type and manager (a second call for the same manager updates it).
     */
    public void createSystemIntents(NamespaceType namespace, ReferenceDO managerRef) throws Exception {
        for (IntentDO intent : alertModel.getSystemIntents(namespace)) {
            String guid = namespace.name() + ":" + intent.getIntentTypeId() + ":" + managerRef.getModelKey();
            long objectId = configStore.getOrCreateObjectId(customerId, guid).get();
            ModelKey intentMk = ModelKey.create(customerId, ObjectType.INTENT, objectId);
            intentService.updateIntentFromBuilder(intentMk, intent.toBuilder().clearManagers().addManagers(managerRef));
        }
    }
}
