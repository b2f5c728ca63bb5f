package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Feature Unhealthy".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class FeatureUnhealthyEventUI extends EventBaseUI {
}
