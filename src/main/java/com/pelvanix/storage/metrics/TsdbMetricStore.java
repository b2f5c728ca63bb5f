package com.pelvanix.storage.metrics;

public class TsdbMetricStore {
}
