package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Feature Impacted".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class FeatureImpactedEventUI extends EventBaseUI {
}
