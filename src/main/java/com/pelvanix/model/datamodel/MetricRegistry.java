package com.pelvanix.model.datamodel;

public class MetricRegistry {
}
