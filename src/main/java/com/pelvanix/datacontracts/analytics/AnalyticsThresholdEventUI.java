package com.pelvanix.datacontracts.analytics;

import com.pelvanix.datacontracts.EventBaseUI;

/**
 * The UI form of the event "Analytics Threshold".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class AnalyticsThresholdEventUI extends EventBaseUI {
}
