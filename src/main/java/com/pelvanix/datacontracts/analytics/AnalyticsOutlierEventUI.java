package com.pelvanix.datacontracts.analytics;

import com.pelvanix.datacontracts.EventBaseUI;

/**
 * The UI form of the event "Analytics Outlier".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class AnalyticsOutlierEventUI extends EventBaseUI {
}
