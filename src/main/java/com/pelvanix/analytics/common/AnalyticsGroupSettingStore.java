package com.pelvanix.analytics.common;

public class AnalyticsGroupSettingStore {
}
