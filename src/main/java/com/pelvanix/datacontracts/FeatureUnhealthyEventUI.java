package com.pelvanix.datacontracts;

public class FeatureUnhealthyEventUI extends EventBaseUI {
}
