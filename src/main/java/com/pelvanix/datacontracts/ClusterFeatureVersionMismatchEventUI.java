package com.pelvanix.datacontracts;

public class ClusterFeatureVersionMismatchEventUI extends EventBaseUI {
}
