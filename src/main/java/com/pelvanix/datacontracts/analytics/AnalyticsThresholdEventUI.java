package com.pelvanix.datacontracts.analytics;

import com.pelvanix.datacontracts.EventBaseUI;

public class AnalyticsThresholdEventUI extends EventBaseUI {
}
