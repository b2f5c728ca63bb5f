package com.pelvanix.query;

public class FlowProviderViaQuery {
}
