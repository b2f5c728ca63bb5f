package com.pelvanix.analytics.api.utils;

public class MetricUnitConverter {
}
