package com.pelvanix.analytics.utils;

public class AnalyticsStoreUtils {
}
