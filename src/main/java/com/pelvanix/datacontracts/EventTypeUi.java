package com.pelvanix.datacontracts;

/**
 * The kinds of event the UI lists apart: changes of entities, detected problems and alerts on
 * user intents.
 */
public enum EventTypeUi {
    CHANGE,
    PROBLEM,
    INTENT
}
