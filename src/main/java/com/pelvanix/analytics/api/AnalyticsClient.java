package com.pelvanix.analytics.api;

public interface AnalyticsClient {
}
