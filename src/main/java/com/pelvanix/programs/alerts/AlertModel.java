package com.pelvanix.programs.alerts;

/**
 * The model of the alerts (intents) the product raises, one for the process, handed to the
 * services that create and change intents.
 */
public final class AlertModel {

    private static final AlertModel INSTANCE = new AlertModel();

    /**
     * The system intents the model defines per namespace: each one's type, name, parameters and
     * state, made for each manager of its namespace. The model defines none yet.
     */
    private final java.util.Map<com.pelvanix.model.alerts.NamespaceType, java.util.List<com.pelvanix.model.denormalized.IntentDO>> systemIntents =
            new java.util.EnumMap<>(com.pelvanix.model.alerts.NamespaceType.class);

    private AlertModel() {
    }

    public static AlertModel getInstance() {
        return INSTANCE;
    }

    /** The system intents the model defines in the namespace, none when it defines none. */
    public java.util.List<com.pelvanix.model.denormalized.IntentDO> getSystemIntents(com.pelvanix.model.alerts.NamespaceType namespace) {
        return systemIntents.getOrDefault(namespace, java.util.Collections.emptyList());
    }
}
