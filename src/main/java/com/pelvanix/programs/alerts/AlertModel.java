package com.pelvanix.programs.alerts;

/**
 * The model of the alerts (intents) the product raises, one for the process, handed to the
 * services that create and change intents.
 */
public final class AlertModel {

    private static final AlertModel INSTANCE = new AlertModel();

    private AlertModel() {
    }

    public static AlertModel getInstance() {
        return INSTANCE;
    }
}
