package com.pelvanix.datacontracts;

public class FeatureImpactedEventUI extends EventBaseUI {
}
