package com.pelvanix.storage.flowstore;

public class FlowStoreCache {
}
