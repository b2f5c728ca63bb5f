package com.pelvanix.metricseval;

public class SingleEntityMetricComputer {
}
