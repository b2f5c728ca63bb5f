package com.pelvanix.metricseval;

public class MetricsHelper {
}
