package com.pelvanix.datacontracts.analytics;

import com.pelvanix.datacontracts.EventBaseUI;

public class AnalyticsOutlierEventUI extends EventBaseUI {
}
