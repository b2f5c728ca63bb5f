package com.pelvanix.datacontracts.analytics;

public class FlowSankeyResponse {
}
