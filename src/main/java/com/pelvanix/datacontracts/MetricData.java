package com.pelvanix.datacontracts;

public class MetricData {
}
